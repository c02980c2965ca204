/*
 * Predicate accepting an AudioDeviceInfo whose raw type equals the stored type, with no mapping
 * applied; listInputDevices runs it over getDevices(1).
 */
package app.audio;

import android.media.AudioDeviceInfo;

import java.util.function.Predicate;

public final class DeviceTypeMatcher implements Predicate {
    public final int type;

    public DeviceTypeMatcher(int type) {
        this.type = type;
    }

    @Override
    public final boolean test(Object target) {
        return ((AudioDeviceInfo) target).getType() == type;
    }
}
