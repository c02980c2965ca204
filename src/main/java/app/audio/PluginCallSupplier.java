/*
 * Supplier that runs one MobileAudioPlugin operation for a plugin call, chosen by kind: 0 start, 1
 * stop, 2 play, 3 pause, 4 resume, 5 route selection, 6 route listing, 7 load, 8 unload, 9 gain,
 * 10 status. The call goes unchanged to the static run method, whose return value becomes the
 * result.
 */
package app.audio;

import com.velnenor.ai.MobileAudioPlugin;

import java.util.function.Supplier;

public final class PluginCallSupplier implements Supplier {
    public final int kind;
    public final MobileAudioPlugin plugin;
    public final com.getcapacitor.PluginCall call;

    public PluginCallSupplier(MobileAudioPlugin plugin, com.getcapacitor.PluginCall call, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public final Object get() {
        switch (kind) {
            case 0:
                return MobileAudioPlugin.runStart(plugin, call);
            case 1:
                return MobileAudioPlugin.runStop(plugin, call);
            case 2:
                return MobileAudioPlugin.runPlay(plugin, call);
            case 3:
                return MobileAudioPlugin.runPause(plugin, call);
            case 4:
                return MobileAudioPlugin.runResume(plugin, call);
            case 5:
                return MobileAudioPlugin.runSelectRoute(plugin, call);
            case 6:
                return MobileAudioPlugin.runGetRoutes(plugin, call);
            case 7:
                return MobileAudioPlugin.runLoad(plugin, call);
            case 8:
                return MobileAudioPlugin.runUnload(plugin, call);
            case 9:
                return MobileAudioPlugin.runSetGain(plugin, call);
            case 10:
                return MobileAudioPlugin.runGetStatus(plugin, call);
            // Any kind outside 0 to 10, such as 11 or 12, falls through to runRelease.
            default:
                return MobileAudioPlugin.runRelease(plugin, call);
        }
    }
}
