/*
 * Watches recording configuration changes. While the owner is recording and its AudioRecord's
 * active configuration reports the client as silenced, it posts a kind 2 CaptureRunnable to the
 * session's audio handler instead of acting inside the callback.
 */
package app.audio2;

import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import app.activityresult.MultiplexHandler;

import java.util.List;

public final class RecordingSilenceCallback extends AudioManager.AudioRecordingCallback {
    public final AudioCapture owner;
    public final MultiplexHandler plugin;

    public RecordingSilenceCallback(AudioCapture owner, MultiplexHandler plugin) {
        this.owner = owner;
        this.plugin = plugin;
    }

    @Override
    public final void onRecordingConfigChanged(List configs) {
        AudioCapture owner = this.owner;
        if (owner.recording.get()) {
            AudioRecordingConfiguration activeConfiguration =
                    owner.audioRecord.getActiveRecordingConfiguration();
            // A null active configuration is treated as not silenced.
            if (activeConfiguration != null && activeConfiguration.isClientSilenced()) {
                MultiplexHandler plugin = this.plugin;
                MobileAudioSession session = (MobileAudioSession) plugin.target;
                session.audioHandler.post(new CaptureRunnable(plugin, owner, 2));
            }
        }
    }
}
