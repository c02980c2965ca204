package transcode;

import app.audio.RecordingTranscodeTask;
import app.events.FlacEncoder;
import app.recording.RecordingStore;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Encodes a recording's WAV to a temporary FLAC on the codec thread, then hands the outcome to the
 * I/O thread, which finishes the transcode.
 */
public final class TranscodeTask implements Runnable {
    public final RecordingStore store;
    public final File dir;
    public final JsonObject recording;
    public final AtomicBoolean cancelled;
    public final String key;

    public TranscodeTask(RecordingStore store, File dir, JsonObject recording, AtomicBoolean cancelled, String key) {
        this.store = store;
        this.dir = dir;
        this.recording = recording;
        this.cancelled = cancelled;
        this.key = key;
    }

    @Override
    public void run() {
        Exception error = null;
        try {
            FlacEncoder.encodeWavToFlac(RecordingStore.fileFor(dir, recording, ".wav"),
                    RecordingStore.fileFor(dir, recording, ".flac.tmp"), cancelled);
        } catch (Exception e) {
            error = e;
        }
        store.runOnIoThread(new RecordingTranscodeTask(store, key, dir, recording, cancelled, error));
    }
}
