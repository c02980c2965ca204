/*
 * Two-argument callback that depends on kind: 0 and 1 hand a key or task plus a Long to
 * MobileAudioPlugin, 2 passes a session JSObject result and error to onSessionResult, and any
 * other kind relays a JsonArray outcome into the target future.
 */
package app.audio;

import com.velnenor.ai.MobileAudioPlugin;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

/**
 * Generic consumer that handles completion and error propagation for asynchronous plugin operations.
 */
public final class PluginResultConsumer implements BiConsumer {

    public final int kind;
    public final Object target;

    public PluginResultConsumer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object payload, Object error) {
        switch (kind) {
            case 0:
                // In kinds 0 and 1 the second argument is a Long, not an error, and the Throwable
                // cast is used only by kind 2 and the default.
                String entryKey = (String) payload;
                Long entryValue = (Long) error;
                MobileAudioPlugin.onPendingEntry((MobileAudioPlugin) target, entryKey, entryValue);
                break;
            case 1:
                Runnable task = (Runnable) payload;
                Long taskValue = (Long) error;
                MobileAudioPlugin.onScheduledTask((MobileAudioPlugin) target, task, taskValue);
                break;
            case 2:
                final com.getcapacitor.JSObject resultObject = (com.getcapacitor.JSObject) payload;
                Throwable errorRef = (Throwable) error;
                MobileAudioPlugin.onSessionResult((MobileAudioPlugin) target, resultObject, errorRef);
                break;
            default:
                json.JsonArray result = (json.JsonArray) payload;
                Throwable exception = (Throwable) error;
                CompletableFuture<json.JsonArray> future = (CompletableFuture<json.JsonArray>) target;
                // A non-null exception takes precedence, so the future completes exceptionally
                // even if a result was passed; otherwise it completes with the result, which may
                // be null.
                if (exception != null) {
                    future.completeExceptionally(exception);
                } else {
                    future.complete(result);
                }
        }
    }
}
