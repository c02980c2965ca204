/*
 * Deferred action that starts the session's service and then composes PrepareFunction, holding the
 * stored id, mode and options, on the callback executor. The composed future is returned.
 */
package app.audio2;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public final class ComposeRecoverySupplier implements Supplier {
    public final MobileAudioSession session;
    public final String id;
    public final int mode;
    public final com.getcapacitor.JSObject options;

    public ComposeRecoverySupplier(MobileAudioSession mobileAudioSession, String id, int mode, com.getcapacitor.JSObject options) {
        this.session = mobileAudioSession;
        this.id = id;
        this.mode = mode;
        this.options = options;
    }

    @Override
    public final Object get() {
        MobileAudioSession mobileAudioSession = this.session;
        CompletableFuture serviceFuture = mobileAudioSession.startService();
        // thenComposeAsync skips PrepareFunction when startService fails, so that failure reaches
        // the returned future unchanged.
        return serviceFuture.thenComposeAsync(new PrepareFunction(mobileAudioSession, this.id, this.mode, this.options), mobileAudioSession.callbackExecutor);
    }
}
