package app.recording;

import java.util.concurrent.CompletableFuture;

/**
 * Kind 0 fails a pending load on timeout, 1 pauses, and any other value releases the player.
 */
public final class PlayerTask implements Runnable {
    public final RecordingPlayer controller;
    public final int kind;
    public PlayerTask(RecordingPlayer controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Load timeout: fail the pending load.
                CompletableFuture pending = controller.pendingLoad;
                // A null pendingLoad means the load already finished, so a late timeout does
                // nothing.
                if (pending != null) {
                    controller.fail(pending);
                }
                return;
            case 1:
                controller.pause();
                return;
            default:
                controller.release();
                return;
        }
    }
}
