package app.audio;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.util.Log;

import com.velnenor.ai.AudioDevicePlugin;

/**
 * Kind 0 logs and notifies the device plugin.
 * Added and removed devices are handled the same way.
 */
public final class DeviceChangeCallback extends AudioDeviceCallback {
    public final int kind;
    public final Object target;

    public DeviceChangeCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] data) {
        switch (kind) {
            case 0:
                // Only the count is logged, not device details.
                Log.d("AudioDevicePlugin", "Audio devices added: " + data.length);
                AudioDevicePlugin.triggerDeviceChange((AudioDevicePlugin) target);
                break;
        }
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] data) {
        switch (kind) {
            case 0:
                Log.d("AudioDevicePlugin", "Audio devices removed: " + data.length);
                AudioDevicePlugin.triggerDeviceChange((AudioDevicePlugin) target);
                break;
        }
    }
}
