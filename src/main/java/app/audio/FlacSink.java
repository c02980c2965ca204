package app.audio;

import app.recording.ChunkSink;

import java.io.IOException;
import java.security.MessageDigest;

/**
 * Counts and hashes decoded PCM while a new FLAC is verified; more PCM than the source held is a
 * mismatch.
 */
public final class FlacSink implements ChunkSink {
    public final long dataBytes;
    public final MessageDigest md5;
    public final long[] count;

    public FlacSink(long dataBytes, MessageDigest md5, long[] count) {
        this.dataBytes = dataBytes;
        this.md5 = md5;
        this.count = count;
    }

    @Override
    public void accept(int length, byte[] chunk) throws IOException {
        count[0] += length;
        if (count[0] > dataBytes) throw new IOException("recording_pcm_mismatch");
        md5.update(chunk, 0, length);
    }
}
