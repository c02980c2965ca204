/*
 * Per-recording state that RecordingTask and FileCompletionHandler pass to RecordingStoragePlugin;
 * finished is an AtomicBoolean and stopped a plain field, so only finished offers atomic updates
 * across threads.
 */
package app.audio;

import app.recording.WavReader;

import java.util.concurrent.atomic.AtomicBoolean;

public final class RecordingSession {
    public final WavReader file;
    public boolean stopped;
    public final AtomicBoolean finished;
    public final long epoch;

    public RecordingSession(WavReader file, long epoch) {
        this.finished = new AtomicBoolean();
        this.file = file;
        this.epoch = epoch;
    }
}
