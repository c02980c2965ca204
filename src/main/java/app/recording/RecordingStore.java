/*
 * Keeps recordings on disk with one directory per 64-hex-character scope under the no-backup
 * files. Each recording is an id.json metadata file plus audio, peaks and temp files named by the
 * same id. openScope, called by openForPlayback and startNextTranscode, runs recover the first
 * time a scope is used in a process. Transcodes start one at a time through startNextTranscode on
 * their own executor, and runOnIoThread queues operations on a single I/O thread.
 */
package app.recording;

import android.content.Context;

import app.audio.RecordingThreadFactory;
import app.media.FlacDecoder;
import app.media.RecordingJson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import sorting.RecordingComparator;

import tasks.ResolveTask;

import transcode.TranscodeTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

public final class RecordingStore {

    /**
     * Every per-recording file suffix except ".json". deleteFiles and totalBytes loop over this
     * list, so a new kind of file must be added here or it will never be deleted or counted.
     */
    public static final String[] extensions = {".wav", ".flac", ".flac.tmp", ".peaks", ".peaks.tmp", ".json.tmp"};
    /**
     * startNextTranscode skips a recording once the larger of its stored and in-memory attempt
     * counts reaches 4.
     */
    private static final int maxAttempts = 4;
    private static final int ioThread = 1;
    private static final int transcodeThread = 2;
    public static RecordingStore instance;

    public final File rootDir;
    /**
     * A single thread, so operations from runOnIoThread run one at a time in the order submitted.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(new RecordingThreadFactory(ioThread));
    // Transcodes run on their own worker.
    public final ExecutorService transcodeExecutor = Executors.newSingleThreadExecutor(new RecordingThreadFactory(transcodeThread));
    /**
     * Scopes already recovered in this process; openScope removes a scope again when its recovery
     * fails, so the next call retries.
     */
    public final HashSet<String> initializedScopes = new HashSet<>();
    /**
     * Keyed by "scope/id"; any key present here is never picked by startNextTranscode.
     */
    public final HashMap<String, String> failedTranscodes = new HashMap<>();
    /**
     * Maps "scope/id" to the cancel flag of a running transcode; startNextTranscode starts nothing
     * while the map has any entry.
     */
    public final HashMap<String, AtomicBoolean> activeTranscodes = new HashMap<>();
    /**
     * In-memory attempt counts per "scope/id", compared with the stored transcodeAttempts field.
     */
    public final HashMap<String, Integer> transcodeAttempts = new HashMap<>();
    public final HashMap<String, CompletableFuture<JsonArray>> peaksInFlight = new HashMap<>();
    public final HashMap<String, AtomicBoolean> peaksCancelled = new HashMap<>();
    /** Open readers per "scope/id"; a recording with a hold is neither deleted nor cleaned up. */
    public final HashMap<String, Integer> holdCounts = new HashMap<>();
    /** Receives store events (name, JSON); nothing in this version fires one. */
    public volatile BiConsumer<String, String> listener = (event, json) -> {};

    public RecordingStore(File rootDir) {
        this.rootDir = rootDir;
    }

    /**
     * Synchronized so threads calling at once share one store rooted at
     * noBackupFilesDir/recordings.
     */
    public static synchronized RecordingStore getInstance(Context context) {
        if (instance == null) {
            instance = new RecordingStore(new File(context.getNoBackupFilesDir(), "recordings"));
        }
        return instance;
    }

    /**
     * Only a mimeType of exactly audio/flac selects .flac; a missing or different type gives .wav.
     */
    public static File getAudioFile(File dir, JsonObject recording) throws IOException {
        return fileFor(dir, recording, "audio/flac".equals(RecordingJson.getString(recording, "mimeType", "")) ? ".flac" : ".wav");
    }

