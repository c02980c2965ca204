package app.recording;

import app.media.RecordingJson;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An open recording audio file (WAV or FLAC), read-only. While it is open the recording holds a
 * hold in the store, so it is neither deleted nor cleaned up. Created on the store's I/O thread.
 */
public final class WavReader {
    public final RecordingStore store;
    public final String key;
    public final String recordingId;
    public final String title;
    public final String mimeType;
    public final File directory;
    public final JsonObject meta;
    public final File file;
    public final RandomAccessFile raf;
    public final long size;
    private boolean closed;

    public WavReader(RecordingStore store, String scope, File directory, JsonObject meta) throws IOException {
        this.store = store;
        this.directory = directory;
        this.meta = meta;
        this.recordingId = RecordingJson.getString(meta, "id", "");
        this.key = scope + "/" + recordingId;
        this.title = RecordingJson.getString(meta, "title", "");
        this.file = RecordingStore.getAudioFile(directory, meta);
        this.mimeType = file.getName().endsWith(".flac") ? "audio/flac" : "audio/wav";
        try {
            this.raf = new RandomAccessFile(file, "r");
        } catch (FileNotFoundException e) {
            throw new IOException("recording_missing");
        }
        this.size = raf.length();
        store.holdCounts.merge(key, 1, Integer::sum);
    }

    public int read(byte[] buffer) throws IOException {
        return raf.read(buffer);
    }

    /** Closes the file once, then releases the hold on the store's I/O thread. */
    public synchronized void close() throws IOException {
        if (closed) return;
        closed = true;
        try {
            raf.close();
        } finally {
            store.runOnIoThread(() -> store.releaseHold(this));
        }
    }
}
