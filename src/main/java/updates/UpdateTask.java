package updates;

import app.recording.RecordingPlayer;

/**
 * Reports the player's state while it is prepared, again every 250 ms while it plays.
 */
public final class UpdateTask implements Runnable {
    private static final long INTERVAL_MS = 250L;

    public final int kind;
    public final RecordingPlayer player;

    public UpdateTask(int kind, RecordingPlayer player) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public void run() {
        if (player.player == null || !player.prepared) return;
        player.emitState(null);
        if (player.playing) player.handler.postDelayed(this, INTERVAL_MS);
    }
}
