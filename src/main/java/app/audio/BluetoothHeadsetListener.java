/*
 * Keeps the plugin's BluetoothHeadset proxy in step with the profile service. When the headset
 * profile connects, the proxy goes to AudioDevicePlugin.setBluetoothHeadset, and when it
 * disconnects, that reference is set to null; other profiles are ignored.
 */
package app.audio;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import com.velnenor.ai.AudioDevicePlugin;

public final class BluetoothHeadsetListener implements BluetoothProfile.ServiceListener {
    public final AudioDevicePlugin plugin;

    public BluetoothHeadsetListener(AudioDevicePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onServiceConnected(int profile, BluetoothProfile proxy) {
        // Only the headset profile is handled, and the cast below depends on that.
        if (profile == BluetoothProfile.HEADSET) {
            AudioDevicePlugin.setBluetoothHeadset(this.plugin, (BluetoothHeadset) proxy);
        }
    }

    @Override
    public final void onServiceDisconnected(int profile) {
        if (profile == BluetoothProfile.HEADSET) {
            AudioDevicePlugin.setBluetoothHeadset(this.plugin, null);
        }
    }
}
