package app.recording;

import java.util.concurrent.CompletableFuture;

/**
 * target 0 fails a pending load on timeout, 1 pauses, and any other value releases the player.
 */
public final class PlayerTask implements Runnable {
    public final RecordingPlayer controller;
    public final int target;
    public PlayerTask(RecordingPlayer controller, int target) {
        this.target = target;
        this.controller = controller;
    }
    @Override
    public final void run() {
        switch (target) {
            case 0:
                // Load timeout: fail the pending load.
                final RecordingPlayer recordingPlayer = controller;
                CompletableFuture pending = recordingPlayer.pendingLoad;
                // A null pendingLoad means the load already finished, so a late timeout does
                // nothing.
                if (pending != null) {
                    recordingPlayer.fail(pending);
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
