/*
 * Robolectric tests that drive the MobileAudio plugin through the WebLayer harness: `call` sends a
 * request and returns its resolve or reject, `send` and `await` split that in two, and
 * `awaitEvent`, `events` and `binary` collect what the plugin pushes to the page. The tests cover
 * capabilities, session options and the foreground service, audio inspection, JSON and binary
 * capture with acknowledgement back-pressure, clone recording, device selection, the playback
 * lifecycle, focus loss, output changes and the playback queue limit. Every test starts its own
 * WebLayer, either directly or through `playing()`. Tests that change static hardware state, such
 * as the microphone flag or the routed output device, restore it in `finally` blocks.
 */
package com.velnenor.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.MediaFormat;
import android.util.Base64;
import app.media.RecordingJson;
import com.velnenor.ai.audio.MobileAudioService;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MobileAudioPluginTest {

    /** A 16 kHz mono WAV of the given length holding a square tone. */
    static byte[] wav(double seconds) {
        // The cast truncates the sample count, so 1.5 s gives 24000 samples, which is 48000 bytes
        // of 16-bit PCM.
        int samples = (int) (seconds * 16000);
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            // The square wave has a period of 80 samples, which is 200 Hz at 16 kHz. Its amplitude
            // of 16384 is half of the 16-bit full scale, which is why `inspectAudio` is expected
            // to report peaks of 0.5.
            pcm.putShort((short) (i % 80 < 40 ? 16384 : -16384));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is given the PCM byte count (`samples * 2`), and the PCM bytes follow it
        // directly.
        out.writeBytes(RecordingJson.wavHeader(samples * 2L));
        out.writeBytes(pcm.array());
        return out.toByteArray();
    }

    static String base64(byte[] bytes) {
        // NO_WRAP keeps the encoding on one line with no newlines, so it fits in a single JSON
        // string field.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static JSONObject answer(JSONObject result) throws Exception {
        // A rejected result has no "resolve" key, so `getJSONObject` throws and the test fails at
        // this point.
        return result.getJSONObject("resolve");
    }

    private static String code(JSONObject result) throws Exception {
        // The failure message is the whole result, so an unexpected resolve is shown in the test
        // output.
        assertTrue(result.toString(), result.has("reject"));
        return result.getJSONObject("reject").getString("code");
    }

    private static JSONObject system() throws Exception {
        return new JSONObject().put("kind", "system");
    }

    @Test
    public void capabilitiesDevicesDiagnosticsAndRelease() throws Exception {
        WebLayer web = WebLayer.start();
        JSONObject capabilities = answer(web.call("MobileAudio", "getCapabilities", new JSONObject().put("diagnostics", true)));
        assertTrue(capabilities.getBoolean("audioDiagnostics"));
        assertEquals(1, capabilities.getInt("protocolVersion"));
        assertTrue(capabilities.getBoolean("playbackProgressControl"));

        JSONObject devices = answer(web.call("MobileAudio", "getDevices", new JSONObject()));
        assertTrue(devices.has("devices"));
        assertEquals("system", devices.getJSONObject("route").getJSONObject("selection").getString("kind"));
        assertEquals("2.8.0", answer(web.call("MobileAudio", "getDiagnostics", new JSONObject())).getString("app_version"));
        JSONObject diagnostic = web.awaitEvent("diagnostic", "method", "getDiagnostics").getJSONObject("data");
        // This test grants no permissions, so both flags are expected to be false.
        assertFalse(diagnostic.getBoolean("failed") || diagnostic.getBoolean("microphoneGranted"));
        assertTrue(web.call("MobileAudio", "resumeAfterBroadcastPicker", new JSONObject()).has("resolve"));

        assertTrue(web.call("MobileAudio", "release", new JSONObject()).has("resolve"));
        // The next call builds a fresh engine, which announces its route again.
        answer(web.call("MobileAudio", "getDevices", new JSONObject()));
        // Counts "route" events across the whole list, since it is never cleared: one from the
        // first engine and one from the rebuilt engine.
        long routes = web.events.stream().filter(event -> "route".equals(event.optString("event"))).count();
        assertEquals(2, routes);
    }

    @Test
    public void sessionOptionsAskForNotificationsAndRunTheForegroundService() throws Exception {
        WebLayer web = WebLayer.start();
        // "radio" is not an accepted mode, so the options are rejected before anything else
        // happens.
        assertEquals("native_audio_arguments_invalid", code(web.call("MobileAudio", "setSessionOptions",
                new JSONObject().put("mode", "radio"))));

        web.granted.add(Manifest.permission.POST_NOTIFICATIONS);
        JSONObject duplex = web.call("MobileAudio", "setSessionOptions",
                new JSONObject().put("mode", "duplex").put("backgroundAllowed", true));
        assertTrue(duplex.toString(), duplex.has("resolve"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(web.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(MobileAudioService.diagnosticActive);
        Service service = web.services.get(MobileAudioService.class.getName()).get();
        // Duplex mode needs both capture and playback, so the service type is the OR of the
        // microphone and media-playback flags.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
                service.getForegroundServiceType());

        assertTrue(web.call("MobileAudio", "setSessionOptions",
                new JSONObject().put("mode", "playback").put("backgroundAllowed", false)).has("resolve"));
        // Dropping background use ends the diagnostic flag that the duplex call set.
        assertFalse(MobileAudioService.diagnosticActive);

        // Background use cannot be newly allowed once the app is in the background.
        web.lifecycle("pause");
        JSONObject denied = web.call("MobileAudio", "setSessionOptions",
                new JSONObject().put("mode", "playback").put("backgroundAllowed", true));
        assertEquals("native_audio_background_start_denied", code(denied));
        // The rejection carries a `backgroundDenial` entry in its data as well as the error code.
        assertTrue(denied.getJSONObject("reject").getJSONObject("data").has("backgroundDenial"));
    }

    @Test
    public void inspectAudioReadsWavAndDecodesOtherFormats() throws Exception {
        WebLayer web = WebLayer.start();
        JSONObject inspected = answer(web.call("MobileAudio", "inspectAudio",
                new JSONObject().put("audioDataBase64", base64(wav(1.5)))));
        assertEquals(1.5, inspected.getDouble("durationSeconds"), 1e-9);
        // The duration is 1.5 s; the 128 peaks come from the WAV itself, and the square wave makes
        // each peak 0.5.
        assertEquals(128, inspected.getJSONArray("peaks").length());
        assertEquals(0.5, inspected.getJSONArray("peaks").getDouble(5), 1e-3);

        // 32000 bytes is 16000 16-bit mono samples, which is 1.0 s at 16 kHz and matches the
        // duration checked below.
        byte[] pcm = new byte[32000];
        // Makes one byte non-zero so the decoded audio is not all silence.
        pcm[101] = 0x40;
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16000, 1);
        // Bytes that are not a WAV go through the media extractor, and this shadow track answers
        // for its "MediaDataSource" input. That is why the four bytes below decode to this
        // one-second track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("MediaDataSource"), aac, pcm);
        JSONObject decoded = answer(web.call("MobileAudio", "inspectAudio",
                new JSONObject().put("audioDataBase64", base64(new byte[] {1, 2, 3, 4}))));
        assertEquals(1.0, decoded.getDouble("durationSeconds"), 1e-9);

        // Without `audioDataBase64` the call is rejected as invalid arguments.
        assertEquals("native_audio_arguments_invalid", code(web.call("MobileAudio", "inspectAudio", new JSONObject())));
    }

    @Test
    public void captureSendsFramesUntilUnacknowledgedOnesPileUp() throws Exception {
        WebLayer web = WebLayer.start();
        web.granted.add(Manifest.permission.RECORD_AUDIO);
        JSONObject started = web.call("MobileAudio", "startCapture",
                new JSONObject().put("captureId", "c1").put("selection", system()));
        assertTrue(started.toString(), answer(started).has("revision"));
        // Frames 0 to 3 arrive with no acknowledgement sent, and each carries 4096 PCM bytes at 16
        // kHz.
        for (int sequence = 0; sequence < 4; sequence++) {
            JSONObject frame = web.awaitEvent("capture", "sequence", (long) sequence).getJSONObject("data");
            assertEquals(16000, frame.getInt("sampleRate"));
            assertEquals(4096, Base64.decode(frame.getString("pcmBase64"), Base64.NO_WRAP).length);
        }
        assertTrue(web.call("MobileAudio", "acknowledgeCapture",
                new JSONObject().put("captureId", "c1").put("sequence", 0)).has("resolve"));
        // Frame 4 only appears after frame 0 is acknowledged, so four unacknowledged frames is the
        // limit.
        web.awaitEvent("capture", "sequence", 4L);
        assertTrue(web.call("MobileAudio", "stopCapture", new JSONObject().put("captureId", "c1")).has("resolve"));
    }

    @Test
    public void binaryCaptureSendsFramePairsThePageAcknowledges() throws Exception {
        WebLayer web = WebLayer.start();
        web.granted.add(Manifest.permission.RECORD_AUDIO);
        assertTrue(answer(web.call("MobileAudio", "getCapabilities", new JSONObject())).getBoolean("binaryPcm"));
        JSONObject start = new JSONObject().put("captureId", "b1").put("selection", system()).put("binaryPcm", true);
        assertEquals("native_audio_arguments_invalid", code(web.call("MobileAudio", "startCapture",
                new JSONObject(start.toString()).put("sampleRate", 48000))));
        assertTrue(web.call("MobileAudio", "startCapture", start).has("resolve"));
        // Six frames get through only because the page acknowledges them; at most four may wait.
        for (long deadline = System.currentTimeMillis() + 10_000; web.binary.size() < 3 && System.currentTimeMillis() < deadline;) {
            web.waitFor(50);
        }
        // Each message holds two 4096-byte frames, so the third one covers sequences 4 and 5 and
        // reports 5.
        JSONObject third = web.binary.get(2).getJSONObject("binary");
        assertEquals("b1", third.getString("captureId"));
        assertEquals(5, third.getLong("sequence"));
        assertEquals(2 * 4096, third.getInt("bytes"));
        // In binary mode no JSON "capture" events are sent.
        assertFalse(web.events.stream().anyMatch(event -> "capture".equals(event.optString("event"))));
        assertTrue(web.call("MobileAudio", "stopCapture", new JSONObject().put("captureId", "b1")).has("resolve"));
    }

    @Test
    public void cloneRecordsAndReturnsItsWav() throws Exception {
        WebLayer web = WebLayer.start();
        web.granted.add(Manifest.permission.RECORD_AUDIO);
        assertTrue(web.call("MobileAudio", "startClone",
                new JSONObject().put("cloneId", "v1").put("selection", system())).has("resolve"));
        web.awaitEvent("clone", "state", "recording");
        JSONObject clone = answer(web.call("MobileAudio", "stopClone", new JSONObject().put("cloneId", "v1")));
        assertTrue(clone.getDouble("durationSeconds") > 0);
        byte[] wav = Base64.decode(clone.getString("wavBase64"), Base64.DEFAULT);
        assertEquals("RIFF", new String(wav, 0, 4));
        // Offset 24 of a standard WAV header holds the sample rate. Clone recordings are written
        // at 24000 Hz, not at the 16 kHz used for capture.
        assertEquals(24000, ByteBuffer.wrap(wav, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }

    @Test
    public void captureNeedsTheMicrophoneARoutedInputAndAcknowledgements() throws Exception {
        WebLayer web = WebLayer.start();
        JSONObject start = new JSONObject().put("captureId", "c1").put("selection", system());
        // RECORD_AUDIO has not been granted yet, so the first start fails on permission.
        assertEquals("permission_denied", code(web.call("MobileAudio", "startCapture", start)));

        web.granted.add(Manifest.permission.RECORD_AUDIO);
        // The flag is static and shared by all tests, so the `finally` block puts it back.
        AudioHardware.Microphone.connected = false;
        try {
            assertEquals("native_audio_route_not_ready", code(web.call("MobileAudio", "startCapture", start)));
        } finally {
            AudioHardware.Microphone.connected = true;
        }

        // Frames nobody acknowledges pile up; after two seconds the capture fails.
        assertTrue(web.call("MobileAudio", "startCapture", start).has("resolve"));
        JSONObject failed = web.awaitEvent("state", "state", "failed").getJSONObject("data");
        // With no acknowledgements, the capture fails with an error that asks for a resume.
        assertEquals("interruption_requires_resume", failed.getString("errorCode"));
    }

    @Test
    public void backgroundSessionTimesOutWhenTheServiceNeverStarts() throws Exception {
        WebLayer web = WebLayer.start();
        // The harness never starts the requested service, so waiting for the foreground service
        // runs out.
        web.systemStartsServices = false;
        web.granted.add(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("native_audio_service_timeout", code(web.call("MobileAudio", "setSessionOptions",
                new JSONObject().put("mode", "playback").put("backgroundAllowed", true))));
    }

    @Test
    public void selectDeviceChecksTheSelection() throws Exception {
        WebLayer web = WebLayer.start();
        assertEquals("native_audio_selection_invalid", code(web.call("MobileAudio", "selectDevice",
                new JSONObject().put("selection", new JSONObject().put("kind", "radio")))));
        assertEquals("native_audio_arguments_invalid", code(web.call("MobileAudio", "selectDevice", new JSONObject())));
        JSONObject selected = answer(web.call("MobileAudio", "selectDevice", new JSONObject().put("selection", system())));
        assertEquals("system", selected.getJSONObject("selection").getString("kind"));
    }

    @Test
    public void playReportsProgressPauseResumeAndCompletion() throws Exception {
        WebLayer web = WebLayer.start();
        JSONObject play = web.call("MobileAudio", "play", new JSONObject().put("playbackId", "p1")
                .put("audioDataBase64", base64(wav(0.5))).put("volume", 1).put("rate", 1));
        assertTrue(play.has("resolve"));
        web.awaitEvent("playback", "state", "playing");
        JSONObject completed = web.awaitEvent("playback", "state", "completed").getJSONObject("data");
        assertEquals("p1", completed.getString("playbackId"));
        assertEquals(0.5, completed.getDouble("durationSeconds"), 1e-9);

        web.call("MobileAudio", "play", new JSONObject().put("playbackId", "p2")
                .put("audioDataBase64", base64(wav(30))).put("volume", 0.5).put("rate", 1).put("progressIntervalMs", 10));
        // Waits for any event of p2, so the playback exists before options are changed.
        web.awaitEvent("playback", "playbackId", "p2");
        // A volume of 2 is rejected, while 0.5 and 1 are accepted elsewhere in this test.
        assertEquals("native_audio_playback_options_invalid", code(web.call("MobileAudio", "setPlaybackOptions",
                new JSONObject().put("playbackId", "p2").put("volume", 2).put("rate", 1))));
        assertTrue(web.call("MobileAudio", "pausePlayback", new JSONObject().put("playbackId", "p2")).has("resolve"));
        web.awaitEvent("playback", "state", "paused");
        web.call("MobileAudio", "resumePlayback", new JSONObject().put("playbackId", "p2"));
        assertTrue(web.call("MobileAudio", "stopPlayback", new JSONObject().put("playbackId", "p2")).has("resolve"));
        // Stopping reports the playback as cancelled, not completed.
        assertEquals("p2", web.awaitEvent("playback", "state", "cancelled").getJSONObject("data").getString("playbackId"));
        // `stopPlayback` without a `playbackId` is an argument error.
        assertEquals("native_audio_arguments_invalid", code(web.call("MobileAudio", "stopPlayback", new JSONObject())));

        // Audio that cannot be decoded ends as a failed playback.
        web.call("MobileAudio", "play", new JSONObject().put("playbackId", "bad")
                .put("audioDataBase64", base64(new byte[] {9, 9, 9, 9})).put("volume", 1).put("rate", 1));
        // Four undecodable bytes get past `play` and only fail later, as a playback event carrying
        // an error code.
        assertEquals("native_audio_playback_failed",
                web.awaitEvent("playback", "state", "failed").getJSONObject("data").getString("errorCode"));
    }

    /** The start with a long playback playing. */
    private static WebLayer playing() throws Exception {
        // The 30-second clip stays in the "playing" state for the length of each test that uses
        // it.
        WebLayer web = WebLayer.start();
        web.call("MobileAudio", "play", new JSONObject().put("playbackId", "p1")
                .put("audioDataBase64", base64(wav(30))).put("volume", 1).put("rate", 1));
        web.awaitEvent("playback", "state", "playing");
        return web;
    }

    @Test
    public void focusLossSuspendsPlaybackUntilFocusReturns() throws Exception {
        WebLayer web = playing();
        android.media.AudioManager manager = RuntimeEnvironment.getApplication().getSystemService(android.media.AudioManager.class);
        // Reads the focus request that the engine registered when it started playing, together
        // with the handler its listener runs on.
        android.media.AudioFocusRequest focus = shadowOf(manager).getLastAudioFocusRequest().audioFocusRequest;
        android.os.Handler engine = focus.getOnAudioFocusChangeListenerHandler();
        // Posting to that handler runs the listener on the engine's own thread, as the platform
        // would.
        engine.post(() -> focus.getOnAudioFocusChangeListener().onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT));
        web.awaitEvent("state", "state", "interrupted");
        web.awaitEvent("playback", "state", "paused");
        // Clearing the events makes the following waits match only events that come after focus
        // returns, not the earlier "playing".
        web.events.clear();
        engine.post(() -> focus.getOnAudioFocusChangeListener().onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN));
        web.awaitEvent("playback", "state", "playing");
        web.awaitEvent("state", "state", "ready");
        // Releasing stops the long playback so it does not outlive the test.
        web.call("MobileAudio", "release", new JSONObject());
    }

    @Test
    public void anOutputChangeReplaysThePlayback() throws Exception {
        WebLayer web = playing();
        try {
            // The first routing of a track is only recorded; a move to another output replays it.
            ShadowAudioTrack.setRoutedDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build());
            web.idle(100);
            // The engine takes the change on its own thread.
            Thread.sleep(300);
            // No "paused" state may appear after the first routing.
            assertFalse(web.events.stream().anyMatch(event -> "paused".equals(event.optJSONObject("data").optString("state"))));
            // Moving to a Bluetooth A2DP device counts as an output change, so the playback is
            // paused and started again.
            ShadowAudioTrack.setRoutedDevice(AudioHardware.device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, 9));
            web.awaitEvent("playback", "state", "paused");
            web.events.clear();
            // A position under one second shows the playback restarted near the beginning.
            assertTrue(web.awaitEvent("playback", "state", "playing").getJSONObject("data").getDouble("positionSeconds") < 1);
        } finally {
            // The routed device is static shadow state, so it is cleared for later tests.
            ShadowAudioTrack.setRoutedDevice(null);
            web.call("MobileAudio", "release", new JSONObject());
        }
    }

    @Test
    public void atMostEightPlaybacksAreQueued() throws Exception {
        WebLayer web = WebLayer.start();
        String audio = base64(wav(0.2));
        // Sent together, so none has started playing (that needs the main looper) when the ninth
        // arrives.
        java.util.List<com.getcapacitor.PluginCall> calls = new java.util.ArrayList<>();
        // `send` returns the PluginCall without waiting, so all nine requests are queued before
        // any result is read.
        for (int i = 0; i < 9; i++) {
            calls.add(web.send("MobileAudio", "play", new JSONObject().put("playbackId", "q" + i)
                    .put("audioDataBase64", audio).put("volume", 1).put("rate", 1)));
        }
        // The eighth request (index 7) is still accepted and the ninth is refused as busy, so the
        // queue holds eight.
        assertTrue(web.await(calls.get(7)).has("resolve"));
        assertEquals("native_audio_playback_busy", code(web.await(calls.get(8))));
    }
}
