/*
 * Job for RecordingStoragePlugin that, when run, performs an export for kind 0 and an import for
 * any other kind, and that also answers string requests through handleRequest for the same call.
 */
package app.audio;

import app.recording.ExportJob;

import com.velnenor.ai.RecordingStoragePlugin;

import java.io.IOException;

import org.json.JSONException;

public final class RecordingStorageTask implements ExportJob, RequestHandler {
    public final int kind;
    public final RecordingStoragePlugin plugin;
    public final com.getcapacitor.PluginCall call;

    public RecordingStorageTask(RecordingStoragePlugin plugin, com.getcapacitor.PluginCall call, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    /**
     * handle ignores kind, so the object serves as a request handler whichever kind it was built
     * with.
     */
    @Override
    public Object handle(String command) throws IOException, JSONException {
        return RecordingStoragePlugin.handleRequest(plugin, call, command);
    }

    @Override
    public Object run() throws IOException {
        switch (kind) {
            case 0:
                return RecordingStoragePlugin.runExport(plugin, call);
            default:
                return RecordingStoragePlugin.runImport(plugin, call);
        }
    }
}
