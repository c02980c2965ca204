package app.audio;

import com.velnenor.ai.AudioDevicePlugin;

/**
 * Runs route work for a plugin call: kind 0 selects, 1 verifies, any other value refreshes. delay
 * is passed on unchanged as the timeout.
 */
public final class DeviceTask implements Runnable {
    public final com.getcapacitor.z call;
    public final long delay;
    public final int kind;
    public final AudioDevicePlugin plugin;

    public DeviceTask(AudioDevicePlugin plugin, com.getcapacitor.z call, long timeoutMs, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
        this.delay = timeoutMs;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AudioDevicePlugin.runSelectRoute(plugin, call, delay);
                break;
            case 1:
                AudioDevicePlugin.runVerifyRoute(plugin, call, delay);
                break;
            default:
                AudioDevicePlugin.runRefreshRoutes(plugin, call, delay);
        }
    }
}
