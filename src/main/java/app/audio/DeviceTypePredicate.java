/*
 * Predicate that maps the tested device's type through CommunicationRouteManager.mapDeviceType
 * before comparing, so a type 2 candidate matches type 15; getRouteState uses it to find a route
 * for each connected input.
 */
package app.audio;

import android.media.AudioDeviceInfo;

import java.util.function.Predicate;

public final class DeviceTypePredicate implements Predicate {
    public final CommunicationRouteManager manager;
    public final int type;

    public DeviceTypePredicate(CommunicationRouteManager manager, int targetType) {
        this.manager = manager;
        this.type = targetType;
    }

    @Override
    public final boolean test(Object target) {
        AudioDeviceInfo deviceInfo = (AudioDeviceInfo) target;
        int mapped = CommunicationRouteManager.mapDeviceType(deviceInfo.getType());
        return mapped == type;
    }
}
