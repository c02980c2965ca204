/*
 * Function that depends on kind: 0 and 1 pass a Throwable to the failure mapper of
 * MobileAudioPlugin or RecordingStoragePlugin, and any other kind returns its argument unchanged
 * after a cast to CompletableFuture, so a non-future argument throws ClassCastException.
 */
package app.audio;

import com.velnenor.ai.MobileAudioPlugin;
import com.velnenor.ai.RecordingStoragePlugin;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public final class ErrorMapper implements Function {
    public final int kind;

    public ErrorMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object throwable) {
        switch (kind) {
            case 0:
                return MobileAudioPlugin.mapFailure((Throwable) throwable);
            case 1:
                return RecordingStoragePlugin.mapFailure((Throwable) throwable);
            default:
                return (CompletableFuture) throwable;
        }
    }
}
