package sorting;

import app.media.RecordingJson;

import com.google.gson.JsonObject;

import java.util.Comparator;

/**
 * Orders recordings newest task first, then by id. This is also the order in which transcodes
 * start.
 */
public final class RecordingComparator implements Comparator<JsonObject> {
    public final int kind;

    public RecordingComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(JsonObject first, JsonObject second) {
        int byTask = Long.compare(RecordingJson.getLong(second, "taskId"), RecordingJson.getLong(first, "taskId"));
        return byTask != 0 ? byTask
                : RecordingJson.getString(first, "id", "").compareTo(RecordingJson.getString(second, "id", ""));
    }
}
