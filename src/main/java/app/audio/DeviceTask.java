package app.audio;

import com.velnenor.ai.AudioDevicePlugin;

/**
 * Runs one poll of a route wait for a plugin call: kind 0 awaits the initial SCO connection, 1 the
 * input route release, any other value the capture stop. The deadline is passed on unchanged.
 */
public final class DeviceTask implements Runnable {
    public final com.getcapacitor.PluginCall call;
    public final long deadline;
    public final int kind;
    public final AudioDevicePlugin plugin;

    public DeviceTask(AudioDevicePlugin plugin, com.getcapacitor.PluginCall call, long deadline, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
        this.deadline = deadline;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AudioDevicePlugin.runAwaitInitialScoConnection(plugin, call, deadline);
                break;
            case 1:
                AudioDevicePlugin.runAwaitInputRouteRelease(plugin, call, deadline);
                break;
            default:
                AudioDevicePlugin.runAwaitCaptureStop(plugin, call, deadline);
        }
    }
}
