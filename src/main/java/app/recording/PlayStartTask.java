package app.recording;

import android.media.MediaPlayer;

import java.util.concurrent.CompletableFuture;

/**
 * Starts playback of a session. capacity becomes the playback rate. fingerprint is the start
 * position in seconds, applied once the player is prepared.
 */
public final class PlayStartTask implements Runnable {
    public final double capacity;
    public final String nodeState;
    public final RecordingPlayer reader;
    public final CompletableFuture onSuccess;
    public final WavReader future;
    public final double fingerprint;

    public PlayStartTask(RecordingPlayer reader, WavReader future, String nodeState, CompletableFuture onSuccess, double capacity, double fingerprint) {
        this.reader = reader; this.future = future; this.nodeState = nodeState; this.onSuccess = onSuccess; this.capacity = capacity;
        this.fingerprint = fingerprint;
    }
    @Override
    public final void run() {
        WavReader session = future;
        String token = nodeState;
        CompletableFuture pending = onSuccess;
        RecordingPlayer recordingPlayer = reader;
        // Release must come first. It clears token, player and pendingLoad, and revokes any
        // earlier pending load before this one is installed.
        recordingPlayer.release();
        recordingPlayer.session = session;
        recordingPlayer.token = token;
        recordingPlayer.pendingLoad = pending;
        // Requests playback so that onPrepared starts it.
        recordingPlayer.playing = true;
        recordingPlayer.rate = (float)capacity;
        try {
            MediaPlayer mediaPlayer = new MediaPlayer();
            recordingPlayer.player = mediaPlayer;
            mediaPlayer.setAudioAttributes(recordingPlayer.audioAttributes);
            mediaPlayer.setDataSource(session.raf.getFD(), 0L, session.size);
            mediaPlayer.setOnPreparedListener(new PreparedListener(recordingPlayer, fingerprint, pending));
            mediaPlayer.setOnSeekCompleteListener(new SeekCompleteListener(recordingPlayer));
            mediaPlayer.setOnCompletionListener(new CompletionListener(recordingPlayer));
            mediaPlayer.setOnErrorListener(new ErrorListener(recordingPlayer, pending));
            // Fail the load if preparing takes longer than 15 seconds.
            recordingPlayer.handler.postDelayed(recordingPlayer.timeoutTask, 15000L);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any setup failure fails this load and releases the player.
            recordingPlayer.fail(pending);
        }
      }
}
