/*
 * Replaces whatever the RecordingPlayer was doing with a new playback session. It releases the old
 * player, installs the reader, token and load future, then builds a MediaPlayer over the reader's
 * open file and prepares it asynchronously. The attached listeners finish the load later:
 * PreparedListener on success, and ErrorListener or the timeout task on failure.
 */
package app.recording;

import android.media.MediaPlayer;

import java.util.concurrent.CompletableFuture;

/**
 * Starts playback of a recording file at the given rate, from the given position in seconds,
 * applied once the player is prepared.
 */
public final class PlayStartTask implements Runnable {
    public final double rate;
    public final String token;
    public final RecordingPlayer player;
    public final CompletableFuture result;
    public final WavReader file;
    public final double position;

    public PlayStartTask(RecordingPlayer player, WavReader file, String token, CompletableFuture result, double rate, double position) {
        this.player = player; this.file = file; this.token = token; this.result = result; this.rate = rate;
        this.position = position;
    }
    @Override
    public final void run() {
        // Releasing first fails the previous load with recording_playback_revoked before the new
        // future takes its place.
        player.release();
        player.session = file;
        player.token = token;
        player.pendingLoad = result;
        // Set before preparation so PreparedListener starts playback as soon as the player is
        // ready.
        player.playing = true;
        player.rate = (float)rate;
        try {
            MediaPlayer mediaPlayer = new MediaPlayer();
            player.player = mediaPlayer;
            mediaPlayer.setAudioAttributes(player.audioAttributes);
            mediaPlayer.setDataSource(file.raf.getFD(), 0L, file.size);
            mediaPlayer.setOnPreparedListener(new PreparedListener(player, position, result));
            mediaPlayer.setOnSeekCompleteListener(new SeekCompleteListener(player));
            mediaPlayer.setOnCompletionListener(new CompletionListener(player));
            mediaPlayer.setOnErrorListener(new ErrorListener(player, result));
            // Fail the load if preparing takes longer than 15 seconds.
            player.handler.postDelayed(player.timeoutTask, 15000L);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            player.fail(result);
        }
      }
}
