/*
 * Supplier for plugin operations that take no call: kind 0 runs runWarmUp, any other kind runs
 * runReset, and the return value is passed through as the result.
 */
package app.audio;

import com.velnenor.ai.MobileAudioPlugin;

import java.util.function.Supplier;

public final class PluginQuerySupplier implements Supplier {
    public final int kind;
    public final MobileAudioPlugin plugin;

    public PluginQuerySupplier(MobileAudioPlugin plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public final Object get() {
        switch (kind) {
            case 0:
                return MobileAudioPlugin.runWarmUp(plugin);
            default:
                return MobileAudioPlugin.runReset(plugin);
        }
    }
}
