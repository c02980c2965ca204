/*
 * Mutable per-playback record for pending playback, holding flags, start time, encoder, volume and
 * rate. Only stopped is volatile.
 */
package app.audio2;

public final class PlaybackState {
    public volatile boolean stopped;
    public boolean paused;
    public boolean started;
    public boolean finished;
    public long startedAt;
    public WavEncoder encoder;
    public float volume;
    public float rate;
}
