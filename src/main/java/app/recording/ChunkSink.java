package app.recording;

import java.io.IOException;

/**
 * Receives a byte chunk, of which only the first length bytes are valid.
 */
public interface ChunkSink { void accept(int length, byte[] chunk) throws IOException; }
