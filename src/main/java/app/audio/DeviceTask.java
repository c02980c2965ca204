package app.audio;

import com.velnenor.ai.AudioDevicePlugin;

/**
 * Runs one poll of a route wait for a plugin call: kind 0 awaits the initial SCO connection, 1 the
 * input route release, any other value the capture stop. delay
 * is passed on unchanged as the timeout.
 */
public final class DeviceTask implements Runnable {
    public final com.getcapacitor.PluginCall call;
    public final long delay;
    public final int kind;
    public final AudioDevicePlugin plugin;

    public DeviceTask(AudioDevicePlugin plugin, com.getcapacitor.PluginCall call, long timeoutMs, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
        this.delay = timeoutMs;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AudioDevicePlugin.runAwaitInitialScoConnection(plugin, call, delay);
                break;
            case 1:
                AudioDevicePlugin.runAwaitInputRouteRelease(plugin, call, delay);
                break;
            default:
                AudioDevicePlugin.runAwaitCaptureStop(plugin, call, delay);
        }
    }
}
