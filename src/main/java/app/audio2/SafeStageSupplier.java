/*
 * Function step that ignores its input and, unless the session is closed, returns the stage from
 * the wrapped supplier. A closed session or an exception from the supplier becomes a failed future
 * instead of being thrown.
 */
package app.audio2;

import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Supplier;

public final class SafeStageSupplier implements Function {
    public final MobileAudioSession session;
    public final Supplier supplier;

    public SafeStageSupplier(MobileAudioSession mobileAudioSession, Supplier supplier) {
        this.session = mobileAudioSession;
        this.supplier = supplier;
    }

    @Override
    public final Object apply(Object obj) {
        MobileAudioSession mobileAudioSession = this.session;
        boolean closed = mobileAudioSession.closed;
        if (closed) {
            return MobileAudioSession.failedFuture(new IllegalStateException("mobile_audio_session_closed"));
        }
        try {
            // A supplier returning something other than a CompletionStage throws
            // ClassCastException, which the catch turns into a failed future.
            return (CompletionStage) this.supplier.get();
        } catch (Exception e) {
            return MobileAudioSession.failedFuture(e);
        }
    }
}
