/*
 * Boolean condition that is true once the session is closed or this playback is stopped. Both
 * flags are read fresh on each call, and PlaybackState.stopped is volatile.
 */
package app.audio2;

import java.util.function.BooleanSupplier;

public final class ClosedOrStoppingCheck implements BooleanSupplier {
    public final MobileAudioSession session;
    public final PlaybackState playback;

    public ClosedOrStoppingCheck(MobileAudioSession mobileAudioSession, PlaybackState playbackState) {
        this.session = mobileAudioSession;
        this.playback = playbackState;
    }

    @Override
    public final boolean getAsBoolean() {
        boolean closed = this.session.closed;
        PlaybackState playbackState = this.playback;
        return closed || playbackState.stopped;
    }
}
