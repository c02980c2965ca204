/*
 * Chooses and applies the route for voice-communication audio and describes devices to JavaScript
 * as JSObject maps. listCandidates pairs each routable output with a matching input, and each
 * leftover input with a matching output, into RouteCandidate objects. The selection, a JSObject
 * with kind "system", "phone" or "device" plus an id, is resolved against a fresh candidate list
 * by deviceKey. applyRoute turns the selection and the enabled flag into platform calls:
 * setCommunicationDevice or clearCommunicationDevice on API 31 and later, Bluetooth SCO and
 * speakerphone switches before that.
 */
package app.audio2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.getcapacitor.JSObject;

import app.audio.DeviceMatcher;
import app.audio.RouteIdPredicate;
import app.compat.Permissions;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

public final class AudioRouteManager
{
	public final AudioManager audioManager;
	public final Context context;
	/**
	 * When false, applyRoute clears or switches off any forced route instead of routing to a
	 * device.
	 */
	public boolean enabled;
	/**
	 * applyRoute and stopRouting do nothing unless this is true, and stopRouting resets it to
	 * false.
	 */
	public boolean started;
	public long timestamp;
	/**
	 * The default kind "system" makes getSelectedCandidate return null, so applyRoute picks a
	 * route itself.
	 */
	public JSObject selection = new JSObject();
	/**
	 * The device last passed successfully to setCommunicationDevice, or null after a clear;
	 * applyRoute compares its id to skip a repeated set.
	 */
	public AudioDeviceInfo communicationDevice;

