package app.audio;

import app.recording.WavReader;

import java.util.concurrent.atomic.AtomicBoolean;

public final class RecordingSession {
    public final WavReader file;
    public boolean stopped;
    /**
     * Starts false; unlike stopped, it can be claimed atomically across threads.
     */
    public final AtomicBoolean finished;
    public final long startTime;

    public RecordingSession(WavReader file, long requestedAt) {
        this.finished = new AtomicBoolean();
        this.file = file;
        this.startTime = requestedAt;
    }
}
