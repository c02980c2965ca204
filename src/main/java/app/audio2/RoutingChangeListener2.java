/*
 * On each routing change of the AudioRecord, posts a kind 0 CaptureRunnable for the owner to the
 * session's audio handler, so the handling runs there and not inside the listener.
 */
package app.audio2;

import android.media.AudioRecord;
import app.activityresult.MultiplexHandler;

public final class RoutingChangeListener2 implements AudioRecord.OnRoutingChangedListener {
    public final AudioCapture owner;
    public final MultiplexHandler plugin;

    public RoutingChangeListener2(AudioCapture owner, MultiplexHandler plugin) {
        this.owner = owner;
        this.plugin = plugin;
    }

    @Override
    public final void onRoutingChanged(AudioRecord record) {
        AudioCapture owner = this.owner;
        MultiplexHandler plugin = this.plugin;
        MobileAudioSession session = (MobileAudioSession) plugin.target;
        session.audioHandler.post(new CaptureRunnable(plugin, owner, 0));
    }
}
