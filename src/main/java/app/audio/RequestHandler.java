/*
 * Callback that answers a string request with an object and may throw IOException or
 * JSONException; RecordingStorageTask implements it.
 */
package app.audio;

import java.io.IOException;

import org.json.JSONException;

public interface RequestHandler {
    Object handle(String request) throws IOException, JSONException;
}
