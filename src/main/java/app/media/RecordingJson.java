package app.media;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Reading and writing of the recordings' JSON files and WAV headers, and the checks on their
 * names.
 */
public final class RecordingJson {
    private RecordingJson() {
    }

    private static JsonElement primitive(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value : null;
    }

    /** The value as a string; absent or not a primitive gives the default. */
    public static String getString(JsonObject object, String key, String defaultValue) {
        JsonElement value = primitive(object, key);
        return value == null ? defaultValue : value.getAsString();
    }

    /** The value as a long; absent or not a primitive gives 0. */
    public static long getLong(JsonObject object, String key) {
        JsonElement value = primitive(object, key);
        return value == null ? 0L : value.getAsLong();
    }

    /** The value as a boolean; absent or not a primitive gives false. */
    public static boolean getBoolean(JsonObject object, String key) {
        JsonElement value = primitive(object, key);
        return value != null && value.getAsBoolean();
    }

    /** Reads a JSON object; a missing file or anything but an object fails. */
    public static JsonObject read(File file) throws IOException {
        if (!file.isFile()) throw new IOException("recording_missing");
        try {
            JsonElement value = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            if (!value.isJsonObject()) throw new IOException("recording_metadata_invalid");
            return value.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("recording_metadata_invalid");
        }
    }

    /**
     * Writes the object to "&lt;file&gt;.tmp", syncs it and moves it over the file, so readers see
     * either the old or the new content.
     */
    public static void write(File file, JsonObject object) throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(object.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /** The file of that name in dir; only one plain name is accepted. */
    public static File resolve(File dir, String name) throws IOException {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
            throw new IOException("recording_invalid_path");
        }
        return new File(dir, name);
    }

    /** Ids (and tokens) are 1 to 128 letters, digits, '_' or '-'. */
    public static void checkId(String id) throws IOException {
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,128}")) throw new IOException("recording_invalid_id");
    }

    /** The 44-byte header of a 16 kHz mono 16-bit PCM WAV holding dataBytes of audio. */
    public static byte[] wavHeader(long dataBytes) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + dataBytes))
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataBytes);
        return header.array();
    }
}
