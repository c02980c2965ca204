package app.recording;

import java.io.IOException;

/**
 * Receives a byte chunk together with the generation it belongs to.
 */
public interface ChunkSink { void accept(int generation, byte[] chunk) throws IOException; }
