package com.velnenor.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioDevicePluginTest {
    private Application app;
    private AudioManager audio;
    private ShadowAudioManager shadowAudio;
    private AudioDeviceInfo speaker;
    private AudioDeviceInfo scoIn;
    private AudioDeviceInfo scoOut;
    private AudioDeviceInfo mic;

    /** A device of the given type; the builder gives every device id 0, so the id is set here. */
    static AudioDeviceInfo device(int type, int id) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        ReflectionHelpers.setField(ReflectionHelpers.getField(ReflectionHelpers.getField(device, "mPort"), "mHandle"), "mId", id);
        return device;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AudioStartupActivity.bluetoothPermissionHandled = false;
        audio = app.getSystemService(AudioManager.class);
        shadowAudio = shadowOf(audio);
        speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2);
        scoIn = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 7);
        scoOut = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 8);
        // Input-only builder devices report type 0, so the built-in mic is a mock.
        mic = mock(AudioDeviceInfo.class);
        when(mic.getType()).thenReturn(AudioDeviceInfo.TYPE_BUILTIN_MIC);
        when(mic.getId()).thenReturn(1);
        when(mic.isSource()).thenReturn(true);
        shadowAudio.setInputDevices(List.of(mic, scoIn));
        shadowAudio.setOutputDevices(List.of(speaker, device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 7)));
        shadowAudio.setAvailableCommunicationDevices(List.of(speaker, scoOut));
    }

    private static JSONObject answer(JSONObject result) throws Exception {
        return result.getJSONObject("resolve");
    }

    private static String rejected(JSONObject result) throws Exception {
        return result.getJSONObject("reject").getString("message");
    }

    private AudioRecordingConfiguration recordingOn(AudioDeviceInfo input) {
        AudioRecordingConfiguration recording = mock(AudioRecordingConfiguration.class);
        when(recording.getAudioDevice()).thenReturn(input);
        return recording;
    }

    @Test
    public void getAudioDevicesMergesInputsAndOutputsById() throws Exception {
        WebLayer web = WebLayer.start();
        JSONArray devices = answer(web.call("AudioDevice", "getAudioDevices", new JSONObject())).getJSONArray("devices");
        assertEquals(3, devices.length());
        // The Bluetooth input and output share id 7, so they are one device, both input and output.
        JSONObject merged = devices.getJSONObject(1);
        assertEquals("7", merged.getString("id"));
        assertTrue(merged.getBoolean("isInput") && merged.getBoolean("isOutput"));
        assertTrue(answer(web.call("AudioDevice", "getCurrentInputDevice", new JSONObject())).isNull("device"));
    }

    @Test
    public void listeningReportsDeviceAndBluetoothChanges() throws Exception {
        WebLayer web = WebLayer.start();
        assertTrue(web.call("AudioDevice", "startListening", new JSONObject()).has("resolve"));
        assertTrue(web.events.isEmpty());

        AudioDeviceInfo wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 5);
        shadowAudio.addInputDevice(wired, true);
        JSONObject connected = web.events.get(0);
        assertEquals("audioDeviceChanged", connected.getString("event"));
        assertEquals("connected", connected.getJSONObject("data").getString("changeType"));
        assertEquals("5", connected.getJSONObject("data").getJSONObject("device").getString("id"));

        // A removal the callback misses is found when the plug broadcast arrives, 300 ms later.
        shadowAudio.removeInputDevice(wired, false);
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        web.idle(600);
        assertEquals("disconnected", web.events.get(1).getJSONObject("data").getString("changeType"));

        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, 12).putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, 10));
        web.idle(600);
        JSONObject bluetooth = web.events.get(2);
        assertEquals("bluetoothAudioStateChanged", bluetooth.getString("event"));
        assertEquals(12, bluetooth.getJSONObject("data").getInt("state"));
        assertEquals(10, bluetooth.getJSONObject("data").getInt("previousState"));

        assertTrue(web.call("AudioDevice", "stopListening", new JSONObject()).has("resolve"));
        shadowAudio.addInputDevice(device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 6), true);
        assertEquals(3, web.events.size());
    }

    @Test
    public void bluetoothInputNameAsksForPermissionThenReadsTheHeadset() throws Exception {
        WebLayer web = WebLayer.start();
        JSONObject denied = web.call("AudioDevice", "getBluetoothInputName", new JSONObject().put("requestPermission", true));
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(web.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(answer(denied).isNull("name"));

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        BluetoothDevice connected = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(connected).setName("Headset X");
        shadowOf(headset).addConnectedDevice(connected);
        assertTrue(answer(web.call("AudioDevice", "getBluetoothInputName", new JSONObject())).isNull("name"));
        assertEquals("Headset X", answer(web.call("AudioDevice", "getBluetoothInputName", new JSONObject())).getString("name"));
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
        assertTrue(web.call("AudioDevice", "applyInputRoute", route).has("resolve"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(8, audio.getCommunicationDevice().getId());

        assertFalse(answer(web.call("AudioDevice", "isInputRouteReady", route)).getBoolean("ready"));
        shadowAudio.setActiveRecordingConfigurations(List.of(recordingOn(scoIn)), false);
        assertTrue(answer(web.call("AudioDevice", "isInputRouteReady", route)).getBoolean("ready"));
        assertEquals("Cannot confirm input route", rejected(web.call("AudioDevice", "isInputRouteReady",
                new JSONObject().put("id", "android-input:3:99"))));

        JSONObject diagnostics = answer(web.call("AudioDevice", "getInputDiagnostics", new JSONObject()));
        assertEquals(35, diagnostics.getInt("sdk"));
        assertEquals("2.8.0", diagnostics.getString("app_version"));
        assertEquals(7, diagnostics.getInt("communication_output_type"));
        assertEquals(1, diagnostics.getInt("recording_count"));
        assertEquals(7, diagnostics.getJSONArray("recording_input_types").getInt(0));

        // Capture never stops while the route holds the communication mode.
        assertEquals("Microphone capture did not finish stopping", rejected(web.call("AudioDevice", "applyInputRoute",
                new JSONObject().put("waitForCaptureStop", true))));
        assertTrue(web.call("AudioDevice", "applyInputRoute", new JSONObject()).has("resolve"));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        assertEquals("Cannot apply input route", rejected(web.call("AudioDevice", "applyInputRoute",
                new JSONObject().put("id", "android-input:3:99"))));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        app.sendStickyBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTING));
        assertEquals("Initial Bluetooth connection did not finish", rejected(web.call("AudioDevice", "applyInputRoute", route)));

        app.sendStickyBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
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
        assertEquals(2, audio.getCommunicationDevice().getId());

        JSONObject reset = answer(web.call("AudioDevice", "setOutputDevice", new JSONObject().put("deviceId", "default")));
        assertTrue(reset.has("device") && reset.isNull("device"));

        assertEquals("Output device not found: 99", rejected(web.call("AudioDevice", "setOutputDevice",
                new JSONObject().put("deviceId", "99"))));
        shadowAudio.lockCommunicationDevice(true);
        assertEquals("Failed to set output device: setCommunicationDevice returned false", rejected(web.call("AudioDevice",
                "setOutputDevice", new JSONObject().put("deviceId", "2"))));
    }
}
