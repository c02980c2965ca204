/*
 * Pauses the RecordingPlayer on any negative focus change, whether permanent or transient, by
 * posting a kind-1 PlayerTask to its handler rather than pausing inline.
 */
package app.recording;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final RecordingPlayer controller;
    public AudioFocusListener(RecordingPlayer controller) {
        this.controller = controller;
    }
    @Override
    public final void onAudioFocusChange(int focusChange) {
        if (focusChange < 0) {
            // Pause on any focus loss.
            controller.handler.post(new PlayerTask(controller, 1));
        }
    }
}
