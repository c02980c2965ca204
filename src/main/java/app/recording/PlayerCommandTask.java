/*
 * Applies one command (pause, resume, seek or rate) to the RecordingPlayer for the caller holding
 * the current token, then emits a state event and completes the future. Commands that need a
 * prepared player behave differently while preparation is unfinished. Resume and rate are
 * remembered for PreparedListener and play(), while seek is skipped. Any runtime failure,
 * including a stale token or an unknown command, completes the future exceptionally with
 * recording_playback_failed.
 */
package app.recording;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import java.util.concurrent.CompletableFuture;

public final class PlayerCommandTask implements Runnable {
    public final double value;
    public final CompletableFuture result;
    public final RecordingPlayer controller;
    public final String token;
    public final String command;

    public PlayerCommandTask(RecordingPlayer controller, String token, String command, double value, CompletableFuture result) {
        this.controller = controller;
        this.token = token;
        this.command = command;
        this.value = value;
        this.result = result;
    }

    @Override
    public final void run() {
        try {
            // A token from an earlier session, or a released player, means the caller's session is
            // gone.
            if (!token.equals(controller.token) || controller.player == null) {
                throw new IllegalStateException("recording_playback_revoked");
            }

            int action;
            switch (command) {
                case "resume":
                    action = 1;
                    break;
                case "rate":
                    action = 3;
                    break;
                case "seek":
                    action = 2;
                    break;
                case "pause":
                    action = 0;
                    break;
                default:
                    action = -1;
                    break;
            }

            if (action == 0) {
                controller.pause();
            } else if (action == 1) {
                // While the player is still preparing, this flag alone makes PreparedListener
                // start playback.
                controller.playing = true;
                if (controller.prepared) {
                    controller.play();
                }
            } else if (action == 2) {
                if (controller.prepared) {
                    MediaPlayer mediaPlayer = controller.player;
                    // Clamped to [0, duration]. A seek to 90 s in a 60 s recording goes to 60000
                    // ms.
                    double seconds = Math.max(0.0, Math.min((double)mediaPlayer.getDuration() / 1000.0, value));
                    mediaPlayer.seekTo((long)(seconds * 1000.0), MediaPlayer.SEEK_CLOSEST);
                }
            } else if (action == 3) {
                if (controller.prepared) {
                    boolean wasPlaying = controller.player.isPlaying();
                    controller.player.setPlaybackParams(new PlaybackParams().setSpeed((float) value).setPitch(1.0F));
                    // Setting playback params starts playback, so pause again if it was paused.
                    if (!wasPlaying) {
                        controller.player.pause();
                    }
                }
                // Stored even when unprepared, so play() applies this speed when playback starts.
                controller.rate = (float) value;
            } else {
                throw new IllegalArgumentException();
            }

            controller.emitState(null);
            // The future completes only after the state event has been dispatched.
            result.complete(null);
        } catch (RuntimeException e) {
            result.completeExceptionally(new IllegalStateException("recording_playback_failed"));
        }
    }
}