    /**
     * The .json goes last, so if deletion stops partway the metadata still carries the deleting
     * flag and recover deletes the rest.
     */
    public static void deleteFiles(File dir, JsonObject recording) throws IOException {
        for (String extension : extensions) {
            Files.deleteIfExists(fileFor(dir, recording, extension).toPath());
        }
        Files.deleteIfExists(fileFor(dir, recording, ".json").toPath());
    }

    /**
     * The id comes from the metadata (empty if absent) and is checked before it is joined with the
     * suffix inside dir.
     */
    public static File fileFor(File dir, JsonObject recording, String suffix) throws IOException {
        String id = RecordingJson.getString(recording, "id", "");
        RecordingJson.checkId(id);
        return RecordingJson.resolve(dir, id + suffix);
    }

    /**
     * A missing file yields defaults with autoSaveEnabled set to true. An existing file is
     * returned as read only when autoSaveEnabled is a JSON boolean; otherwise
     * recording_preferences_invalid is thrown.
     */
    public static JsonObject readPreferences(File dir) throws IOException {
        File file = RecordingJson.resolve(dir, "preferences.json");
        if (file.exists()) {
            JsonObject preferences = RecordingJson.read(file);
            if (preferences.has("autoSaveEnabled")) {
                JsonElement element = preferences.get("autoSaveEnabled");
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
                    return preferences;
                }
            }
            throw new IOException("recording_preferences_invalid");
        }
        JsonObject preferences = new JsonObject();
        preferences.addProperty("autoSaveEnabled", Boolean.TRUE);
        return preferences;
    }

    // Reduces a peaks file to at most 1000 values, keeping the maximum of each bucket.
    public static JsonArray computePeaks(File file) throws IOException {
        JsonArray peaks = new JsonArray();
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            long length = input.length();
            // Bucket size is the length divided by 1000, rounded up. 2500 bytes give buckets of 3
            // and 834 values, 500 bytes give 500 values, and an empty file gives an empty array.
            long bucket = Math.max(1L, (999L + length) / 1000L);
            for (long start = 0L; start < length; start += bucket) {
                long end = Math.min(length, start + bucket);
                int peak = 0;
                for (long position = start; position < end; position++) {
                    peak = Math.max(peak, input.read());
                }
                peaks.add(peak);
            }
        }
        return peaks;
    }

    // Repairs what an interrupted session left behind: WAV headers, peaks, transcode state and temp files.
    public static void recover(File dir) throws IOException {
        // Each recording is finished, files then metadata, before the next; an IOException stops
        // the pass and leaves later recordings untouched.
        for (JsonObject recording : listRecordings(dir)) {
            // A recording marked deleting had its deletion cut short, so its remaining files are
            // removed and its metadata is not rewritten.
            if (RecordingJson.getBoolean(recording, "deleting")) {
                deleteFiles(dir, recording);
                continue;
            }
            File wavFile = fileFor(dir, recording, ".wav");
            File flacFile = fileFor(dir, recording, ".flac");
            String state = RecordingJson.getString(recording, "state", "ready");
            // Until the transcode is done the WAV is the audio, so its header, size fields and
            // peaks are rebuilt.
            if (!"done".equals(RecordingJson.getString(recording, "transcode", "none")) && wavFile.exists()) {
                long dataBytes;
                try (RandomAccessFile wav = new RandomAccessFile(wavFile, "rw")) {
                    // Trim to whole 16-bit samples after the 44-byte header and rewrite the header.
                    dataBytes = Math.max(0L, Math.min(4294967258L, wav.length() - 44L)) & ~1L;
                    // A 1045-byte file keeps 1000 data bytes (1001 rounded down to even) and is
                    // cut to 1044 bytes; a file shorter than 44 bytes keeps 0.
                    long fileLength = dataBytes + 44L;
                    wav.setLength(fileLength);
                    wav.seek(0L);
                    wav.write(RecordingJson.wavHeader(dataBytes));
                    wav.seek(fileLength);
                    wav.getFD().sync();
                }
                recording.addProperty("bytes", dataBytes);
                // This is 32 data bytes per millisecond, so 320000 bytes give 10000 ms.
                recording.addProperty("durationMs", dataBytes / 32.0);
                recording.addProperty("audioFile", wavFile.getName());
                recording.addProperty("mimeType", "audio/wav");
                // Only a session stopped while recording or finalizing is marked interrupted;
                // other states are kept.
                if (state.equals("recording") || state.equals("finalizing")) {
                    recording.addProperty("interrupted", Boolean.TRUE);
                    recording.addProperty("state", "interrupted");
                }
                File peaksFile = fileFor(dir, recording, ".peaks");
                // The expected count is one peak per full 3200-byte block, so 10000 data bytes
                // give 3 peaks and the last 400 bytes are ignored.
                if (!peaksFile.exists() || peaksFile.length() != dataBytes / 3200L) {
                    File source = fileFor(dir, recording, ".wav");
                    File peaksTmp = fileFor(dir, recording, ".peaks.tmp");
                    try (RandomAccessFile input = new RandomAccessFile(source, "r"); FileOutputStream out = new FileOutputStream(peaksTmp)) {
                        input.seek(44L);
                        byte[] block = new byte[3200];
                        // One peak byte per 3200-byte block of 16-bit little-endian samples.
                        while (input.length() - input.getFilePointer() >= 3200L) {
                            input.readFully(block);
                            out.write(peakByte(block));
                        }
                        out.getFD().sync();
                    }
                    // The atomic move over .peaks means the peaks file is never seen half written.
                    Files.move(peaksTmp.toPath(), fileFor(dir, recording, ".peaks").toPath(), StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                }
            } else if ("done".equals(RecordingJson.getString(recording, "transcode", "none")) && flacFile.exists()) {
                Files.deleteIfExists(wavFile.toPath());
            }
            // A transcode cut off mid-run goes back to pending so startNextTranscode can start it
            // again.
            if ("running".equals(RecordingJson.getString(recording, "transcode", "none"))) {
                recording.addProperty("transcode", "pending");
            }
            // A partial FLAC from an interrupted transcode is removed, and the metadata is
            // rewritten even when nothing changed.
            Files.deleteIfExists(fileFor(dir, recording, ".flac.tmp").toPath());
            writeMetadata(dir, recording);
        }
    }

    /**
     * Fails with recording_missing when the stored id differs from the requested one or the
     * recording is being deleted.
     */
    public static JsonObject readRecording(File dir, String id) throws IOException {
        RecordingJson.checkId(id);
        JsonObject recording = RecordingJson.read(RecordingJson.resolve(dir, id.concat(".json")));
        if (!id.equals(RecordingJson.getString(recording, "id", "")) || RecordingJson.getBoolean(recording, "deleting")) {
            throw new IOException("recording_missing");
        }
        return recording;
    }

    /**
     * One invalid metadata file fails the whole listing. Each file's name must equal its id plus
     * .json, schemaVersion must be 1 and taskId must be positive.
     */
    public static ArrayList<JsonObject> listRecordings(File dir) throws IOException {
        File[] files = dir.listFiles(new MetadataFileFilter(0));
        // listFiles returns null when the directory is missing or cannot be read.
        if (files == null) {
            throw new IOException("recording_storage_unavailable");
        }
        ArrayList<JsonObject> list = new ArrayList<>();
        for (File file : files) {
            JsonObject recording = RecordingJson.read(RecordingJson.resolve(dir, file.getName()));
            String name = file.getName();
            String id = RecordingJson.getString(recording, "id", "");
            RecordingJson.checkId(id);
            if (!name.equals(id.concat(".json")) || RecordingJson.getLong(recording, "schemaVersion") != 1L
                    || RecordingJson.getLong(recording, "taskId") <= 0L) {
                throw new IOException("recording_metadata_invalid");
            }
            list.add(recording);
        }
        list.sort(new RecordingComparator(4));
        return list;
    }

    public static void writeMetadata(File dir, JsonObject recording) throws IOException {
        RecordingJson.write(fileFor(dir, recording, ".json"), recording);
    }

    /**
     * File.length() is 0 for a missing file, so absent file kinds add nothing to the total.
     */
    public static long totalBytes(File dir, JsonObject recording) throws IOException {
        long length = fileFor(dir, recording, ".json").length();
        for (String extension : extensions) {
            length += fileFor(dir, recording, extension).length();
        }
        return length;
    }

    // Returns the directory of a scope, recovering it the first time it is used.
    public final File openScope(String scope) throws IOException {
        // The scope must be exactly 64 lowercase hex characters, which also keeps it a single path
        // component.
        if (scope == null || !scope.matches("[0-9a-f]{64}")) {
            throw new IOException("recording_invalid_scope");
        }
        File root = this.rootDir;
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("recording_storage_unavailable");
        }
        File dir = RecordingJson.resolve(root, scope);
        if (!dir.isDirectory() && !dir.mkdir()) {
            throw new IOException("recording_storage_unavailable");
        }
        HashSet<String> scopes = this.initializedScopes;
        // add returns true only for the first caller, so recover runs once per scope per process
        // unless it fails.
        if (scopes.add(scope)) {
            try {
                recover(dir);
                return dir;
            } catch (Exception e) {
                scopes.remove(scope);
                throw e;
            }
        }
        return dir;
    }

    // Starts the next pending transcode of the scope unless one is already running.
    public final void startNextTranscode(String scope) throws IOException {
        HashMap<String, AtomicBoolean> active = activeTranscodes;
        // Only one transcode runs at a time across all scopes; with any entry in activeTranscodes,
        // the call does nothing.
        if (active.isEmpty()) {
            File dir = openScope(scope);
            for (JsonObject recording : listRecordings(dir)) {
                String transcode = RecordingJson.getString(recording, "transcode", "none");
                String key = scope + "/" + RecordingJson.getString(recording, "id", "");
                // A candidate needs taskEndedAt, no deleting flag, a transcode state other than
                // done, nonzero bytes, attempts under the limit and no entry in failedTranscodes.
                if (recording.has("taskEndedAt") && !RecordingJson.getBoolean(recording, "deleting") && !transcode.equals("done")
                        && RecordingJson.getLong(recording, "bytes") != 0L && Math.max(RecordingJson.getLong(recording, "transcodeAttempts"),
                        transcodeAttempts.getOrDefault(key, 0)) < maxAttempts && !failedTranscodes.containsKey(key)) {
                    AtomicBoolean cancelled = new AtomicBoolean();
                    active.put(key, cancelled);
                    // Marked running on disk before the task is queued, so recover returns it to
                    // pending if the process dies mid-run.
                    recording.addProperty("transcode", "running");
                    try {
                        writeMetadata(dir, recording);
                    } catch (Exception e) {
                        // If the key were left in place, the failed start would block every later
                        // transcode.
                        active.remove(key);
                        throw e;
                    }
                    TranscodeTask task = new TranscodeTask(this, dir, recording, cancelled, key);
                    transcodeExecutor.execute(task);
                    // Only the first eligible recording in listRecordings order is started.
                    return;
                }
            }
        }
    }

    public final WavReader openForPlayback(String scope, String id) throws IOException {
        File dir = openScope(scope);
        JsonObject recording = readRecording(dir, id);
        // A bytes value of 0 is refused with recording_not_ready before any reader is opened.
        if (RecordingJson.getLong(recording, "bytes") == 0L) {
            throw new IOException("recording_not_ready");
        }
        return new WavReader(this, scope, dir, recording);
    }

    /**
     * Returns at once; the operation runs later on ioExecutor, wrapped together with the future in
     * a ResolveTask.
     */
    public final <T> CompletableFuture<T> runOnIoThread(ExportJob<T> operation) {
        CompletableFuture<T> future = new CompletableFuture<>();
        ioExecutor.execute(new ResolveTask(future, 10, operation));
        return future;
    }

    /**
     * Scales the largest absolute 16-bit little-endian sample of a block from 0..32768 to 0..255.
     * 16384 gives 128, and 32768 gives 255; the min caps the result at 255.
     */
    static int peakByte(byte[] block) {
        int peak = 0;
        // Pairs are little-endian and an odd trailing byte is skipped. The most negative sample,
        // -32768, gives 32768 because Math.abs works on the widened int.
        for (int offset = 0; offset + 1 < block.length; offset += 2) {
            peak = Math.max(peak, Math.abs((short) (block[offset] & 0xff | (block[offset + 1] & 0xff) << 8)));
        }
        return Math.min(255, Math.round(peak * 255.0F / 32768.0F));
    }

    /**
     * Writes the recording's peaks file to tmp, one byte per full 3200-byte block of PCM (a FLAC
     * is decoded first), and returns the peaks read back from it. The cancelled flag is checked
     * on every chunk.
     */
    public static JsonArray writePeaks(WavReader reader, File tmp, AtomicBoolean cancelled) throws IOException {
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            byte[] block = new byte[3200];
            int[] filled = {0};
            // A partial block is carried across chunks in filled[0], an array so the lambda can
            // change it. A 65536-byte chunk emits 20 peaks and leaves 1536 bytes waiting, and a
            // final partial block never produces a peak.
            ChunkSink sink = (length, chunk) -> {
                for (int offset = 0; offset < length;) {
                    int take = Math.min(length - offset, block.length - filled[0]);
                    System.arraycopy(chunk, offset, block, filled[0], take);
                    filled[0] += take;
                    offset += take;
                    if (filled[0] == block.length) {
                        out.write(peakByte(block));
                        filled[0] = 0;
                    }
                }
            };
            if ("audio/flac".equals(reader.mimeType)) {
                FlacDecoder.decodeToPcm(reader.file, cancelled, sink);
            } else {
                // Skips the 44-byte WAV header so only sample data reaches the sink.
                reader.raf.seek(44L);
                byte[] chunk = new byte[65536];
                for (int read; (read = reader.raf.read(chunk)) > 0;) {
                    if (cancelled.get()) throw new IOException("recording_cancelled");
                    sink.accept(read, chunk);
                }
            }
            out.getFD().sync();
        }
        return computePeaks(tmp);
    }

    /**
     * Signals every running transcode and peaks job to stop; the jobs holding the flags react on
     * their own.
     */
    public Object disposeWork() {
        // The flags stay in their maps; nothing here removes entries or waits for the jobs.
        for (AtomicBoolean cancelled : activeTranscodes.values()) cancelled.set(true);
        for (AtomicBoolean cancelled : peaksCancelled.values()) cancelled.set(true);
        return null;
    }

    /**
     * Drops one hold of the reader's recording. When the last one goes, a pending delete is
     * finished, or the .wav is dropped once the transcode is done.
     */
    public Object releaseHold(WavReader reader) throws IOException {
        // A reader with no recorded hold counts as one, so its release drops straight to zero.
        int remaining = holdCounts.getOrDefault(reader.key, 1) - 1;
        if (remaining > 0) {
            holdCounts.put(reader.key, remaining);
            return null;
        }
        holdCounts.remove(reader.key);
        File json = fileFor(reader.directory, reader.meta, ".json");
        if (json.exists()) {
            // Metadata is read from disk rather than from the reader's copy, so a delete or
            // finished transcode recorded while the reader was open is acted on.
            JsonObject current = RecordingJson.read(json);
            if (RecordingJson.getBoolean(current, "deleting")) {
                deleteFiles(reader.directory, current);
            } else if ("done".equals(RecordingJson.getString(current, "transcode", ""))) {
                Files.deleteIfExists(fileFor(reader.directory, reader.meta, ".wav").toPath());
            }
        }
        return null;
    }

}
