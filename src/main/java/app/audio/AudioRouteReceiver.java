/*
 * Turns wired-headset plug events and Bluetooth broadcasts into delayed device-change refreshes on
 * the plugin's main handler. The kind field, fixed at construction, picks the branch: 0 handles
 * only ACTION_HEADSET_PLUG, and any other value handles Bluetooth actions. In the Bluetooth
 * branch, real audio-state transitions are first sent to JavaScript listeners as
 * bluetoothAudioStateChanged, and then the refresh is scheduled.
 */
package app.audio;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.velnenor.ai.AudioDevicePlugin;

public final class AudioRouteReceiver extends BroadcastReceiver {
    /**
     * Selects the branch in onReceive: 0 for wired headset plugging, any other value for
     * Bluetooth.
     */
    public final int kind;
    public final AudioDevicePlugin plugin;

    public AudioRouteReceiver(AudioDevicePlugin plugin, int kind) {
        super();
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                    Log.d("AudioDevicePlugin", "Headset plug state: " + intent.getIntExtra("state", -1));
                    // The state extra is only logged (-1 when absent), so plugging and unplugging
                    // both schedule the same refresh 300 ms later on the main handler.
                    AudioDevicePlugin.getMainHandler(plugin).postDelayed(() -> AudioDevicePlugin.triggerDeviceChange(plugin), 300L);
                }
                return;
            default:
                String action = intent.getAction();
                Log.d("AudioDevicePlugin", "Bluetooth action: " + action);
                if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    int previousState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
                    // Only a real change into audio connected or disconnected is reported. If both
                    // extras are missing they are both -1, which counts as no change.
                    if (state != previousState && (state == BluetoothHeadset.STATE_AUDIO_CONNECTED || state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED)) {
                        JSObject data = new JSObject();
                        data.put("state", state);
                        data.put("previousState", previousState);
                        plugin.notifyListeners("bluetoothAudioStateChanged", data);
                    }
                }
                // Every action reaching this branch schedules a refresh 500 ms later, not only
                // audio-state changes, so any other Bluetooth broadcast delivered here also
                // triggers one.
                AudioDevicePlugin.getMainHandler(this.plugin).postDelayed(() -> AudioDevicePlugin.triggerDeviceChange(plugin), 500L);
                return;
        }
    }
}
