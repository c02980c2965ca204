/*
 * Turns an error on the controller's current MediaPlayer into a failed load, emitting an error
 * state, failing the future and releasing the player.
 */
package app.recording;

import android.media.MediaPlayer;

import java.util.concurrent.CompletableFuture;

public final class ErrorListener implements MediaPlayer.OnErrorListener {
    public final RecordingPlayer controller;
    public final CompletableFuture result;

    public ErrorListener(RecordingPlayer controller, CompletableFuture result) {
        this.controller = controller;
        this.result = result;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        if (controller.player == player) {
            controller.fail(result);
        }

        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }
}
