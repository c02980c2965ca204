/*
 * Keeps the user's audio route choice (system default, the phone, or one device) and applies it to
 * Android routing. endpoints() pairs the platform's input and output devices into endpoints, and
 * selected() resolves the stored selection against them, throwing when the device is gone.
 * select(), refresh() and configure() all end in apply(), which only acts after configure() has
 * taken the mode. On Android 12 (API S) and later it sets or clears the communication device, and
 * before that it toggles Bluetooth SCO and speakerphone. release() undoes the mode. The
 * input/output and matches queries let callers pick and verify devices against the selection.
 */
package com.velnenor.ai.audio;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public final class MobileAudioRoutes {
	private final Context context;
	private final AudioManager audio;
	/**
	 * Holds "kind" as system, phone or device, plus "id" for device; system means no explicit
	 * endpoint and makes selected() return null.
	 */
	private JSObject selection = new JSObject().put("kind", "system");
	private boolean duplex;
	/**
	 * Set by configure() and cleared by release(); while false, apply() and release() change
	 * nothing.
	 */
	private boolean ownsMode;
	private long revision;
	/**
	 * Last output the platform accepted as communication device; lets apply() skip redundant set
	 * calls and, in duplex with a system selection, tells which input pairs with it.
	 */
	private AudioDeviceInfo communicationTarget;

	public MobileAudioRoutes(Context context) {
		this.context = context.getApplicationContext();
		audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public AudioManager manager() {
		return audio;
	}

	public JSObject selection() {
		return selection;
	}

	public boolean duplex() {
		return duplex;
	}

	/**
	 * A null id or an id with no current Bluetooth endpoint gives false.
	 */
	public boolean hasBluetooth(String id) {
		return id != null && endpoints().stream().anyMatch(endpoint -> bluetooth(endpoint.identity) && endpoint.id().equals(id));
	}

	public void reconnectBluetooth(String id) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) throw new IllegalStateException("native_audio_select_failed");
		var endpoint = endpoints().stream().filter(candidate -> bluetooth(candidate.identity) && candidate.id().equals(id) && candidate.output != null)
			.findFirst().orElseThrow(() -> new IllegalStateException("native_audio_route_not_ready"));
		// Clearing and nulling the target first means a failed set below leaves no stale target
		// recorded.
		audio.clearCommunicationDevice();
		communicationTarget = null;
		if (!audio.setCommunicationDevice(endpoint.output)) throw new IllegalStateException("native_audio_select_failed");
		communicationTarget = endpoint.output;
	}

	private static boolean phone(AudioDeviceInfo device) {
		return device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC || device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
	}

	private static boolean bluetooth(AudioDeviceInfo device) {
		return device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
			|| device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET;
	}

	private static boolean supported(AudioDeviceInfo device) {
		return phone(device) || bluetooth(device) || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET
			|| device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE;
	}

	private static String address(AudioDeviceInfo device) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? device.getAddress() : "";
	}

	/**
	 * Phone mic and speaker share "phone" so they merge into one entry; a Bluetooth device with an
	 * address gets a name-based UUID of that address, so its SCO, A2DP and input entries share one
	 * id; anything else uses the platform device id.
	 */
	public static String id(AudioDeviceInfo device) {
		if (phone(device)) return "phone";
		if (bluetooth(device) && !address(device).isEmpty()) {
			return "android:bluetooth:" + UUID.nameUUIDFromBytes(address(device).getBytes(StandardCharsets.UTF_8));
		}
		return "android:" + device.getId();
	}

	private static boolean samePhysicalType(AudioDeviceInfo source, AudioDeviceInfo target) {
		// && binds tighter than ||, so this reads (both phone) or (both Bluetooth) or same type;
		// the built-in speaker thus pairs with the built-in mic.
		return phone(source) && phone(target) || bluetooth(source) && bluetooth(target) || source.getType() == target.getType();
	}

	/**
	 * Returns at once for phone-to-phone or an equal non-empty address; otherwise a same-type
	 * candidate is used only when it is the only one, so one wired headset input pairs, while two
	 * USB devices without addresses give null.
	 */
	private AudioDeviceInfo pair(AudioDeviceInfo source, int direction) {
		var sameType = new ArrayList<AudioDeviceInfo>();
		for (var target : audio.getDevices(direction)) {
			if (!samePhysicalType(source, target)) continue;
			if (phone(source) && phone(target) || !address(source).isEmpty() && address(source).equals(address(target))) return target;
			sameType.add(target);
		}
		return sameType.size() == 1 ? sameType.get(0) : null;
	}

	private List<Endpoint> endpoints() {
		var result = new ArrayList<Endpoint>();
		var outputs = new ArrayList<AudioDeviceInfo>();
		// On S the output side is the platform's communication device list, which is not
		// prefiltered, hence the supported() check below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) outputs.addAll(audio.getAvailableCommunicationDevices());
		else for (var candidate : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) if (supported(candidate)) outputs.add(candidate);
		for (var output : outputs) {
			if (!supported(output)) continue;
			// Before S, an SCO output is dropped when exactly one A2DP output has the same
			// address, so that headset is listed once, through its A2DP entry.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && output.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
				&& outputs.stream().filter(other -> other.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP && address(other).equals(address(output))).count() == 1) continue;
			result.add(new Endpoint(pair(output, AudioManager.GET_DEVICES_INPUTS), output));
		}
		// Adds inputs that no output endpoint already claimed, such as a mic with no matching
		// output, as input-led endpoints.
		for (var input : audio.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
			if (!supported(input) || result.stream().anyMatch(value -> value.input != null && value.input.getId() == input.getId())) continue;
			// Keeps a single phone endpoint when the built-in speaker already produced one.
			if (phone(input) && result.stream().anyMatch(value -> phone(value.identity))) continue;
			result.add(new Endpoint(input, pair(input, AudioManager.GET_DEVICES_OUTPUTS)));
		}
		return result;
	}

	/**
	 * Throws when a phone or device selection has no current endpoint; select() then restores the
	 * old selection and refresh() falls back to system.
	 */
	private Endpoint selected() {
		var kind = selection.getString("kind", "system");
		if (kind.equals("system")) return null;
		var id = kind.equals("phone") ? "phone" : selection.getString("id", "");
		for (var endpoint : endpoints()) {
			if (endpoint.id().equals(id)) return endpoint;
		}
		throw new IllegalStateException("native_audio_route_not_ready");
	}

	private String name(AudioDeviceInfo device) {
		if (phone(device)) return "Phone";
		var product = device.getProductName().toString();
		// The Bluetooth remote name is tried only for a valid address and, from S on, with
		// BLUETOOTH_CONNECT granted; a blank name or any runtime exception falls back to the
		// product name.
		if (bluetooth(device) && BluetoothAdapter.checkBluetoothAddress(address(device))
			&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
			try {
				var adapter = context.getSystemService(BluetoothManager.class).getAdapter();
				var remote = adapter.getRemoteDevice(address(device)).getName();
				if (remote != null && !remote.trim().isEmpty()) return remote;
			} catch (RuntimeException ignored) {}
		}
		return product;
	}

	private JSObject describe(AudioDeviceInfo device, String id) {
		var kind = phone(device) ? "phone" : bluetooth(device) ? "bluetooth"
			: device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ? "wired"
				: device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET || device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE ? "usb" : "other";
		return new JSObject().put("id", id).put("name", name(device)).put("kind", kind);
	}

	public JSArray devices() {
		var result = new JSArray();
		var ids = new HashSet<String>();
		// Endpoints sharing an id are reported once, the first one winning.
		for (var endpoint : endpoints()) if (ids.add(endpoint.id())) result.put(describe(endpoint.identity, endpoint.id()));
		return result;
	}

	String diagnosticSelectionKind() {
		return selection.optString("kind", "system");
	}

	public AudioDeviceInfo input() {
		var endpoint = selected();
		return endpoint == null ? null : endpoint.input;
	}

	/**
	 * Order: the selected endpoint's input (possibly null), then in duplex the input paired with
	 * the communication target, then the dropped input looked up again by id among current inputs;
	 * null otherwise.
	 */
	public AudioDeviceInfo captureInput(AudioDeviceInfo droppedInput) {
		var endpoint = selected();
		if (endpoint != null) return endpoint.input;
		if (duplex && communicationTarget != null) return pair(communicationTarget, AudioManager.GET_DEVICES_INPUTS);
		if (droppedInput != null) {
			for (var candidate : audio.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
				if (candidate.getId() == droppedInput.getId()) return candidate;
			}
		}
		return null;
	}

	public AudioDeviceInfo output() {
		var endpoint = selected();
		if (endpoint == null) return null;
		// For Bluetooth the profile entry matters: SCO in duplex, A2DP otherwise, found by
		// address; a BLE headset is used as is, and null comes back when the wanted profile is not
		// currently listed.
		if (endpoint.output != null && bluetooth(endpoint.output)) {
			var wanted = duplex ? AudioDeviceInfo.TYPE_BLUETOOTH_SCO : AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
			if (endpoint.output.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET) return endpoint.output;
			for (var output : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
				if (output.getType() == wanted && address(output).equals(address(endpoint.output))) return output;
			}
			return null;
		}
		return endpoint.output;
	}

	public boolean matchesInput(AudioDeviceInfo actual) {
		var endpoint = selected();
		if (actual == null) return false;
		// With a system selection in duplex, the communication target and its paired input stand
		// in for the endpoint.
		if (endpoint == null && duplex && communicationTarget != null) {
			endpoint = new Endpoint(pair(communicationTarget, AudioManager.GET_DEVICES_INPUTS), communicationTarget);
		}
		if (endpoint == null) return true;
		// Compares ids rather than platform ids, so any phone device matches a phone endpoint.
		if (endpoint.input != null) return id(endpoint.input).equals(id(actual));
		// With no paired input, any Bluetooth input matches an address-less endpoint; otherwise
		// the addresses must be equal.
		return bluetooth(endpoint.identity) && bluetooth(actual)
			&& (address(endpoint.identity).isEmpty() || address(endpoint.identity).equals(address(actual)));
	}

	public boolean matchesOutput(AudioDeviceInfo actual) {
		if (actual == null) return false;
		var endpoint = selected();
		if (endpoint == null && duplex && communicationTarget != null) return communicationTarget.getId() == actual.getId();
		// No endpoint, or one without an output, accepts any device; otherwise the platform id
		// must equal the profile entry chosen by output().
		if (endpoint == null || endpoint.output == null) return true;
		var current = output();
		return current != null && current.getId() == actual.getId();
	}

	public void select(JSObject next) {
		var kind = next.getString("kind", "");
		if (!kind.equals("system") && !kind.equals("phone") && !kind.equals("device")) throw new IllegalArgumentException("native_audio_selection_invalid");
		var previous = selection;
		// Only kind and id are copied; other fields of the request are dropped.
		selection = kind.equals("device") ? new JSObject().put("kind", kind).put("id", next.getString("id", "")) : new JSObject().put("kind", kind);
		try {
			// Throws before apply() when the chosen device is not present; nulling the target
			// forces apply() to issue a fresh set call.
			selected();
			communicationTarget = null;
			apply();
		} catch (RuntimeException exception) {
			selection = previous;
			throw exception;
		}
	}

	public void refresh() {
		try {
			selected();
		} catch (IllegalStateException unavailable) {
			selection = new JSObject().put("kind", "system");
		}
		apply();
	}

	public void configure(boolean requested) {
		// Skips only when the mode is already owned with the same duplex flag and the platform
		// mode still matches; if the mode was changed elsewhere, it is set again.
		if (ownsMode && duplex == requested && audio.getMode() == (requested ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL)) return;
		duplex = requested;
		ownsMode = true;
		audio.setMode(requested ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
		apply();
	}

	private void apply() {
		if (!ownsMode) return;
		var endpoint = selected();
		// In duplex with a system selection an endpoint is picked automatically.
		if (duplex && endpoint == null) {
			var hasSystemOutput = false;
			for (var output : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
				// Any supported non-phone output, wired headphones or a BLE speaker counts as an
				// external output.
				if (!phone(output) && supported(output) || output.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || output.getType() == AudioDeviceInfo.TYPE_BLE_SPEAKER) hasSystemOutput = true;
			}
			var endpoints = endpoints();
			if (endpoints.stream().anyMatch(value -> value.output != null && !phone(value.output))) hasSystemOutput = true;
			// Keeps the current communication device if it is one of the non-phone endpoint
			// outputs, or takes the only one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				var current = audio.getCommunicationDevice();
				var ids = endpoints.stream().filter(value -> value.output != null && !phone(value.output)).mapToInt(value -> value.output.getId()).distinct().toArray();
				var selectedSystemId = systemCommunicationDeviceId(ids, current == null ? -1 : current.getId());
				for (var value : endpoints) {
					if (value.output != null && value.output.getId() == selectedSystemId) {
						endpoint = value;
						break;
					}
				}
			}
			// With no external output at all, the built-in speaker endpoint is chosen.
			if (endpoint == null && !hasSystemOutput) {
				for (var value : endpoints) {
					if (value.output != null && value.output.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
						endpoint = value;
						break;
					}
				}
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Outside duplex, or with nothing to route to, the communication device is cleared.
			if (!duplex || endpoint == null || endpoint.output == null) {
				audio.clearCommunicationDevice();
				communicationTarget = null;
				return;
			}
			if (communicationTarget == null || communicationTarget.getId() != endpoint.output.getId()) {
				// A failed set throws without updating the recorded target.
				if (!audio.setCommunicationDevice(endpoint.output)) throw new IllegalStateException("native_audio_select_failed");
			}
			communicationTarget = endpoint.output;
			return;
		}
		applyLegacy(endpoint);
	}

	/**
	 * Examples: ids [5, 9] with current 9 give 9; with current 3 they give -1, meaning no pick;
	 * ids [5] with current 3 give 5; empty ids give -1.
	 */
	static int systemCommunicationDeviceId(int[] outputIds, int currentId) {
		for (var id : outputIds) {
			if (id == currentId) return currentId;
		}
		return outputIds.length == 1 ? outputIds[0] : -1;
	}

	private void applyLegacy(Endpoint endpoint) {
		var sco = duplex && endpoint != null && bluetooth(endpoint.identity);
		// In duplex with a system selection, SCO is used only when no wired or USB endpoint exists
		// and at least one Bluetooth endpoint does.
		if (duplex && endpoint == null) {
			var endpoints = endpoints();
			sco = !endpoints.stream().anyMatch(value -> !phone(value.identity) && !bluetooth(value.identity))
				&& endpoints.stream().anyMatch(value -> bluetooth(value.identity));
		}
		if (sco) {
			audio.startBluetoothSco();
			audio.setBluetoothScoOn(true);
		} else {
			audio.setBluetoothScoOn(false);
			audio.stopBluetoothSco();
		}
		// Speakerphone is on only in duplex with an endpoint whose identity is a phone device,
		// including the built-in speaker fallback from apply().
		audio.setSpeakerphoneOn(duplex && endpoint != null && phone(endpoint.identity));
	}

	public JSObject snapshot(AudioDeviceInfo actualInput, List<AudioDeviceInfo> actualOutputs) {
		var inputs = new JSArray();
		var outputs = new JSArray();
		if (actualInput != null) inputs.put(describe(actualInput, id(actualInput)));
		var seen = new HashSet<Integer>();
		for (var output : actualOutputs) if (output != null && seen.add(output.getId())) outputs.put(describe(output, id(output)));
		// revision rises by one per call, so reports can be ordered; outputs are deduplicated by
		// platform id and nulls skipped.
		return new JSObject().put("revision", ++revision).put("selection", selection).put("inputs", inputs).put("outputs", outputs);
	}

	public void release() {
		if (!ownsMode) return;
		// Clears whichever routing apply() used on this Android version, then restores the normal
		// mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice();
		else {
			audio.setBluetoothScoOn(false);
			audio.stopBluetoothSco();
			audio.setSpeakerphoneOn(false);
		}
		audio.setMode(AudioManager.MODE_NORMAL);
		ownsMode = false;
		communicationTarget = null;
	}

	/**
	 * One route pairing an input and output, either of which may be null; identity is the output
	 * when present, so ids and names follow the output side.
	 */
	private static final class Endpoint {
		final AudioDeviceInfo input;
		final AudioDeviceInfo output;
		final AudioDeviceInfo identity;

		Endpoint(AudioDeviceInfo input, AudioDeviceInfo output) {
			this.input = input;
			this.output = output;
			identity = output != null ? output : input;
		}

		String id() {
			return MobileAudioRoutes.id(identity);
		}
	}
}
