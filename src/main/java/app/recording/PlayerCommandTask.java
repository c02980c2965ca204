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
        String requestToken = token;
        String requestCommand = command;
        double amount = value;
        CompletableFuture future = result;
        RecordingPlayer recordingPlayer = controller;
        try {
            if (!requestToken.equals(recordingPlayer.token) || recordingPlayer.player == null) {
                throw new IllegalStateException("recording_playback_revoked");
            }

            int action;
            switch (requestCommand) {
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
                recordingPlayer.pause();
            } else if (action == 1) {
                // Before preparation only the intent is stored. onPrepared starts playback later.
                recordingPlayer.playing = true;
                if (recordingPlayer.prepared) {
                    recordingPlayer.play();
                }
            } else if (action == 2) {
                if (recordingPlayer.prepared) {
                    MediaPlayer mediaPlayer = recordingPlayer.player;
                    // Clamped to [0, duration]. A seek to 90 s in a 60 s recording goes to 60000
                    // ms. Mode 3 is SEEK_CLOSEST.
                    double seconds = Math.max(0.0, Math.min((double)mediaPlayer.getDuration() / 1000.0, amount));
                    mediaPlayer.seekTo((long)(seconds * 1000.0), 3);
                }
            } else if (action == 3) {
                if (recordingPlayer.prepared) {
                    boolean wasPlaying = recordingPlayer.player.isPlaying();
                    recordingPlayer.player.setPlaybackParams(new PlaybackParams().setSpeed((float) amount).setPitch(1.0F));
                    // Setting playback params starts playback, so pause again if it was paused.
                    if (!wasPlaying) {
                        recordingPlayer.player.pause();
                    }
                }
                // The rate is stored even when the player is unprepared, so play() applies it
                // later.
                recordingPlayer.rate = (float) amount;
            } else {
                throw new IllegalArgumentException();
            }

            recordingPlayer.emitState(null);
            future.complete(null);
        } catch (RuntimeException e) {
            future.completeExceptionally(new IllegalStateException("recording_playback_failed"));
        }
    }
}
