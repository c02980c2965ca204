package app.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.velnenor.ai.AudioDevicePlugin;

/**
 * One receiver type serves two broadcast sources. Kind 0 handles headset plug intents, and any
 * other kind handles Bluetooth actions.
 */
public final class AudioRouteReceiver extends BroadcastReceiver {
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
                if ("android.intent.action.HEADSET_PLUG".equals(intent.getAction())) {
                    Log.d("AudioDevicePlugin", "Headset plug state: " + intent.getIntExtra("state", -1));
                    AudioDevicePlugin.getMainHandler(plugin).postDelayed(() -> AudioDevicePlugin.triggerDeviceChange(plugin), 300L);
                }
                return;
            default:
                String action = intent.getAction();
                Log.d("AudioDevicePlugin", "Bluetooth action: " + action);
                if ("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED".equals(action)) {
                    int ordinal = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
                    int previousState = intent.getIntExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", -1);
                    // Only a real change into state 12 or 10 is reported. If both extras are
                    // missing they are both -1, which counts as no change.
                    if (ordinal != previousState && (ordinal == 12 || ordinal == 10)) {
                        JSObject data = new JSObject();
                        data.put("state", ordinal);
                        data.put("previousState", previousState);
                        plugin.notifyListeners("bluetoothAudioStateChanged", data);
                    }
                }
                // This runs after every Bluetooth action, not only audio state changes.
                AudioDevicePlugin.getMainHandler(this.plugin).postDelayed(() -> AudioDevicePlugin.triggerDeviceChange(plugin), 500L);
                return;
        }
    }
}
