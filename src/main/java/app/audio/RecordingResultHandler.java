/*
 * BiConsumer that routes a storage future's outcome to one RecordingStoragePlugin resolver by
 * kind: 0 boolean, 1 list, 2 info, 3 export, and any other kind void. Only the failure is cast to
 * Throwable; kinds 1 to 3 pass the result on as a plain Object.
 */
package app.audio;

import com.velnenor.ai.RecordingStoragePlugin;

import java.util.function.BiConsumer;

public final class RecordingResultHandler implements BiConsumer {
    public final int kind;
    public final RecordingStoragePlugin plugin;
    public final com.getcapacitor.PluginCall call;

    public RecordingResultHandler(RecordingStoragePlugin plugin, com.getcapacitor.PluginCall call, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public final void accept(Object payload, Object throwable) {
        switch (kind) {
            case 0:
                Boolean value = (Boolean) payload;
                Throwable error = (Throwable) throwable;
                RecordingStoragePlugin.resolveBoolean(plugin, call, value, error);
                break;
            case 1:
                Throwable throwable1 = (Throwable) throwable;
                RecordingStoragePlugin.resolveListResult(plugin, call, payload, throwable1);
                break;
            case 2:
                Throwable throwable2 = (Throwable) throwable;
                RecordingStoragePlugin.resolveInfoResult(plugin, call, payload, throwable2);
                break;
            case 3:
                Throwable throwable3 = (Throwable) throwable;
                RecordingStoragePlugin.resolveExportResult(plugin, call, payload, throwable3);
                break;
            default:
                Throwable throwable4 = (Throwable) throwable;
                // Void has no instances, so the cast succeeds only for null and this kind fits
                // futures that carry no value.
                RecordingStoragePlugin.resolveVoid(plugin, call, (Void) payload, throwable4);
        }
    }
}
