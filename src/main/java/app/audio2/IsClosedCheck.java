/*
 * Boolean condition that reads the session's closed flag again each time it is asked.
 */
package app.audio2;

import java.util.function.BooleanSupplier;

public final class IsClosedCheck implements BooleanSupplier {
    public final MobileAudioSession session;

    public IsClosedCheck(MobileAudioSession mobileAudioSession) {
        this.session = mobileAudioSession;
    }

    @Override
    public final boolean getAsBoolean() {
        return this.session.closed;
    }
}
