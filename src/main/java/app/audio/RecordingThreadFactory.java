package app.audio;

import java.util.concurrent.ThreadFactory;

/**
 * Every kind gives threads a fixed name: 0 the export thread, 1 the file thread, any other value
 * the codec thread.
 */
public final class RecordingThreadFactory implements ThreadFactory {
    public final int kind;

    public RecordingThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable r) {
        switch (kind) {
            case 0:
                return new Thread(r, "RecordingExport");
            case 1:
                return new Thread(r, "RecordingFiles");
            default:
                return new Thread(r, "RecordingCodec");
        }
    }
}