	public AudioRouteManager(Context context)
	{
		selection.put("kind", "system");
		this.context = context.getApplicationContext();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public static boolean isBluetooth(AudioDeviceInfo device)
	{
		return device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET;
	}

	public static boolean isPhone(AudioDeviceInfo device)
	{
		return device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC || device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
	}

	public static String getDeviceAddress(AudioDeviceInfo device)
	{
		// Before API 28 the address is reported as an empty string, which deviceKey and
		// findMatchingDevice treat as having no address.
		return Build.VERSION.SDK_INT >= 28 ? device.getAddress() : "";
	}

	public static boolean isRoutable(AudioDeviceInfo device)
	{
		// Besides phone and Bluetooth devices, accepts wired headsets and two further numeric
		// types, which describeDevice labels "usb".
		return isPhone(device) || isBluetooth(device) || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || device.getType() == 22 || device.getType() == 11;
	}

	/**
	 * Gives the key that selection ids are matched against. The built-in mic and speaker share
	 * "phone". A Bluetooth device with a known address gets a name-based UUID of that address, so
	 * the same address always yields the same key whatever its numeric id. Anything else uses its
	 * numeric id, e.g. "android:7".
	 */
	public static String deviceKey(AudioDeviceInfo device)
	{
		if (isPhone(device))
			return "phone";
		return isBluetooth(device) && !getDeviceAddress(device).isEmpty() ? "android:bluetooth:" + UUID.nameUUIDFromBytes(getDeviceAddress(device).getBytes(StandardCharsets.UTF_8)) : "android:" + device.getId();
	}

	/**
	 * Finds reference's counterpart among devices in the direction given by the GET_DEVICES flag.
	 * Devices are comparable when both are phone, both are Bluetooth, or both have the same type.
	 * A phone pair, or an equal non-empty address, is returned at once. Otherwise the sole
	 * comparable device is returned, and zero or several give null, so two wired headsets with no
	 * address match nothing.
	 */
	public AudioDeviceInfo findMatchingDevice(AudioDeviceInfo reference, int outputs)
	{
		final ArrayList<AudioDeviceInfo> matches = new ArrayList<>();
		for (final AudioDeviceInfo device : audioManager.getDevices(outputs))
		{
			if ((isPhone(reference) && isPhone(device)) || (isBluetooth(reference) && isBluetooth(device)) || reference.getType() == device.getType())
			{
				if ((isPhone(reference) && isPhone(device)) || (!getDeviceAddress(reference).isEmpty() && getDeviceAddress(reference).equals(getDeviceAddress(device))))
					return device;
				matches.add(device);
			}
		}
		return matches.size() == 1 ? matches.get(0) : null;
	}

	public ArrayList<RouteCandidate> listCandidates()
	{
		final ArrayList<RouteCandidate> candidates = new ArrayList<>();
		final ArrayList<AudioDeviceInfo> communication = new ArrayList<>();
		// On API 31 and later the platform's list of communication devices is used; earlier, every
		// routable output is used.
		if (Build.VERSION.SDK_INT >= 31)
			communication.addAll(audioManager.getAvailableCommunicationDevices());
		else
		{
			for (final AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
				if (isRoutable(device))
					communication.add(device);
		}
		for (final AudioDeviceInfo sink : communication)
		{
			if (!isRoutable(sink))
				continue;
			if (Build.VERSION.SDK_INT < 31 && sink.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && communication.stream().filter(new DeviceMatcher(sink, 1)).count() == 1L)
				continue;
			// Each kept output gets its input counterpart, which may be null, so the candidate's
			// primaryDevice is the output.
			candidates.add(new RouteCandidate(findMatchingDevice(sink, AudioManager.GET_DEVICES_INPUTS), sink));
		}
		// This second pass adds routes led by inputs: an input is skipped when
		// DeviceMatcher(source, 2) accepts an existing candidate, and a phone input is skipped
		// once any candidate's primary is a phone device, so this pass adds at most one phone
		// candidate.
		for (final AudioDeviceInfo source : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS))
		{
			if (!isRoutable(source) || candidates.stream().anyMatch(new DeviceMatcher(source, 2)))
				continue;
			if (isPhone(source) && candidates.stream().anyMatch(new DeviceFilter(0)))
				continue;
			// With no matching output the sink is null and the input becomes primaryDevice.
			candidates.add(new RouteCandidate(source, findMatchingDevice(source, AudioManager.GET_DEVICES_OUTPUTS)));
		}
		return candidates;
	}

	/**
	 * Maps the selected output to the endpoint that carries the audio. A non-Bluetooth output, or
	 * an output of numeric type 26, is returned as it is. Any other Bluetooth output is replaced
	 * by the output with the same address and the required profile, SCO while enabled and A2DP
	 * otherwise. Returns null for the system selection or when no such profile device is present.
	 */
	public AudioDeviceInfo findScoEndpoint()
	{
		final RouteCandidate candidate = getSelectedCandidate();
		if (candidate == null)
			return null;
		final AudioDeviceInfo sink = candidate.sinkDevice;
		if (sink == null || !isBluetooth(sink))
			return sink;
		final int required = enabled ? AudioDeviceInfo.TYPE_BLUETOOTH_SCO : AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
		if (sink.getType() == 26)
			return sink;
		for (final AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
			if (device.getType() == required && getDeviceAddress(device).equals(getDeviceAddress(sink)))
				return device;
		return null;
	}

	public RouteCandidate getSelectedCandidate()
	{
		final String kind = selection.getString("kind", "system");
		if (kind.equals("system"))
			return null;
		final String selectedKey = kind.equals("phone") ? "phone" : selection.getString("id", "");
		for (final RouteCandidate candidate : listCandidates())
			if (deviceKey(candidate.primaryDevice).equals(selectedKey))
				return candidate;
		// A selected device that is not currently listed raises an error rather than falling back
		// to automatic routing.
		throw new IllegalStateException("native_audio_route_not_ready");
	}

	public void applyRoute()
	{
		if (!started)
			return;
		RouteCandidate selected = getSelectedCandidate();
		boolean useSco = false;
		// Automatic choice: enabled, with the system selection.
		if (enabled && selected == null)
		{
			ArrayList<RouteCandidate> sinks = listCandidates();
			if (Build.VERSION.SDK_INT >= 31)
			{
				AudioDeviceInfo current = audioManager.getCommunicationDevice();
				// Collects the distinct output ids of candidates with a non-phone output. The
				// current communication device is kept when it is among them, and a single such
				// output wins regardless. For example, ids [5] with current id 9 give 5; ids [5,
				// 7] with current id 9 give -1, and nothing is chosen.
				int[] inputIds = sinks.stream().filter(new DeviceFilter(2)).mapToInt(new DeviceIdMapper()).distinct().toArray();
				int selectedId = current == null ? -1 : current.getId();
				int matchedId = -1;
				for (int id : inputIds) if (id == selectedId)
				{
					matchedId = selectedId;
					break;
				}
				if (inputIds.length == 1)
					matchedId = inputIds[0];
				for (Iterator<RouteCandidate> iterator = sinks.iterator(); iterator.hasNext();)
				{
					RouteCandidate candidate = iterator.next();
					if (candidate.sinkDevice != null && candidate.sinkDevice.getId() == matchedId)
					{
						selected = candidate;
						break;
					}
				}
			}
			// Counts as having outputs when a non-phone routable output, wired headphones, an
			// output of numeric type 27, or a candidate with a non-phone output exists.
			boolean hasConcreteOutputs = false;
			for (final AudioDeviceInfo output : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
				if (!isPhone(output) && isRoutable(output) || output.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || output.getType() == 27)
					hasConcreteOutputs = true;
			if (sinks.stream().anyMatch(new DeviceFilter(1)))
				hasConcreteOutputs = true;
			// Without any other output, fall back to the built-in speaker.
			if (selected == null && !hasConcreteOutputs)
				for (final RouteCandidate candidate : sinks)
					if (candidate.sinkDevice != null && candidate.sinkDevice.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
					{
						selected = candidate;
						break;
					}
		}
		if (Build.VERSION.SDK_INT >= 31)
		{
			// From API 31 routing is only setCommunicationDevice or clearCommunicationDevice, and
			// the method returns before the SCO code below.
			if (enabled && selected != null && selected.sinkDevice != null)
			{
				// A false result throws native_audio_select_failed before communicationDevice is
				// updated.
				if (communicationDevice == null || communicationDevice.getId() != selected.sinkDevice.getId())
				{
					if (!audioManager.setCommunicationDevice(selected.sinkDevice))
						throw new IllegalStateException("native_audio_select_failed");
				}
				communicationDevice = selected.sinkDevice;
			}
			else
			{
				// Disabled, nothing chosen, or a chosen candidate without an output: any forced
				// device is released.
				audioManager.clearCommunicationDevice();
				communicationDevice = null;
			}
			return;
		}
		useSco = enabled && selected != null && isBluetooth(selected.primaryDevice);
		if (enabled && selected == null)
		{
			final Collection<RouteCandidate> candidates = listCandidates();
			// With no selection, SCO is used only when no candidate's primary is a device that is
			// neither phone nor Bluetooth (a wired headset, for example) and at least one
			// candidate is Bluetooth.
			useSco = !candidates.stream().anyMatch(new DeviceFilter(3)) && candidates.stream().anyMatch(new DeviceFilter(4));
		}
		if (useSco)
		{
			audioManager.startBluetoothSco();
			audioManager.setBluetoothScoOn(true);
		}
		else
		{
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
		}
		// Speakerphone is on only when the route, chosen or the speaker fallback above, is a phone
		// device.
		audioManager.setSpeakerphoneOn(enabled && selected != null && isPhone(selected.primaryDevice));
	}

	/**
	 * Returns an input device for capture: the selected candidate's input, which may be null;
	 * otherwise the input that matches the current communication device; otherwise the input whose
	 * id equals scoDevice's id; otherwise null.
	 */
	public AudioDeviceInfo resolvePreferredOutput(AudioDeviceInfo scoDevice)
	{
		final RouteCandidate selected = getSelectedCandidate();
		if (selected != null)
			return selected.sourceDevice;
		if (enabled && communicationDevice != null)
			return findMatchingDevice(communicationDevice, AudioManager.GET_DEVICES_INPUTS);
		if (scoDevice != null)
			for (final AudioDeviceInfo source : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS))
				if (source.getId() == scoDevice.getId())
					return source;
		return null;
	}

	public void selectCommunicationDevice(String deviceId)
	{
		if (Build.VERSION.SDK_INT < 31)
			throw new IllegalStateException("native_audio_select_failed");
		// Takes the first candidate that RouteIdPredicate(deviceId, 4) accepts; when none does,
		// native_audio_route_not_ready is thrown.
		final RouteCandidate candidate = listCandidates().stream().filter(new RouteIdPredicate(deviceId, 4)).findFirst().orElseThrow(new RouteNotReadySupplier());
		// Clearing before the set means a failed set leaves no forced device and
		// communicationDevice null.
		audioManager.clearCommunicationDevice();
		communicationDevice = null;
		if (!audioManager.setCommunicationDevice(candidate.sinkDevice))
			throw new IllegalStateException("native_audio_select_failed");
		communicationDevice = candidate.sinkDevice;
	}

	public void stopRouting()
	{
		if (!started)
			return;
		if (Build.VERSION.SDK_INT >= 31)
			audioManager.clearCommunicationDevice();
		else
		{
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
			audioManager.setSpeakerphoneOn(false);
		}
		// Both API paths end by returning the audio mode to normal.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		started = false;
		communicationDevice = null;
	}

	/**
	 * A null device is never selected. With automatic routing, the device must be the
	 * communication device. With a selected output, it must be findScoEndpoint's device, so for
	 * Bluetooth the profile endpoint counts, not the listed output. In any other case every device
	 * passes.
	 */
	public boolean isSelectedDevice(AudioDeviceInfo device)
	{
		if (device == null)
			return false;
		final RouteCandidate selected = getSelectedCandidate();
		if (selected == null && enabled && communicationDevice != null)
			return communicationDevice.getId() == device.getId();
		if (selected != null && selected.sinkDevice != null)
		{
			final AudioDeviceInfo scoEndpoint = findScoEndpoint();
			return scoEndpoint != null && scoEndpoint.getId() == device.getId();
		}
		return true;
	}

	public boolean matchesDevice(AudioDeviceInfo device)
	{
		RouteCandidate selected = getSelectedCandidate();
		if (device == null)
			return false;
		// Automatic routing is handled as a temporary candidate built from the communication
		// device and its matching input.
		if (selected == null && enabled && communicationDevice != null)
			selected = new RouteCandidate(findMatchingDevice(communicationDevice, AudioManager.GET_DEVICES_INPUTS), communicationDevice);
		if (selected == null)
			return true;
		// With an input side, devices are compared by deviceKey. Without one, a Bluetooth primary
		// matches a Bluetooth device with the same address, or any Bluetooth device when its own
		// address is unknown.
		if (selected.sourceDevice != null)
			return deviceKey(selected.sourceDevice).equals(deviceKey(device));
		final AudioDeviceInfo primary = selected.primaryDevice;
		if (isBluetooth(primary) && isBluetooth(device))
			return getDeviceAddress(primary).isEmpty() || getDeviceAddress(primary).equals(getDeviceAddress(device));
		return false;
	}

	public JSObject describeDevice(AudioDeviceInfo device, String id)
	{
		final String kind;
		if (isPhone(device))
			kind = "phone";
		else if (isBluetooth(device))
			kind = "bluetooth";
		else if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET)
			kind = "wired";
		else if (device.getType() == 11 || device.getType() == 22)
			kind = "usb";
		else
			kind = "other";
		String name;
		if (isPhone(device))
			name = "Phone";
		else
		{
			final String productName = device.getProductName().toString();
			// The adapter's name for the device is looked up only for Bluetooth devices with a
			// valid address, and on API 31 and later only when Permissions.check returns 0 for
			// BLUETOOTH_CONNECT.
			if (!isBluetooth(device) || !BluetoothAdapter.checkBluetoothAddress(getDeviceAddress(device)) || (Build.VERSION.SDK_INT >= 31 && Permissions.check(context, "android.permission.BLUETOOTH_CONNECT") != 0))
				name = productName;
			else
			{
				try
				{
					final BluetoothManager bluetoothManager = context.getSystemService(BluetoothManager.class);
					final BluetoothAdapter adapter = bluetoothManager.getAdapter();
					final String bluetoothName = adapter.getRemoteDevice(getDeviceAddress(device)).getName();
					// A null or blank Bluetooth name falls back to the product name.
					name = bluetoothName == null || bluetoothName.trim().isEmpty() ? productName : bluetoothName;
				}
				catch (final RuntimeException ignored)
				{
					name = productName;
				}
			}
		}
		final JSObject object = new JSObject();
		object.put("id", id);
		object.put("name", name);
		object.put("kind", kind);
		return object;
	}

	public void applySelection(JSObject selection)
	{
		final String kind = selection.getString("kind", "");
		if (!kind.equals("system") && !kind.equals("phone") && !kind.equals("device"))
			throw new IllegalArgumentException("native_audio_selection_invalid");
		final JSObject previous = this.selection;
		// The new selection keeps only kind and, for "device", the id, with a missing id becoming
		// an empty string.
		final JSObject next = new JSObject();
		next.put("kind", kind);
		if (kind.equals("device"))
			next.put("id", selection.getString("id", ""));
		this.selection = next;
		try
		{
			// Checks that the selection resolves (throwing when the device is absent), then clears
			// the cache so applyRoute sends setCommunicationDevice again. On any failure the
			// previous selection is restored before rethrowing.
			getSelectedCandidate();
			communicationDevice = null;
			applyRoute();
		}
		catch (RuntimeException error)
		{
			this.selection = previous;
			throw error;
		}
	}
}
