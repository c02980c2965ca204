/*
 * Completion handler that passes a Void result through unchanged. When the stage failed, it throws
 * the session's "service"-labelled wrapping of the error inside a CompletionException.
 */
package app.audio2;

import java.util.concurrent.CompletionException;
import java.util.function.BiFunction;

public final class RethrowOnError implements BiFunction {
    public final MobileAudioSession session;

    public RethrowOnError(MobileAudioSession mobileAudioSession) {
        this.session = mobileAudioSession;
    }

    @Override
    public final Object apply(Object obj, Object obj2) {
        Void result = (Void) obj;
        Throwable error = (Throwable) obj2;
        MobileAudioSession mobileAudioSession = this.session;
        if (error != null) {
            // Throwing here keeps the dependent stage failed rather than recovering it.
            throw new CompletionException(mobileAudioSession.wrapFailure("service", error));
        }
        return result;
    }
}
