/*
 * Serves an in-memory byte array to Android media APIs as a random-access source; each read copies
 * from the array, and close has nothing to release.
 */
package app.audio2;

import android.media.MediaDataSource;

public final class ByteArrayMediaSource extends MediaDataSource {
    public final byte[] data;

    public ByteArrayMediaSource(byte[] data) {
        this.data = data;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) {
        if (position < 0) {
            return -1;
        }
        if (size == 0) {
            return 0;
        }
        if (position >= data.length) {
            return -1;
        }
        // Clamps to the bytes left: with 100 bytes, position 90 and size 32, ten bytes are copied
        // and 10 is returned.
        int count = (int) Math.min(size, data.length - position);
        System.arraycopy(data, (int) position, buffer, offset, count);
        return count;
    }

    @Override
    public long getSize() {
        return data.length;
    }

    @Override
    public void close() {}
}
