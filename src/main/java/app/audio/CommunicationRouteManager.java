/*
 * Chooses which input device the AudioManager uses for voice communication and reports the
 * choices, with one path for SDK 31 and later and a flag-based path below it. listInputDevices
 * builds the candidate list that findInputDevice, getRouteState and isRouteActive all resolve
 * against, and each route is addressed by the string "android-input:<type>:<id>".
 * setCommunicationRoute applies a route for a non-null id and resets it for null, and routeSet
 * ties the two together. Each lookup queries the AudioManager afresh, so an id that resolved once
 * can fail later.
 */
package app.audio;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public final class CommunicationRouteManager {
    public final AudioManager audioManager;
    /**
     * Written only on the null-id path of setCommunicationRoute, where it is also part of its own
     * condition: once true, it stays true on every later null call.
     */
    public boolean bluetoothSco;
    /**
     * Set before the route is applied, so it is already true if setCommunicationDevice rejects the
     * device, and the next null call still resets the mode to 0.
     */
    public boolean routeSet;

    public CommunicationRouteManager(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public final synchronized void setCommunicationRoute(int mode, String deviceId) {
        boolean enabled = true;
        if (deviceId == null) {
            if (!this.bluetoothSco && !this.audioManager.isBluetoothScoOn()) {
                // enabled stays true if SCO is on by flag or platform, or if mode is 1 or 2; for
                // example, mode 0 with SCO off gives false.
                if (mode != 1) {
                    if (mode != 2) {
                        enabled = false;
                    }
                }
            }
            this.bluetoothSco = enabled;
            if (this.routeSet) {
                if (Build.VERSION.SDK_INT >= 31) {
                    this.audioManager.clearCommunicationDevice();
                } else {
                    this.audioManager.stopBluetoothSco();
                    this.audioManager.setBluetoothScoOn(false);
                    this.audioManager.setSpeakerphoneOn(false);
                }
                this.audioManager.setMode(0);
                this.routeSet = false;
            }
            return;
        }
        // Throws IllegalArgumentException before any AudioManager change if the id no longer
        // resolves.
        AudioDeviceInfo audioDeviceInfo = findInputDevice(deviceId);
        this.routeSet = true;
        this.audioManager.setMode(3);
        if (Build.VERSION.SDK_INT >= 31) {
            if (!this.audioManager.setCommunicationDevice(audioDeviceInfo)) {
                throw new IllegalStateException("Communication route rejected");
            }
        } else if (audioDeviceInfo.getType() == 7) {
            this.audioManager.setSpeakerphoneOn(false);
            this.audioManager.startBluetoothSco();
            this.audioManager.setBluetoothScoOn(true);
        } else {
            this.audioManager.stopBluetoothSco();
            this.audioManager.setBluetoothScoOn(false);
            AudioManager audioManager = this.audioManager;
            // enabled is still true here, so only type 2 turns the speakerphone on; type 3, for
            // example, gives false.
            if (audioDeviceInfo.getType() != 2) {
                enabled = false;
            }
            audioManager.setSpeakerphoneOn(enabled);
        }
    }

    public final ArrayList<AudioDeviceInfo> listInputDevices() {
        List<AudioDeviceInfo> availableCommunicationDevices;
        int i = Build.VERSION.SDK_INT;
        AudioManager audioManager = this.audioManager;
        if (i >= 31) {
            availableCommunicationDevices = audioManager.getAvailableCommunicationDevices();
        } else {
            availableCommunicationDevices = Arrays.asList(audioManager.getDevices(2));
        }

        ArrayList<AudioDeviceInfo> result = new ArrayList<>();
        // Candidates whose type maps to -1 are skipped, and the rest need a device of the mapped
        // type in getDevices(1); for example, a type 2 candidate needs a type 15 device there.
        for (final AudioDeviceInfo device : availableCommunicationDevices) {
            int inputType = mapDeviceType(device.getType());
            if (inputType < 0) {
                continue;
            }

            boolean isInput = Arrays.stream(audioManager.getDevices(1))
                    .anyMatch(new DeviceTypeMatcher(inputType));

            long count = availableCommunicationDevices.stream()
                    .filter(new DeviceMatcher(device, 0))
                    .count();

            // Below SDK 31, setCommunicationRoute tells devices apart only by type, so a type
            // shared by two candidates is dropped entirely: two type 3 candidates give a count of
            // 2 and neither is kept.
            if (isInput && (Build.VERSION.SDK_INT >= 31 || count == 1L)) {
                result.add(device);
            }
        }

        return result;
    }

    /**
     * Rebuilds the candidate list on each call and compares against the id format that
     * getRouteState emits; for example, type 7 with id 12 gives "android-input:7:12".
     */
    public final AudioDeviceInfo findInputDevice(String deviceId) {
        ArrayList<AudioDeviceInfo> inputDevices = listInputDevices();
        for (AudioDeviceInfo device : inputDevices) {
            StringBuilder sb = new StringBuilder();
            sb.append("android-input:");
            sb.append(device.getType());
            sb.append(':');
            sb.append(device.getId());
            if (sb.toString().equals(deviceId)) {
                return device;
            }
        }

        throw new IllegalArgumentException("Input route is no longer available");
    }

    public final synchronized com.getcapacitor.JSObject getRouteState() {
        JSONArray routesArray = new com.getcapacitor.JSArray();
        List<AudioDeviceInfo> inputDevices = listInputDevices();

        boolean supported = true;
        AudioDeviceInfo[] connectedInputs = this.audioManager.getDevices(1);
        // Every connected input, apart from internal sources, needs a selectable route.
        for (final AudioDeviceInfo connected : connectedInputs) {
            int inputType = connected.getType();
            // Types 15, 18, 25, 16 and 28 are exempt; any other input type with no candidate
            // mapping to it makes the state unsupported, for example a type 11 input with no type
            // 11 candidate.
            if (inputType != 15 && inputType != 18 && inputType != 25 && inputType != 16 && inputType != 28) {
                boolean missingRoute = inputDevices.stream().noneMatch(new DeviceTypePredicate(this, inputType));
                if (missingRoute) {
                    supported = false;
                }
            }
        }

        for (final AudioDeviceInfo device : inputDevices) {
            String id = "android-input:" + device.getType() + ":" + device.getId();
            // Only types 2 and 7 get their own kind; listed types 3, 11 and 22 all report as
            // wired.
            String kind = device.getType() == 2 ? "phone" : (device.getType() == 7 ? "bluetooth" : "wired");
            com.getcapacitor.JSObject routeObj = new com.getcapacitor.JSObject();
            routeObj.put("id", id);
            routeObj.put("kind", kind);
            routesArray.put(routeObj);
        }

        com.getcapacitor.JSObject result = new com.getcapacitor.JSObject();
        // Also requires at least one route, so an empty list reports false even when no input was
        // missing.
        result.put("supported", supported && routesArray.length() > 0);
        result.put("routes", routesArray);
        return result;
    }

    public final synchronized boolean isRouteActive(String deviceId) {
        AudioDeviceInfo device = findInputDevice(deviceId);
        // On SDK 31 and later, the current communication device must have the same id; below that,
        // only type 7 is checked, against the SCO state, and other types pass.
        if (Build.VERSION.SDK_INT >= 31) {
            AudioDeviceInfo communicationDevice = this.audioManager.getCommunicationDevice();
            if (communicationDevice == null || communicationDevice.getId() != device.getId()) {
                return false;
            }
        } else if (device.getType() == 7 && !this.audioManager.isBluetoothScoOn()) {
            return false;
        }
        // Recordings report input devices, so the selected type is mapped first; for example, a
        // type 2 route expects recordings on type 15.
        int inputType = mapDeviceType(device.getType());
        List<AudioRecordingConfiguration> configurations = this.audioManager.getActiveRecordingConfigurations();
        // An empty list returns false, so the all-match loop below never succeeds vacuously.
        if (configurations.isEmpty()) {
            return false;
        }
        // Every active recording must capture from the selected input without being silenced.
        for (AudioRecordingConfiguration configuration : configurations) {
            AudioDeviceInfo recordingDevice = configuration.getAudioDevice();
            if (recordingDevice == null || recordingDevice.getType() != inputType) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= 29 && configuration.isClientSilenced()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a communication device type to the matching input device type, or -1 if it has none.
     */
    public static int mapDeviceType(int type) {
        if (type == 2) {
            return 15;
        }
        if (type == 3 || type == 7 || type == 11 || type == 22) {
            return type;
        }
        return -1;
    }
}
