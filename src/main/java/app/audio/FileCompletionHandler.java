/*
 * BiConsumer for a future that opens a recording: it casts the result to WavReader and the failure
 * to Throwable, then passes both to RecordingStoragePlugin.onRecordingOpened together with the
 * stored request time, session, call and plugin.
 */
package app.audio;

import app.recording.WavReader;

import com.velnenor.ai.RecordingStoragePlugin;

import java.util.function.BiConsumer;

public final class FileCompletionHandler implements BiConsumer {
    public final RecordingStoragePlugin plugin;
    public final RecordingSession task;
    public final com.getcapacitor.PluginCall call;
    /**
     * Taken from the constructor's requestedAt argument and passed first to onRecordingOpened.
     */
    public final long startTime;

    public FileCompletionHandler(RecordingStoragePlugin plugin, RecordingSession task, com.getcapacitor.PluginCall call, long requestedAt) {
        this.plugin = plugin;
        this.task = task;
        this.call = call;
        this.startTime = requestedAt;
    }

    @Override
    public final void accept(Object value, Object throwable) {
        WavReader payload = (WavReader) value;
        Throwable error = (Throwable) throwable;
        RecordingStoragePlugin.onRecordingOpened(startTime, task, payload, call, plugin, error);
    }
}
