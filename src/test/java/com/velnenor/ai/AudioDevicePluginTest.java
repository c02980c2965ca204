/*
 * Robolectric tests for the AudioDevice plugin. Each test calls plugin methods through
 * WebLayer.call and checks the resolve or reject object returned, plus the events WebLayer
 * collects. ShadowAudioManager and AudioHardware set up the device lists and broadcasts the plugin
 * sees. Tests then call web.idle with a millisecond count so delayed handling runs before they
 * check results. Together they cover device listing, listening for changes, the Bluetooth name
 * permission flow, input route apply, readiness and release, and output device selection.
 */
package com.velnenor.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class AudioDevicePluginTest {
    private Application app;
    private AudioManager audio;
    private ShadowAudioManager shadowAudio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // bluetoothPermissionHandled is static and outlives a single test, so each test starts
        // with it false; the permission test below expects the plugin to ask for
        // BLUETOOTH_CONNECT.
        AudioStartupActivity.bluetoothPermissionHandled = false;
        audio = app.getSystemService(AudioManager.class);
        shadowAudio = shadowOf(audio);
    }

    /**
     * Unwraps a resolved call; getJSONObject throws JSONException when the call was rejected
     * instead, which fails the test.
     */
    private static JSONObject answer(JSONObject result) throws Exception {
        return result.getJSONObject("resolve");
    }

    /**
     * Returns the rejection message, and likewise throws if the call resolved.
     */
    private static String rejected(JSONObject result) throws Exception {
        return result.getJSONObject("reject").getString("message");
    }

    /**
     * Only getAudioDevice is stubbed; other getters on the mock return Mockito defaults such as
     * null or 0.
     */
    private AudioRecordingConfiguration recordingOn(AudioDeviceInfo input) {
        AudioRecordingConfiguration recording = mock(AudioRecordingConfiguration.class);
        when(recording.getAudioDevice()).thenReturn(input);
        return recording;
    }

    @Test
    public void getAudioDevicesMergesInputsAndOutputsById() throws Exception {
        WebLayer web = WebLayer.start();
        JSONArray devices = answer(web.call("AudioDevice", "getAudioDevices", new JSONObject())).getJSONArray("devices");
        assertEquals(5, devices.length());
        // A device listed in both directions under one id is reported once, as both.
        shadowAudio.addOutputDevice(AudioHardware.device(AudioDeviceInfo.TYPE_USB_HEADSET, 9), false);
        shadowAudio.addInputDevice(AudioHardware.device(AudioDeviceInfo.TYPE_USB_HEADSET, 9), false);
        devices = answer(web.call("AudioDevice", "getAudioDevices", new JSONObject())).getJSONArray("devices");
        assertEquals(6, devices.length());
        // Index 2 depends on the order the plugin lists devices in, so changing that order breaks
        // this lookup.
        JSONObject usb = devices.getJSONObject(2);
        assertEquals("9", usb.getString("id"));
        assertTrue(usb.getBoolean("isInput") && usb.getBoolean("isOutput"));
        // No active recording configuration has been set yet, so there is no current input device.
        assertTrue(answer(web.call("AudioDevice", "getCurrentInputDevice", new JSONObject())).isNull("device"));
    }

    /**
     * Flattens the collected events into one string. Device changes become changeType plus device
     * id; other events become the event name plus its integer state, for example "connected 5;" or
     * "bluetoothAudioStateChanged 12;".
     */
    private static String changes(WebLayer web) throws Exception {
        StringBuilder changes = new StringBuilder();
        for (JSONObject event : web.events) {
            JSONObject data = event.getJSONObject("data");
            changes.append(data.has("changeType") ? data.getString("changeType") + " " + data.getJSONObject("device").getString("id")
                    : event.getString("event") + " " + data.getInt("state")).append(';');
        }
        return changes.toString();
    }

    @Test
    public void listeningReportsDeviceAndBluetoothChanges() throws Exception {
        WebLayer web = WebLayer.start();
        assertTrue(web.call("AudioDevice", "startListening", new JSONObject()).has("resolve"));
        // startListening emits nothing itself; events come only from later changes.
        assertTrue(web.events.isEmpty());

        AudioHardware.plug("wired", true);
        web.idle(600);
        // One wired plug yields connected events for ids 5 and 6; id 5 is the input removed below.
        assertEquals("connected 5;connected 6;", changes(web));
        JSONObject wired = web.events.get(0).getJSONObject("data").getJSONObject("device");
        assertEquals("wired_headset", wired.getString("type"));

        // A removal the callback misses is found when the plug broadcast arrives, 300 ms later.
        shadowAudio.removeInputDevice(AudioHardware.listed(AudioManager.GET_DEVICES_INPUTS, AudioHardware.WIRED_IN), false);
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        web.idle(200);
        // At 200 ms after the broadcast there are still only the two plug events; the further 400
        // ms passes the 300 ms point at which the removal is reported.
        assertEquals(2, web.events.size());
        web.idle(400);
        assertEquals("connected 5;connected 6;disconnected 5;", changes(web));

        // Clearing the events makes the next expected string cover only the Bluetooth steps.
        web.events.clear();
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, 12).putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, 10));
        AudioHardware.plug("bluetooth", false);
        web.idle(600);
        // The device events for 7 and 8 come before the audio state event, even though that
        // broadcast was sent before the unplug.
        assertEquals("disconnected 7;disconnected 8;bluetoothAudioStateChanged 12;", changes(web));
        assertEquals(10, web.events.get(2).getJSONObject("data").getInt("previousState"));

        assertTrue(web.call("AudioDevice", "stopListening", new JSONObject()).has("resolve"));
        AudioHardware.plug("bluetooth", true);
        web.idle(600);
        // After stopListening, replugging Bluetooth adds nothing, so the count stays at the three
        // earlier events.
        assertEquals(3, web.events.size());
    }

    @Test
    public void bluetoothInputNameAsksForPermissionThenReadsTheHeadset() throws Exception {
        WebLayer web = WebLayer.start();
        JSONObject denied = web.call("AudioDevice", "getBluetoothInputName", new JSONObject().put("requestPermission", true));
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(web.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Without the permission, the call requests BLUETOOTH_CONNECT and still resolves, with a
        // null name rather than a rejection.
        assertTrue(answer(denied).isNull("name"));

        web.granted.add(Manifest.permission.BLUETOOTH_CONNECT);
        // The first answer only connects to the headset profile.
        assertTrue(answer(web.call("AudioDevice", "getBluetoothInputName", new JSONObject().put("requestPermission", true)))
                .isNull("name"));
        // With the profile connected by the previous call, a call without requestPermission
        // returns the headset's name.
        assertEquals(AudioHardware.HEADSET_NAME,
                answer(web.call("AudioDevice", "getBluetoothInputName", new JSONObject())).getString("name"));
        AudioHardware.plug("bluetooth", false);
        // Once Bluetooth is unplugged, the name is null again.
        assertTrue(answer(web.call("AudioDevice", "getBluetoothInputName", new JSONObject())).isNull("name"));
    }

    @Test
    public void inputRoutesApplyWaitAndRelease() throws Exception {
        WebLayer web = WebLayer.start();
        JSONObject routes = answer(web.call("AudioDevice", "getInputRoutes", new JSONObject()));
        assertTrue(routes.getBoolean("supported"));
        assertEquals("android-input:2:2", routes.getJSONArray("routes").getJSONObject(0).getString("id"));
        assertEquals("phone", routes.getJSONArray("routes").getJSONObject(0).getString("kind"));
        assertEquals("android-input:7:8", routes.getJSONArray("routes").getJSONObject(1).getString("id"));
        assertEquals("bluetooth", routes.getJSONArray("routes").getJSONObject(1).getString("kind"));

        JSONObject route = new JSONObject().put("id", "android-input:7:8");
        // The route id's last number matches the communication device id set on apply: 8 for
        // "android-input:7:8".
        assertTrue(web.call("AudioDevice", "applyInputRoute", route).has("resolve"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(8, audio.getCommunicationDevice().getId());

        // A route counts as ready only when an active recording uses its input: false before the
        // mocked configuration, true after it.
        assertFalse(answer(web.call("AudioDevice", "isInputRouteReady", route)).getBoolean("ready"));
        shadowAudio.setActiveRecordingConfigurations(
                List.of(recordingOn(AudioHardware.listed(AudioManager.GET_DEVICES_INPUTS, AudioHardware.SCO_IN))), false);
        assertTrue(answer(web.call("AudioDevice", "isInputRouteReady", route)).getBoolean("ready"));
        // An unknown route id is rejected rather than reported as not ready.
        assertEquals("Cannot confirm input route", rejected(web.call("AudioDevice", "isInputRouteReady",
                new JSONObject().put("id", "android-input:3:99"))));

        JSONObject diagnostics = answer(web.call("AudioDevice", "getInputDiagnostics", new JSONObject()));
        assertEquals(35, diagnostics.getInt("sdk"));
        assertEquals("2.8.0", diagnostics.getString("app_version"));
        assertEquals(7, diagnostics.getInt("communication_output_type"));
        // Diagnostics reflect the state set up above: one recording, whose input type equals the
        // communication output type, 7.
        assertEquals(1, diagnostics.getInt("recording_count"));
        assertEquals(7, diagnostics.getJSONArray("recording_input_types").getInt(0));

        // Capture never stops while the route holds the communication mode.
        assertEquals("Microphone capture did not finish stopping", rejected(web.call("AudioDevice", "applyInputRoute",
                new JSONObject().put("waitForCaptureStop", true))));
        // A request with no id releases the route and returns the mode to MODE_NORMAL.
        assertTrue(web.call("AudioDevice", "applyInputRoute", new JSONObject()).has("resolve"));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        assertEquals("Cannot apply input route", rejected(web.call("AudioDevice", "applyInputRoute",
                new JSONObject().put("id", "android-input:3:99"))));
        // A rejected apply for an unknown id leaves the mode at MODE_NORMAL.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        app.sendStickyBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTING));
        // Sticky broadcasts stay readable after they are sent; while SCO reports CONNECTING,
        // applying the Bluetooth route is rejected.
        assertEquals("Initial Bluetooth connection did not finish", rejected(web.call("AudioDevice", "applyInputRoute", route)));

        app.sendStickyBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        // With SCO CONNECTED, release is rejected; once SCO reports DISCONNECTED, the same release
        // resolves.
        assertEquals("Bluetooth input route did not finish releasing", rejected(web.call("AudioDevice", "applyInputRoute",
                new JSONObject())));
        app.sendStickyBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        assertTrue(web.call("AudioDevice", "applyInputRoute", new JSONObject()).has("resolve"));
    }

    @Test
    public void setOutputDeviceRoutesAndResets() throws Exception {
        WebLayer web = WebLayer.start();
        JSONObject routed = answer(web.call("AudioDevice", "setOutputDevice", new JSONObject().put("deviceId", "2")));
        assertEquals("2", routed.getJSONObject("device").getString("id"));
        assertEquals("builtin_speaker", routed.getJSONObject("device").getString("type"));
        // Selecting device 2 makes it the communication device, and the response echoes it back.
        assertEquals(2, audio.getCommunicationDevice().getId());

        JSONObject reset = answer(web.call("AudioDevice", "setOutputDevice", new JSONObject().put("deviceId", "default")));
        // "default" clears the selection, and the response holds a device key whose value is null
        // rather than omitting the key.
        assertTrue(reset.has("device") && reset.isNull("device"));

        assertEquals("Output device not found: 99", rejected(web.call("AudioDevice", "setOutputDevice",
                new JSONObject().put("deviceId", "99"))));
        // Locking the shadow's communication device makes setCommunicationDevice return false, and
        // the rejection message says so.
        shadowAudio.lockCommunicationDevice(true);
        assertEquals("Failed to set output device: setCommunicationDevice returned false", rejected(web.call("AudioDevice",
                "setOutputDevice", new JSONObject().put("deviceId", "2"))));
    }
}
