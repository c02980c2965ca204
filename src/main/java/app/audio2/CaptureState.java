/*
 * Holds one capture's id, flags and last sequence; reset clears them and bumps epoch, so
 * matchesEpoch fails for anyone holding an older epoch.
 */
package app.audio2;

public final class CaptureState {
    public long epoch;
    public String captureId;
    public boolean started;
    public boolean armed;
    public long lastSequence;

    public final boolean matchesEpoch(long expectedEpoch) {
        return epoch == expectedEpoch && armed;
    }

    public final void reset() {
        captureId = null;
        started = false;
        armed = false;
        lastSequence = -1;
        epoch++;
    }
}
