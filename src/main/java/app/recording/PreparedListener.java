/*
 * Finishes a load once the MediaPlayer is prepared. It cancels the load timeout, seeks to the
 * requested start, starts playback if still wanted and completes the load future.
 */
package app.recording;

import android.media.MediaPlayer;

import java.util.concurrent.CompletableFuture;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final double position;
    public final CompletableFuture result;
    public final RecordingPlayer controller;

    public PreparedListener(RecordingPlayer controller, double position, CompletableFuture result) {
        this.controller = controller;
        this.position = position;
        this.result = result;
    }

    @Override
    public final void onPrepared(MediaPlayer player) {
        if (controller.player == player) {
            try {
                controller.prepared = true;
                controller.handler.removeCallbacks(controller.timeoutTask);
                // Position is in seconds, so 12.5 becomes seekTo(12500).
                player.seekTo((long)(position * 1000.0), MediaPlayer.SEEK_CLOSEST);
                if (controller.playing) {
                    controller.play();
                }

                controller.emitState(null);
                // Cleared before completing so a later release() does not treat this finished load
                // as pending.
                controller.pendingLoad = null;
                result.complete(null);
            } catch (RuntimeException e) {
                // play() throws here when audio focus is denied, which fails the load.
                controller.fail(result);
            }
        }
    }
}
