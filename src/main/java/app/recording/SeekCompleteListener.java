/*
 * Emits a state event when a seek on the current MediaPlayer finishes, so listeners see the new
 * position; callbacks from a replaced player are ignored.
 */
package app.recording;

import android.media.MediaPlayer;

public final class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
    public final RecordingPlayer controller;

    public SeekCompleteListener(RecordingPlayer controller) {
        this.controller = controller;
    }

    @Override
    public final void onSeekComplete(MediaPlayer player) {
        if (controller.player == player) {
            controller.emitState(null);
        }
    }
}
