/*
 * Ends a playback session's active phase when its MediaPlayer finishes by clearing the playing
 * flag, emitting a state event and giving back any held audio focus.
 */
package app.recording;

import android.media.MediaPlayer;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final RecordingPlayer controller;

    public CompletionListener(RecordingPlayer controller) {
        this.controller = controller;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        // Callbacks from a player that has already been replaced or released are ignored.
        if (controller.player == player) {
            controller.playing = false;
            controller.emitState(null);
            if (controller.focusHeld) {
                controller.audioManager.abandonAudioFocusRequest(controller.focusRequest);
            }

            controller.focusHeld = false;
        }
    }
}
