/*
 * Runnable that hands a RecordingSession to RecordingStoragePlugin: kind 0 finishes the recording
 * and any other kind cancels it. Both calls take the plugin and the session, so the same session
 * can be scheduled for either outcome.
 */
package app.audio;

import com.velnenor.ai.RecordingStoragePlugin;

public final class RecordingTask implements Runnable {
    public final int kind;
    public final RecordingStoragePlugin plugin;
    public final RecordingSession task;

    public RecordingTask(RecordingStoragePlugin plugin, RecordingSession task, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                RecordingStoragePlugin.finishRecording(plugin, task);
                break;
            default:
                RecordingStoragePlugin.cancelRecording(plugin, task);
        }
    }
}
