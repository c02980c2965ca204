/*
 * Chooses which audio route the app captures from and reports whether that route is in effect.
 * devices() builds the candidate list of output devices that have a matching input, list() turns
 * it into ids and kinds, apply() switches communication mode and the route (the
 * communication-device API from SDK 31, speakerphone and SCO calls before it), and ready() checks
 * the route and the active recordings. The owned flag records whether apply() put the audio
 * manager into communication mode, and only then does a release undo it. The releasingSco flag
 * latches a pending SCO teardown that released() clears once the SCO state settles, and every
 * non-private method synchronizes on the instance.
 */
package com.velnenor.ai;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class AndroidInputRoutes {
    private final AudioManager audio;
    /**
     * Set when apply() with an id switches the mode; while false, apply(null) only updates the SCO
     * latch and leaves the manager alone.
     */
    private boolean owned;
    /**
     * Set on release when SCO was on, connected or connecting; it stays set until released() sees
     * SCO down.
     */
    private boolean releasingSco;

    AndroidInputRoutes(AudioManager audio) {
        this.audio = audio;
    }

    /**
     * From SDK 31 the source is the system's communication device list, before that every output
     * device. A device is kept only if inputType maps it and an input device of that type exists.
     * Before SDK 31 a type that appears more than once among outputs is dropped altogether: with
     * two USB headsets, family is 2 and neither is listed, since the pre-31 branch of apply()
     * selects by type and cannot name one of them.
     */
    private List<AudioDeviceInfo> devices() {
        final List<AudioDeviceInfo> source = Build.VERSION.SDK_INT >= 31
                ? audio.getAvailableCommunicationDevices()
                : Arrays.asList(audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS));
        final List<AudioDeviceInfo> routes = new ArrayList<>();
        for (final AudioDeviceInfo device : source) {
            final int input = inputType(device.getType());
            if (input < 0) continue;
            final boolean hasInput = Arrays.stream(audio.getDevices(AudioManager.GET_DEVICES_INPUTS))
                    .anyMatch(candidate -> candidate.getType() == input);
            final long family = source.stream()
                    .filter(candidate -> candidate.getType() == device.getType())
                    .count();
            if (hasInput && (Build.VERSION.SDK_INT >= 31 || family == 1)) routes.add(device);
        }
        return routes;
    }

    /**
     * A device of type 7 and id 12 gives "android-input:7:12"; find() recomputes this over a fresh
     * devices() list, so an id whose device has gone throws.
     */
    private String id(final AudioDeviceInfo device) {
        return "android-input:" + device.getType() + ":" + device.getId();
    }

    private AudioDeviceInfo find(final String id) {
        for (final AudioDeviceInfo device : devices()) {
            if (id(device).equals(id)) return device;
        }
        throw new IllegalArgumentException("Input route is no longer available");
    }

    /**
     * supported is false when no route is listed, or when some input device outside the excluded
     * kinds has no listed output mapping to its type.
     */
    synchronized JSObject list() {
        final JSArray routes = new JSArray();
        final List<AudioDeviceInfo> source = devices();
        boolean known = true;
        for (final AudioDeviceInfo input : audio.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            final int type = input.getType();
            // Built-in, telephony, submix, tuner and echo reference inputs need no route
            if (type == AudioDeviceInfo.TYPE_BUILTIN_MIC || type == AudioDeviceInfo.TYPE_TELEPHONY
                    || type == AudioDeviceInfo.TYPE_REMOTE_SUBMIX || type == AudioDeviceInfo.TYPE_FM_TUNER
                    || type == AudioDeviceInfo.TYPE_ECHO_REFERENCE || source.stream()
                    .anyMatch(device -> inputType(device.getType()) == type)) continue;
            known = false;
        }
        for (final AudioDeviceInfo device : source) {
            // Speaker maps to phone, SCO to bluetooth, and every other kept type (wired headset,
            // USB) to wired.
            final String kind = device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ? "phone"
                    : device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ? "bluetooth" : "wired";
            routes.put(new JSObject().put("id", id(device)).put("kind", kind));
        }
        return new JSObject().put("supported", known && routes.length() > 0).put("routes", routes);
    }

    /**
     * Normal mode is what apply(null) restores when it owned the route.
     */
    synchronized boolean captureStopped() {
        return audio.getMode() == AudioManager.MODE_NORMAL;
    }

    synchronized void apply(final String id) {
        apply(id, -1);
    }

    /**
     * scoState is an SCO audio state value; the one-argument overload passes -1, which matches no
     * state, so only isBluetoothScoOn decides the latch.
     */
    synchronized void apply(final String id, final int scoState) {
        if (id == null) {
            // Latches even when not owned, so released() also waits out an SCO link this object
            // did not start.
            releasingSco = releasingSco || audio.isBluetoothScoOn()
                    || scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED
                    || scoState == AudioManager.SCO_AUDIO_STATE_CONNECTING;
            if (!owned) return;
            if (Build.VERSION.SDK_INT >= 31) audio.clearCommunicationDevice();
            else {
                audio.stopBluetoothSco();
                audio.setBluetoothScoOn(false);
                audio.setSpeakerphoneOn(false);
            }
            audio.setMode(AudioManager.MODE_NORMAL);
            owned = false;
            return;
        }
        // find() runs before owned or the mode change, so a stale id throws with state untouched.
        final AudioDeviceInfo device = find(id);
        owned = true;
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (Build.VERSION.SDK_INT >= 31) {
            // On rejection the mode stays IN_COMMUNICATION and owned stays true, so a later
            // apply(null) still restores normal mode.
            if (!audio.setCommunicationDevice(device)) {
                throw new IllegalStateException("Communication route rejected");
            }
        } else if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
            audio.setSpeakerphoneOn(false);
            audio.startBluetoothSco();
            audio.setBluetoothScoOn(true);
        } else {
            audio.stopBluetoothSco();
            audio.setBluetoothScoOn(false);
            audio.setSpeakerphoneOn(device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        }
    }

    /**
     * Returns true when no SCO release is pending. Otherwise it returns false while SCO is still
     * on (unless the state is DISCONNECTED) or the state is CONNECTED or CONNECTING, and clears
     * the latch once none of these hold.
     */
    synchronized boolean released(final int scoState) {
        if (!releasingSco) return true;
        if ((scoState != AudioManager.SCO_AUDIO_STATE_DISCONNECTED && audio.isBluetoothScoOn())
                || scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED || scoState == AudioManager.SCO_AUDIO_STATE_CONNECTING) return false;
        releasingSco = false;
        return true;
    }

    /**
     * True only when the chosen route is active, at least one recording exists, and every active
     * recording uses the route's input type and is not silenced.
     */
    synchronized boolean ready(final String id) {
        final AudioDeviceInfo device = find(id);
        if (Build.VERSION.SDK_INT >= 31) {
            final AudioDeviceInfo active = audio.getCommunicationDevice();
            // Compared by device id, so another device of the same type does not count.
            if (active == null || active.getId() != device.getId()) return false;
        } else if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && !audio.isBluetoothScoOn()) return false;
        // For the speaker route this is the built-in mic, the type every recording must report.
        final int input = inputType(device.getType());
        final List<AudioRecordingConfiguration> recordings = audio.getActiveRecordingConfigurations();
        if (recordings.isEmpty()) return false;
        for (final AudioRecordingConfiguration recording : recordings) {
            final AudioDeviceInfo active = recording.getAudioDevice();
            if (active == null || active.getType() != input) return false;
            // Silencing can only be read from SDK 29; below that this check is skipped.
            if (Build.VERSION.SDK_INT >= 29 && recording.isClientSilenced()) return false;
        }
        return true;
    }

    // Maps an output device type to the input type it records from, or -1 if unsupported
    private int inputType(final int output) {
        if (output == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return AudioDeviceInfo.TYPE_BUILTIN_MIC;
        if (output == AudioDeviceInfo.TYPE_WIRED_HEADSET || output == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || output == AudioDeviceInfo.TYPE_USB_DEVICE || output == AudioDeviceInfo.TYPE_USB_HEADSET) return output;
        return -1;
    }
}
