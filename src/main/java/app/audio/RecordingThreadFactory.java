package app.audio;

import com.velnenor.ai.RecordingStoragePlugin;

import java.util.concurrent.ThreadFactory;

/**
 * Kind 0 leaves thread creation to the plugin; 1 and any other value give threads fixed names.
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
                return RecordingStoragePlugin.newWorkerThread(r);
            case 1:
                return new Thread(r, "RecordingFiles");
            default:
                return new Thread(r, "RecordingCodec");
        }
    }
}
