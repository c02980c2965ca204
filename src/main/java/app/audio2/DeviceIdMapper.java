/*
 * Maps a candidate to its output's id; the output must be non-null, which applyRoute ensures with
 * DeviceFilter 2.
 */
package app.audio2;

import java.util.function.ToIntFunction;

public final class DeviceIdMapper implements ToIntFunction<RouteCandidate>
{
	@Override
	public int applyAsInt(RouteCandidate candidate)
	{
		return candidate.sinkDevice.getId();
	}
}
