/*
 * Completion callback whose meaning depends on kind: 0 forwards a JSObject result and error,
 * together with the String held in arg, to MobileAudioPlugin.onCallResult; 1 delivers arg and
 * owner to a MessageListener; any other kind reacts to a failed capture future of a
 * MobileAudioSession.
 */
package app.audio;

import app.audio2.AudioCapture;
import app.audio2.MobileAudioSession;

import app.bridge.MessageListener;
import com.velnenor.ai.MobileAudioPlugin;

import java.util.function.BiConsumer;

public final class CompletionConsumer implements BiConsumer {
    public final int kind;
    public final Object owner;
    public final Object arg;

    public CompletionConsumer(Object owner, int kind, Object arg) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    /**
     * Sets kind to 1, stores id as arg and target as owner, and the listener receives them in that
     * order.
     */
    public CompletionConsumer(String id, Object target) {
        this.kind = 1;
        this.arg = id;
        this.owner = target;
    }

    @Override
    public final void accept(Object value, Object throwable) {
        switch (kind) {
            case 0:
                final com.getcapacitor.JSObject result = (com.getcapacitor.JSObject) value;
                Throwable exceptionError = (Throwable) throwable;
                MobileAudioPlugin.onCallResult((MobileAudioPlugin) owner, (String) arg, result, exceptionError);
                break;
            case 1:
                // Here the second accept argument is the listener and the first is ignored; a null
                // listener does nothing.
                MessageListener listener = (MessageListener) throwable;
                if (listener != null) {
                    listener.onMessage((String) arg, owner);
                }
                break;
            default:
                Throwable failure = (Throwable) throwable;
                MobileAudioSession manager = (MobileAudioSession) this.owner;
                if (failure != null) {
                    AudioCapture current = manager.capture;
                    AudioCapture capture = (AudioCapture) arg;
                    // Teardown runs only on failure, and only while this capture is still the
                    // session's current one with no session and no clone, so a failure from a
                    // replaced capture leaves the newer capture alone.
                    if (current == capture && !capture.hasSession() && !capture.isCloning()) {
                        manager.stopCapture();
                        manager.releaseIdleSession();
                    }
                }
        }
    }
}
