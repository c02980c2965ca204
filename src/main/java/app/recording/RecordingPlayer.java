/*
 * Holds the state of one playback session and the operations that the task and listener classes
 * perform on it. PlayStartTask fills in the token, reader, load future and MediaPlayer. The
 * commands, listeners and PlayerTask then change the public fields and call play, pause, fail and
 * release. emitState reports each change to the dispatcher, and it stays silent once release has
 * cleared the token.
 */
package app.recording;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;

import updates.UpdateTask;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public final class RecordingPlayer {
    public final Handler handler;
    public final AudioManager audioManager;
    public final AudioAttributes audioAttributes;
    public final RecordingStore store;
    public final Consumer<JSObject> dispatcher;
    public final AudioFocusRequest focusRequest;
    public final UpdateTask progressTask;
    public final PlayerTask timeoutTask;
    /**
     * Identifies the current session; it is null once the session is released.
     */
    public String token;
    public MediaPlayer player;
    public WavReader session;
    /**
     * Future of a load that is still preparing; PreparedListener clears it on success and release
     * fails it otherwise.
     */
    public CompletableFuture pendingLoad;
    /**
     * Whether playback is wanted; this can be true before the player is prepared.
     */
    public boolean playing;
    public boolean prepared;
    public boolean focusHeld;
    public float rate = 1.0F;

    public RecordingPlayer(Context context, RecordingStore store, Consumer<JSObject> dispatcher) {
        this.handler = new Handler(Looper.getMainLooper());
        this.audioAttributes = (new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
        this.progressTask = new UpdateTask(12, this);
        this.timeoutTask = new PlayerTask(this, 0);
        this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        this.store = store;
        this.dispatcher = dispatcher;
        // Requests transient focus with the player's attributes, and focus changes are delivered
        // on the handler's thread.
        this.focusRequest = (new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)).setAudioAttributes(audioAttributes)
                .setOnAudioFocusChangeListener(new AudioFocusListener(this), handler).build();
    }

    /**
     * Reads the live player only when prepared; otherwise playing is false and position and
     * duration are 0. A runtime error from the player replaces the given error with
     * recording_playback_failed, and a missing reader gives an empty id.
     */
    public final void emitState(String error) {
        if (token == null) {
            return;
        }

        boolean isPlaying = false;
        double position = 0.0;
        double duration = 0.0;

        try {
            if (prepared && player != null) {
                isPlaying = player.isPlaying();
                position = (double) player.getCurrentPosition() / 1000.0D;
                duration = (double) player.getDuration() / 1000.0D;
            }
        } catch (RuntimeException ignored) {
            error = "recording_playback_failed";
        }

        JSObject payload = new JSObject();
        payload.put("token", token);
        WavReader current = this.session;
        payload.put("id", current == null ? "" : current.recordingId);
        payload.put("playing", isPlaying);
        payload.put("position", position);
        payload.put("duration", duration);
        payload.put("rate", (double) rate);
        if (error != null) {
            payload.put("error", error);
        }

        dispatcher.accept(payload);
    }

    /**
     * Emits first because release() clears the token. Completing the load before release() means
     * release's recording_playback_revoked has no effect on the already completed future.
     */
    public final void fail(CompletableFuture load) {
        emitState("recording_playback_failed");
        load.completeExceptionally(new IllegalStateException("recording_playback_failed"));
        release();
    }

    public final void pause() {
        playing = false;

        try {
            if (prepared && player != null && player.isPlaying()) {
                player.pause();
            }
        } catch (RuntimeException ignored) {
            // A player that throws on pause is released, which also drops focus and the progress
            // task.
            emitState("recording_playback_failed");
            release();
            return;
        }

        handler.removeCallbacks(progressTask);
        if (focusHeld) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        }

        focusHeld = false;
        emitState(null);
    }

    /**
     * Needs a prepared player. Focus is requested only when not already held, and a denied request
     * throws before the player is touched.
     */
    public final void play() {
        if (!focusHeld) {
            focusHeld = audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            if (!focusHeld) throw new IllegalStateException("recording_audio_focus_denied");
        }
        player.setPlaybackParams((new PlaybackParams()).setSpeed(rate).setPitch(1.0F));
        player.start();
        // Removing before posting keeps at most one progress task queued.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    /**
     * Resets every session field, so a second call only repeats the removals.
     */
    public final void release() {
        playing = false;
        handler.removeCallbacks(progressTask);
        handler.removeCallbacks(timeoutTask);
        if (focusHeld) audioManager.abandonAudioFocusRequest(focusRequest);
        focusHeld = false;
        if (player != null) {
            player.release();
            player = null;
        }

        prepared = false;
        CompletableFuture pendingLoad = this.pendingLoad;
        if (pendingLoad != null) {
            pendingLoad.completeExceptionally(new IllegalStateException("recording_playback_revoked"));
            this.pendingLoad = null;
        }

        WavReader session = this.session;
        if (session != null) {
            try {
                // Close errors are ignored so the token is still cleared below.
                session.close();
            } catch (Exception e) {
            }

            this.session = null;
        }

        token = null;
    }
}
