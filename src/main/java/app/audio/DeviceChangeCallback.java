/*
 * The device arrays are not passed on: triggerDeviceChange receives only the plugin, so a batch of
 * any size yields one notification. For kind 0, target must be an AudioDevicePlugin or the cast
 * fails, and any other kind makes both callbacks do nothing.
 */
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
    public final void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        switch (kind) {
            case 0:
                Log.d("AudioDevicePlugin", "Audio devices added: " + addedDevices.length);
                AudioDevicePlugin.triggerDeviceChange((AudioDevicePlugin) target);
                break;
        }
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        switch (kind) {
            case 0:
                Log.d("AudioDevicePlugin", "Audio devices removed: " + removedDevices.length);
                AudioDevicePlugin.triggerDeviceChange((AudioDevicePlugin) target);
                break;
        }
    }
}
