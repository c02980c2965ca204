/*
 * Supplies the route-not-ready exception to orElseThrow when no candidate matches the requested
 * device id.
 */
package app.audio2;

import java.util.function.Supplier;

public final class RouteNotReadySupplier implements Supplier<IllegalStateException>
{
	@Override
	public IllegalStateException get()
	{
		return new IllegalStateException("native_audio_route_not_ready");
	}
}
