package app.audio;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import com.velnenor.ai.AudioDevicePlugin;

/**
 * Keeps the plugin's headset proxy in step with the profile service connection.
 */
public final class BluetoothHeadsetListener implements BluetoothProfile.ServiceListener {
    public final AudioDevicePlugin plugin;

    public BluetoothHeadsetListener(AudioDevicePlugin plugin2) {
        this.plugin = plugin2;
    }

    @Override
    public final void onServiceConnected(int profile, BluetoothProfile proxy) {
        // Only profile 1 is handled, and the cast below depends on that.
        if (profile == 1) {
            AudioDevicePlugin.setBluetoothHeadset(this.plugin, (BluetoothHeadset) proxy);
        }
    }

    @Override
    public final void onServiceDisconnected(int profile) {
        if (profile == 1) {
            // The plugin holds no proxy once the service disconnects.
            AudioDevicePlugin.setBluetoothHeadset(this.plugin, null);
        }
    }
}
