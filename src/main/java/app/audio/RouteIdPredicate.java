/*
 * Predicate that matches routes against a stored id: kinds 0 to 3 delegate JSObject entries to the
 * AudioDevicePlugin matchers for any route, input, output or selected route, while kind 4 and
 * above test RouteCandidate objects directly.
 */
package app.audio;

import app.audio2.AudioRouteManager;
import app.audio2.RouteCandidate;

import com.velnenor.ai.AudioDevicePlugin;

import java.util.function.Predicate;

public final class RouteIdPredicate implements Predicate {
    public final String id;
    public final int kind;

    public RouteIdPredicate(String id, int kind) {
        this.kind = kind;
        this.id = id;
    }

    @Override
    public final boolean test(Object value) {
        switch (kind) {
            case 0:
                return AudioDevicePlugin.matchesRouteId(id, (com.getcapacitor.JSObject) value);
            case 1:
                return AudioDevicePlugin.matchesInputRouteId(id, (com.getcapacitor.JSObject) value);
            case 2:
                return AudioDevicePlugin.matchesOutputRouteId(id, (com.getcapacitor.JSObject) value);
            case 3:
                return AudioDevicePlugin.matchesSelectedRouteId(id, (com.getcapacitor.JSObject) value);
            case 4:
                RouteCandidate candidate = (RouteCandidate) value;
                // Kind 4 is the default test plus a required sink device; both compare the id with
                // the deviceKey of the primary device only after isBluetooth accepts that device,
                // so deviceKey is never computed for other devices.
                return AudioRouteManager.isBluetooth(candidate.primaryDevice) && AudioRouteManager.deviceKey(candidate.primaryDevice).equals(id) && candidate.sinkDevice != null;
            default:
                RouteCandidate routeCandidate = (RouteCandidate) value;
                return AudioRouteManager.isBluetooth(routeCandidate.primaryDevice) && AudioRouteManager.deviceKey(routeCandidate.primaryDevice).equals(id);
        }
    }
}
