/*
 * Predicate that compares each tested object with a stored device, depending on kind: 0 matches
 * AudioDeviceInfo of the same type, which listInputDevices uses to count candidates of one type; 1
 * matches type 8 devices by address; any other kind matches RouteCandidate objects by source
 * device id.
 */
package app.audio;

import android.media.AudioDeviceInfo;

import app.audio2.RouteCandidate;

import java.util.function.Predicate;

public final class DeviceMatcher implements Predicate {
    public final AudioDeviceInfo device;
    public final int kind;

    public DeviceMatcher(AudioDeviceInfo device, int kind) {
        this.kind = kind;
        this.device = device;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.kind) {
            case 0:
                return ((AudioDeviceInfo) obj).getType() == device.getType();
            case 1:
                AudioDeviceInfo info = (AudioDeviceInfo) obj;
                // Only the tested device must be type 8; the stored device's type is not checked.
                if (info.getType() == 8 && app.audio2.AudioRouteManager.getDeviceAddress(info).equals(app.audio2.AudioRouteManager.getDeviceAddress(device))) {
                    return true;
                }
                return false;
            default:
                RouteCandidate candidate = (RouteCandidate) obj;
                return candidate.sourceDevice != null && candidate.sourceDevice.getId() == device.getId();
        }
    }
}
