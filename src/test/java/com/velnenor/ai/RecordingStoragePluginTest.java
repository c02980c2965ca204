/*
 * Exercises the RecordingStorage plugin end to end: each test lays out recordings in the scope
 * directory, made of metadata JSON plus a WAV, then starts a WebLayer. It then sends execute,
 * play, controlPlayback, exportFile and related calls, and checks resolved values, reject codes,
 * emitted events and the files left on disk. setUp derives the scope directory from a SHA-256 of
 * origin, region and user, which must match the scope() object every call sends. RecordingStore
 * keeps a static instance with I/O and transcode executors: setUp clears it so the plugin builds a
 * new store over the prepared files, and tearDown stops its executors. Transcodes and exports
 * finish on background threads, so those tests poll or idle the main looper before asserting.
 */
package com.velnenor.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import app.media.RecordingJson;
import app.recording.RecordingStore;
import com.getcapacitor.PluginCall;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RecordingStoragePluginTest {
    /**
     * Scope directory that recording() writes into and the assertions read from; it has to be the
     * directory the store derives for scope().
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Clearing the static store means the first plugin call builds a new one that sees the
        // files laid out afterwards, instead of reusing a store from an earlier test.
        RecordingStore.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        // The scope of {region:"cn", userId:5} on the local origin, whose environment the bundled
        // release-version.json names.
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest("https://localhost:cn:5".getBytes(StandardCharsets.UTF_8));
        // Hex-encodes the digest with two lowercase digits per byte; masking with 0xff keeps a
        // negative byte such as -128 printing as 80 rather than ffffff80, so the 32-byte digest
        // gives a 64-character name.
        StringBuilder scope = new StringBuilder();
        for (byte b : hash) {
            scope.append(String.format("%02x", b & 0xff));
        }
        // Recordings live in recordings/<hash> under the no-backup files directory; mkdirs creates
        // both levels before recording() writes into them.
        dir = new File(new File(app.getNoBackupFilesDir(), "recordings"), scope.toString());
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        // Stops both executors so queued I/O or transcode work does not keep running after the
        // test.
        RecordingStore.instance.ioExecutor.shutdownNow();
        RecordingStore.instance.transcodeExecutor.shutdownNow();
        // The store outlives the test in this sandbox; the next start makes a fresh one.
        RecordingStore.instance = null;
    }

    /**
     * The scope every call sends; region cn and user 5 must match the string hashed in setUp, or
     * the store looks in another directory.
     */
    private static JSONObject scope() throws Exception {
        return new JSONObject().put("region", "cn").put("userId", 5);
    }

    /**
     * Base argument for an execute call, with the action name and the scope; callers add the
     * action's own fields with put.
     */
    private static JSONObject execute(String action) throws Exception {
        return new JSONObject().put("action", action).put("scope", scope());
    }

    /** Lays out a recording: its metadata and a WAV holding dataBytes of PCM. */
    private void recording(String id, long taskId, int dataBytes, String extra) throws Exception {
        // Defaults for a ready WAV that has not been transcoded. id, taskId, title and the PCM
        // size follow, and the extra JSON is merged last so it can override any of them, as the
        // tests do for state, deleting and title.
        JSONObject meta = new JSONObject("{\"schemaVersion\":1,\"mimeType\":\"audio/wav\",\"transcode\":\"none\",\"state\":\"ready\"}")
                .put("id", id).put("taskId", taskId).put("title", "Talk " + id).put("bytes", dataBytes);
        JSONObject more = new JSONObject(extra);
        for (java.util.Iterator<String> keys = more.keys(); keys.hasNext();) {
            String key = keys.next();
            meta.put(key, more.get(key));
        }
        Files.write(new File(dir, id + ".json").toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));
        // The header is built for dataBytes and exactly dataBytes of PCM follow, so the header and
        // payload sizes agree.
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.writeBytes(RecordingJson.wavHeader(dataBytes));
        for (int i = 0; i < dataBytes; i++) {
            // Even bytes stay zero and odd bytes switch between 0x40 and 0xc0 every 200 bytes, a
            // square wave whose magnitude never changes.
            wav.write(i % 2 == 1 ? (i % 400 < 200 ? 0x40 : 0xc0) : 0);
        }
        Files.write(new File(dir, id + ".wav").toPath(), wav.toByteArray());
    }

    /**
     * Reads the metadata file back with Gson, apart from the plugin, so the assertions see what
     * actually reached disk.
     */
    private JsonObject metadata(String id) throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dir, id + ".json").toPath()))).getAsJsonObject();
    }

    /**
     * Asserting "resolve" first means a rejection fails the test with the whole answer as its
     * message.
     */
    private static Object value(JSONObject result) throws Exception {
        assertTrue(result.toString(), result.has("resolve"));
        return result.getJSONObject("resolve").get("value");
    }

    private static String code(JSONObject result) throws Exception {
        assertTrue(result.toString(), result.has("reject"));
        return result.getJSONObject("reject").getString("code");
    }

    @Test
    public void noticesBeginFinishAndArgumentChecks() throws Exception {
        WebLayer web = WebLayer.start();
        // takeStartNotice resolves false for handle "h" and rejects with
        // recording_invalid_arguments when handle is missing.
        assertEquals(false, value(web.call("RecordingStorage", "takeStartNotice", new JSONObject().put("handle", "h"))));
        assertEquals("recording_invalid_arguments", code(web.call("RecordingStorage", "takeStartNotice", new JSONObject())));
        // begin resolves null with a whole taskId; the next call shows that a fractional taskId of
        // 3.5 is rejected.
        assertEquals(JSONObject.NULL, value(web.call("RecordingStorage", "execute",
                execute("begin").put("taskId", 3).put("metadata", new JSONObject().put("title", "New")))));
        assertEquals("recording_invalid_arguments", code(web.call("RecordingStorage", "execute", execute("begin").put("taskId", 3.5))));
        assertTrue(web.call("RecordingStorage", "finish", new JSONObject().put("handle", "h")).has("resolve"));
        // An unknown action and a scope with region eu instead of cn each get their own reject
        // code.
        assertEquals("recording_unknown_action", code(web.call("RecordingStorage", "execute", execute("rename"))));
        assertEquals("recording_invalid_scope", code(web.call("RecordingStorage", "execute",
                new JSONObject().put("action", "list").put("scope", new JSONObject().put("region", "eu").put("userId", 5)))));
    }

    @Test
    public void listRecoversTheScopeOnFirstUse() throws Exception {
        // r1 is left in the recording state with an odd count of 32001 PCM bytes, and r2 is marked
        // as being deleted.
        recording("r1", 2, 32001, "{\"state\":\"recording\"}");
        recording("r2", 1, 6400, "{\"deleting\":true}");
        Files.write(new File(dir, "preferences.json").toPath(), "{\"autoSaveEnabled\":true}".getBytes());
        WebLayer web = WebLayer.start();
        // The first list on this scope finishes r2's deletion and removes both its files, so only
        // r1 is listed.
        JSONArray listed = (JSONArray) value(web.call("RecordingStorage", "execute", execute("list")));
        assertEquals(1, listed.length());
        JSONObject r1 = listed.getJSONObject(0);
        assertEquals("r1", r1.getString("id"));
        // r1 is trimmed from 32001 to 32000 bytes and flagged interrupted; fileBytes of 32044 is
        // those 32000 plus 44 bytes of header.
        assertEquals(32000, r1.getLong("bytes"));
        assertTrue(r1.getBoolean("interrupted"));
        assertFalse(r1.getBoolean("missing"));
        assertEquals(32044, r1.getLong("fileBytes"));
        // The listing also writes the peaks cache: 32000 bytes at 3200 bytes per peak give 10
        // one-byte peaks.
        assertEquals(10, new File(dir, "r1.peaks").length());
        assertFalse(new File(dir, "r2.json").exists() || new File(dir, "r2.wav").exists());

        // info counts the single remaining recording and takes autoSaveEnabled from the
        // preferences.json written above.
        JSONObject info = (JSONObject) value(web.call("RecordingStorage", "execute", execute("info")));
        assertEquals(1, info.getInt("fileCount"));
        assertTrue(info.getBoolean("autoSaveEnabled"));
    }

    @Test
    public void titlesAutoSaveAndDeletion() throws Exception {
        recording("r1", 2, 6400, "{}");
        recording("r2", 3, 6400, "{}");
        WebLayer web = WebLayer.start();
        // A 600-character title is stored cut down to 500 characters.
        value(web.call("RecordingStorage", "execute", execute("updateTitle").put("id", "r1").put("title", "x".repeat(600))));
        assertEquals(500, metadata("r1").get("title").getAsString().length());
        // final: true also sets titleFinal in the metadata.
        value(web.call("RecordingStorage", "execute", execute("updateTitle").put("id", "r1").put("title", "Renamed").put("final", true)));
        assertEquals("Renamed", metadata("r1").get("title").getAsString());
        assertTrue(metadata("r1").get("titleFinal").getAsBoolean());
        assertEquals("recording_missing", code(web.call("RecordingStorage", "execute",
                execute("updateTitle").put("id", "r9").put("title", "x"))));

        // setAutoSave resolves with the new value, and info then reports it.
        assertEquals(false, value(web.call("RecordingStorage", "execute", execute("setAutoSave").put("enabled", false))));
        assertFalse(((JSONObject) value(web.call("RecordingStorage", "execute", execute("info")))).getBoolean("autoSaveEnabled"));

        // An id containing ../ is rejected with recording_invalid_id.
        assertEquals("recording_invalid_id", code(web.call("RecordingStorage", "execute",
                execute("delete").put("ids", new JSONArray().put("../x")))));
        // A recording that is being played is skipped.
        value(web.call("RecordingStorage", "play", new JSONObject().put("scope", scope()).put("id", "r2").put("token", "t1")));
        // r1 is deleted and r2 is skipped, because the play call with token t1 holds it; the
        // revoke afterwards frees r2 for the later clear.
        JSONObject deleted = (JSONObject) value(web.call("RecordingStorage", "execute",
                execute("delete").put("ids", new JSONArray().put("r1").put("r2"))));
        assertEquals(1, deleted.getInt("deletedCount"));
        assertEquals(1, deleted.getInt("skippedCount"));
        web.call("RecordingStorage", "revokePlayback", new JSONObject());
        // Idling lets the deleteProgress event reach web.events; its result carries the same
        // deletedCount of 1.
        web.idle(10);
        assertTrue(web.events.stream().anyMatch(event -> "deleteProgress".equals(event.optString("event"))
                && event.optJSONObject("data").optJSONObject("result").optInt("deletedCount") == 1));
        assertFalse(new File(dir, "r1.wav").exists() || new File(dir, "r1.json").exists());
        // Deleting r1 records its taskId, 2, as the first entry of deletedTasks in
        // preferences.json.
        assertEquals(2, JsonParser.parseString(new String(Files.readAllBytes(new File(dir, "preferences.json").toPath())))
                .getAsJsonObject().getAsJsonArray("deletedTasks").get(0).getAsLong());
        // clear removes r2, which the revoke freed, so it reports one deletion.
        JSONObject cleared = (JSONObject) value(web.call("RecordingStorage", "execute", execute("clear")));
        assertEquals(1, cleared.getInt("deletedCount"));
    }

    @Test
    public void peaksAreReadFromTheCacheOrComputed() throws Exception {
        // 32000 bytes of PCM give 10 peaks, and the first one is 128 for this wave of constant
        // magnitude.
        recording("r1", 2, 32000, "{}");
        WebLayer web = WebLayer.start();
        JSONArray computed = (JSONArray) value(web.call("RecordingStorage", "execute", execute("peaks").put("id", "r1")));
        assertEquals(10, computed.length());
        assertEquals(128, computed.getInt(0));
        // Deleting the cache forces a recompute from the WAV; the result must match and the
        // 10-byte file is written again.
        assertTrue(new File(dir, "r1.peaks").delete());
        JSONArray regenerated = (JSONArray) value(web.call("RecordingStorage", "execute", execute("peaks").put("id", "r1")));
        assertEquals(computed.toString(), regenerated.toString());
        assertEquals(10, new File(dir, "r1.peaks").length());
    }

    @Test
    public void longPeaksFilesAreReducedToAtMostAThousandValues() throws Exception {
        // A recording with no audio and a cache of 2500 peaks said to cover 2500 × 3200 bytes, so
        // the answer can only come from the cache.
        recording("r1", 2, 0, "{}");
        JSONObject meta = new JSONObject(new String(Files.readAllBytes(new File(dir, "r1.json").toPath()))).put("bytes", 2500L * 3200);
        Files.write(new File(dir, "r1.json").toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));
        Files.delete(new File(dir, "r1.wav").toPath());
        byte[] peaks = new byte[2500];
        peaks[2499] = 7;
        Files.write(new File(dir, "r1.peaks").toPath(), peaks);
        WebLayer web = WebLayer.start();
        JSONArray reduced = (JSONArray) value(web.call("RecordingStorage", "execute", execute("peaks").put("id", "r1")));
        // 2500 peaks against a limit of 1000 are grouped three at a time: 833 full groups plus one
        // group holding just peaks[2499] give 834 values, with the 7 at index 833.
        assertEquals(834, reduced.length());
        assertEquals(7, reduced.getInt(833));
    }

    /** Waits until the recording's transcode has the given state and attempts, and its I/O step has ended. */
    private JsonObject awaitTranscode(RecordingStore store, String id, String state, int attempts) throws Exception {
        // Polls the metadata every 20 ms for up to 20 seconds; an attempts value of 0 skips the
        // attempt-count check.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            JsonObject meta = metadata(id);
            if (state.equals(meta.get("transcode").getAsString()) && (attempts == 0 || meta.has("transcodeAttempts")
                    && meta.get("transcodeAttempts").getAsInt() == attempts)) {
                // The finishing step still cleans up on the I/O thread; let it end first.
                store.runOnIoThread(() -> null).get();
                return metadata(id);
            }
            Thread.sleep(20);
        }
        // On timeout the message includes the current metadata, showing the state the transcode
        // stopped in.
        throw new AssertionError("No " + state + " transcode " + attempts + ": " + metadata(id));
    }

    @Test
    public void taskEndedTranscodesToFlacAndRetriesAFailedTranscode() throws Exception {
        // r1 belongs to task 7 and r2 to task 8, so each taskEnded call below starts the transcode
        // of one recording.
        recording("r1", 7, 6400, "{}");
        // A recording whose audio file is missing cannot be encoded.
        recording("r2", 8, 6400, "{}");
        assertTrue(new File(dir, "r2.wav").delete());
        WebLayer web = WebLayer.start();
        // Peaks taken while r1 is still a WAV, kept for comparison with the peaks read back from
        // the FLAC.
        Object wavPeaks = value(web.call("RecordingStorage", "execute", execute("peaks").put("id", "r1")));
        // taskEnded resolves null at once; the transcode runs on the store's executors and is
        // awaited below.
        assertEquals(JSONObject.NULL, value(web.call("RecordingStorage", "execute", execute("taskEnded").put("taskId", 7))));
        RecordingStore store = RecordingStore.instance;
        JsonObject done = awaitTranscode(store, "r1", "done", 0);
        // A finished transcode switches mimeType to audio/flac, stamps taskEndedAt and leaves only
        // the .flac, with both the WAV and the .flac.tmp gone.
        assertEquals("audio/flac", done.get("mimeType").getAsString());
        assertTrue(done.has("taskEndedAt"));
        assertTrue(new File(dir, "r1.flac").exists());
        assertFalse(new File(dir, "r1.wav").exists() || new File(dir, "r1.flac.tmp").exists());
        // Peaks read back from the FLAC match those of the WAV.
        new File(dir, "r1.peaks").delete();
        assertEquals(wavPeaks.toString(), value(web.call("RecordingStorage", "execute", execute("peaks").put("id", "r1"))).toString());

        value(web.call("RecordingStorage", "execute", execute("taskEnded").put("taskId", 8)));
        // r2 has no WAV, so its first attempt fails with recording_transcode_failed and attempts
        // 1, and no temporary file remains.
        JsonObject failed = awaitTranscode(store, "r2", "failed", 1);
        assertEquals("recording_transcode_failed", failed.get("lastErrorCode").getAsString());
        assertFalse(new File(dir, "r2.flac.tmp").exists());
        // Each listing tries again, four times at most.
        for (int attempt = 2; attempt <= 4; attempt++) {
            value(web.call("RecordingStorage", "execute", execute("list")));
            awaitTranscode(store, "r2", "failed", attempt);
        }
        value(web.call("RecordingStorage", "execute", execute("list")));
        // Waits on the I/O thread after the fifth list so the count is read only after the work
        // that list queued.
        store.runOnIoThread(() -> null).get();
        assertEquals(4, metadata("r2").get("transcodeAttempts").getAsInt());
    }

    @Test
    public void playbackIsControlledByItsToken() throws Exception {
        // 32000 PCM bytes, which the playing event reports as a duration of 1.0 second.
        recording("r1", 2, 32000, "{}");
        WebLayer web = WebLayer.start();
        assertEquals(JSONObject.NULL, value(web.call("RecordingStorage", "play",
                new JSONObject().put("scope", scope()).put("id", "r1").put("token", "t1").put("rate", 1))));
        JSONObject playing = web.awaitEvent("playback", "playing", true).getJSONObject("data");
        assertEquals(1.0, playing.getDouble("duration"), 1e-9);
        assertEquals("r1", playing.getString("id"));

        // A rate of 1.5 is accepted, and the pause event that follows carries that rate with
        // playing false.
        assertTrue(web.call("RecordingStorage", "controlPlayback",
                new JSONObject().put("token", "t1").put("action", "rate").put("value", 1.5)).has("resolve"));
        assertTrue(web.call("RecordingStorage", "controlPlayback",
                new JSONObject().put("token", "t1").put("action", "pause")).has("resolve"));
        JSONObject paused = web.events.get(web.events.size() - 1).getJSONObject("data");
        assertFalse(paused.getBoolean("playing"));
        assertEquals(1.5, paused.getDouble("rate"), 1e-9);
        // A wrong token or an unknown action fails with recording_playback_failed, while a rate of
        // 3 is recording_invalid_playback on both controlPlayback and play.
        assertEquals("recording_playback_failed", code(web.call("RecordingStorage", "controlPlayback",
                new JSONObject().put("token", "other").put("action", "resume"))));
        assertEquals("recording_invalid_playback", code(web.call("RecordingStorage", "controlPlayback",
                new JSONObject().put("token", "t1").put("action", "rate").put("value", 3))));
        assertEquals("recording_playback_failed", code(web.call("RecordingStorage", "controlPlayback",
                new JSONObject().put("token", "t1").put("action", "skip"))));
        assertEquals("recording_invalid_playback", code(web.call("RecordingStorage", "play",
                new JSONObject().put("scope", scope()).put("id", "r1").put("token", "t2").put("rate", 3))));

        // Leaving the app pauses playback.
        assertEquals("{}", web.call("RecordingStorage", "controlPlayback", new JSONObject().put("token", "t1")
                .put("action", "resume")).getJSONObject("resolve").toString());
        assertTrue(web.events.get(web.events.size() - 1).getJSONObject("data").getBoolean("playing"));
        // The pause lifecycle step emits a playback event with playing false.
        web.lifecycle("pause");
        assertFalse(web.events.get(web.events.size() - 1).getJSONObject("data").getBoolean("playing"));

        // After revokePlayback, token t1 no longer controls anything.
        assertTrue(web.call("RecordingStorage", "revokePlayback", new JSONObject()).has("resolve"));
        assertEquals("recording_playback_failed", code(web.call("RecordingStorage", "controlPlayback",
                new JSONObject().put("token", "t1").put("action", "resume"))));
    }

    /** Waits for the document picker the export opens. */
    private static Intent picker(WebLayer web) throws Exception {
        // Up to 2000 rounds of idling the main looper and a short sleep give the background export
        // time to open the picker; each round drains every started activity and skips those that
        // are not a document creation.
        for (int i = 0; i < 2000; i++) {
            web.idle(10);
            Thread.sleep(2);
            for (ShadowActivity.IntentForResult started; (started = shadowOf(web.activity).getNextStartedActivityForResult()) != null;) {
                if (Intent.ACTION_CREATE_DOCUMENT.equals(started.intent.getAction())) {
                    return started.intent;
                }
            }
        }
        throw new AssertionError("No document picker");
    }

    @Test
    public void exportCopiesTheRecordingIntoThePickedDocument() throws Exception {
        // The title a/b contains a slash, which the picker's suggested name turns into a_b.wav.
        recording("r1", 2, 6400, "{\"title\":\"a/b\"}");
        WebLayer web = WebLayer.start();
        JSONObject options = new JSONObject().put("scope", scope()).put("id", "r1");
        // web.pick names the file the simulated picker hands back, so the export writes into it
        // and the bytes can be compared with the WAV.
        File picked = File.createTempFile("picked", ".wav");
        web.pick = picked;
        // The copy resolves true; the later call, with nothing picked, resolves false.
        assertEquals(true, value(web.call("RecordingStorage", "exportFile", options)));
        assertArrayEquals(Files.readAllBytes(new File(dir, "r1.wav").toPath()), Files.readAllBytes(picked.toPath()));

        // The finished export frees its slot on the UI thread; with nothing picked the user backs out.
        Thread.sleep(50);
        web.idle(10);
        assertEquals(false, value(web.call("RecordingStorage", "exportFile", options)));

        // While the picker is open another export is busy, and a revoke discards the export.
        web.userAnswersSaveDialogs = false;
        Thread.sleep(50);
        web.idle(10);
        // send returns the pending call without waiting, so the picker can be inspected and
        // answered by hand before web.await collects the outcome.
        PluginCall revoked = web.send("RecordingStorage", "exportFile", options);
        Intent picker = picker(web);
        assertEquals("a_b.wav", picker.getStringExtra(Intent.EXTRA_TITLE));
        // A second export while the first still waits on the picker is rejected with the busy
        // message.
        assertEquals("recording_export_busy", web.call("RecordingStorage", "exportFile", options)
                .getJSONObject("reject").getString("message"));
        web.call("RecordingStorage", "revokePlayback", new JSONObject());
        Uri document = Uri.parse("content://documents/export.wav");
        // The document gets a stream to write into before the picker result is delivered; since
        // revokePlayback came first, the export rejects with recording_access_revoked.
        shadowOf(web.activity.getContentResolver()).registerOutputStream(document, new ByteArrayOutputStream());
        shadowOf(web.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals("recording_access_revoked", code(web.await(revoked)));

        Thread.sleep(50);
        web.idle(10);
        // An unknown id is reported as recording_missing.
        assertEquals("recording_missing", code(web.call("RecordingStorage", "exportFile",
                new JSONObject().put("scope", scope()).put("id", "r9"))));
    }
}
