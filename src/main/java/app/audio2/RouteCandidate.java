/*
 * Pairs the input and output of one route, and either may be null. primaryDevice is the output
 * when there is one, otherwise the input, and selection matching uses it.
 */
package app.audio2;

import android.media.AudioDeviceInfo;

public final class RouteCandidate
{
	public final AudioDeviceInfo primaryDevice;
	public final AudioDeviceInfo sourceDevice;
	public final AudioDeviceInfo sinkDevice;

	public RouteCandidate(AudioDeviceInfo source, AudioDeviceInfo sink)
	{
		sourceDevice = source;
		sinkDevice = sink;
		primaryDevice = sink != null ? sink : source;
	}
}
