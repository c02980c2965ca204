/*
 * Stream predicate chosen by kind. Kind 0 tests that a candidate's primary is a phone device;
 * kinds 1 and 2 test for a non-phone output; kind 3 tests for a primary that is neither phone nor
 * Bluetooth; kind 4 tests for a Bluetooth primary. Any other kind passes the value, as a
 * WorkEntry, to DownloadWorkerManager.a.
 */
package app.audio2;

import app.work.WorkEntry;

import ee.forgr.capacitor_updater.DownloadWorkerManager;

import java.util.function.Predicate;

public final class DeviceFilter implements Predicate<Object>
{
	public final int kind;

	public DeviceFilter(int kind)
	{
		this.kind = kind;
	}

	@Override
	public boolean test(Object value)
	{
		// Values are cast without checks, so a value of the wrong class throws ClassCastException.
		return switch (kind)
		{
			case 0 -> AudioRouteManager.isPhone(((RouteCandidate) value).primaryDevice);
			case 1 -> ((RouteCandidate) value).sinkDevice != null && !AudioRouteManager.isPhone(((RouteCandidate) value).sinkDevice);
			case 2 -> ((RouteCandidate) value).sinkDevice != null && !AudioRouteManager.isPhone(((RouteCandidate) value).sinkDevice);
			case 3 -> !AudioRouteManager.isPhone(((RouteCandidate) value).primaryDevice) && !AudioRouteManager.isBluetooth(((RouteCandidate) value).primaryDevice);
			case 4 -> AudioRouteManager.isBluetooth(((RouteCandidate) value).primaryDevice);
			default -> DownloadWorkerManager.a((WorkEntry) value);
		};
	}
}
