package app.recording;

import android.media.MediaPlayer;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final RecordingPlayer controller;

    public CompletionListener(RecordingPlayer controller) {
        this.controller = controller;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        RecordingPlayer recordingPlayer = controller;
        // The player stays prepared, so it can still be seeked or resumed. Only playing and audio
        // focus are dropped.
        if (recordingPlayer.player == player) {
            recordingPlayer.playing = false;
            recordingPlayer.emitState(null);
            if (recordingPlayer.focusHeld) {
                recordingPlayer.audioManager.abandonAudioFocusRequest(recordingPlayer.focusRequest);
            }

            recordingPlayer.focusHeld = false;
        }
    }
}
