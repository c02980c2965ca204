/*
 * Runs tasks by posting them: kind 0 posts to the target Handler and any other kind to the target
 * session's audio handler, so a target that does not match its kind makes execute throw
 * ClassCastException.
 */
package app.audio2;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class DispatchExecutor implements Executor {
    public final int kind;
    public final Object target;

    public DispatchExecutor(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void execute(Runnable runnable) {
        switch (this.kind) {
            case 0:
                ((Handler) this.target).post(runnable);
                return;
            default:
                ((MobileAudioSession) this.target)
                        .audioHandler.post(runnable);
                return;
        }
    }
}
