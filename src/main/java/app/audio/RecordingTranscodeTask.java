/*
 * Serves as two callbacks: a Play Billing purchase-query listener that reconciles live purchases
 * with a stored order, and an export job that finishes a FLAC transcode for a recording. As a
 * listener, it races QueryTimeoutTask through the shared started flag, gathers purchase tokens
 * from the order record and from matching purchases, and resolves with the order's status. As a
 * job, it publishes the .flac.tmp output or records a failure in the recording's metadata, always
 * deletes the temporary file, and may ask the store to start the next transcode in each
 * initialized scope.
 */
package app.audio;

import app.media.RecordingJson;
import app.recording.ExportJob;
import app.recording.RecordingStore;
import app.store.PurchaseStore;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The constructor decides the role. With a PurchaseStore this is a purchase-query callback.
 * With a RecordingStore it finishes a transcode (run). The fields hold different types in each
 * role, so calling the other role's method fails on a cast.
 */
public final class RecordingTranscodeTask implements PurchasesResponseListener, ExportJob<Object> {
    /**
     * Fields by role: params is the PluginCall or the recording JSON, key is the order number or
     * the recording key, target is the timeout task or the directory, error is the productId or
     * the transcode exception, and owner is the store.
     */
    public final Object params;
    public final String key;
    public final Object target;
    public final Serializable error;
    public final Object owner;

    public RecordingTranscodeTask(RecordingStore store, String key, File dir, JsonObject recording, AtomicBoolean started, Exception error) {
        this.owner = store;
        this.key = key;
        this.target = dir;
        this.params = recording;
        this.started = started;
        this.error = error;
    }

    public RecordingTranscodeTask(PurchaseStore store, AtomicBoolean started, QueryTimeoutTask timeoutTask, PluginCall call, String orderNo, String productId) {
        this.owner = store;
        this.started = started;
        this.target = timeoutTask;
        this.params = call;
        this.key = orderNo;
        this.error = productId;
    }

    /**
     * In the purchase role this is the flag shared with QueryTimeoutTask. In the transcode role, a
     * set flag makes run mark the recording pending instead of publishing or failing it.
     */
    public final AtomicBoolean started;

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        PurchaseStore store = (PurchaseStore) this.owner;
        // Losing the race means the timeout has already rejected the call, so this late answer is
        // dropped.
        if (!started.compareAndSet(false, true)) return;
        // Cancels the pending timeout and takes over the single pendingQueries decrement that the
        // timeout would otherwise have made.
        store.handler.removeCallbacks((QueryTimeoutTask) this.target);
        store.pendingQueries.decrementAndGet();
        int responseCode = billingResult.getResponseCode();
        PluginCall call = (PluginCall) this.params;
        if (responseCode != 0) {
            call.reject("Purchase query unavailable", null, null, null);
            return;
        }
        HashSet<String> purchaseTokens = new HashSet<>();
        String orderNo = this.key;
        JSONObject record = store.readOrder(orderNo);
        // The stored token counts only when the caller is the order's owner.
        if (Objects.equals(call.getString("owner", null), record.optString("owner"))
                && record.has("purchaseToken")) {
            purchaseTokens.add(record.optString("purchaseToken"));
        }
        for (Purchase purchase : purchases) {
            if (purchase.getAccountIdentifiers() != null && orderNo.equals(purchase.getAccountIdentifiers().getObfuscatedProfileId())
                    && purchase.getProducts().contains((String) this.error)) {
                purchaseTokens.add(purchase.getPurchaseToken());
            }
        }
        // The set collapses duplicates, so a stored token that equals a live purchase's token
        // counts once. Two different tokens mean conflicting purchases, and the call is rejected.
        if (purchaseTokens.size() > 1) {
            call.reject("Multiple purchases require review", null, null, null);
            return;
        }
        JSObject result = new JSObject();
        // Status comes only from the stored state, even when a token was found. For example, a
        // PREPARED order with one matching purchase resolves NOT_STARTED together with that
        // purchaseToken.
        result.put("status", "STARTED".equals(record.optString("state")) ? "PENDING" : "NOT_STARTED");
        if (!purchaseTokens.isEmpty()) result.put("purchaseToken", purchaseTokens.iterator().next());
        call.resolve(result);
    }

    @Override
    public Object run() {
        try {
            RecordingStore store = (RecordingStore) owner;
            // The key leaves activeTranscodes before any other step, so even a run that later
            // throws no longer counts as active.
            store.activeTranscodes.remove(key);
            File dir = (File) this.target;
            JsonObject recording = (JsonObject) this.params;
            File outputFile = RecordingStore.fileFor(dir, recording, ".flac.tmp");
            JsonObject metadata = RecordingStore.readRecording(dir, RecordingJson.getString(recording, "id", ""));
            Exception error = (Exception) this.error;
            try {
                // With started clear, the output is either published or recorded as failed; with
                // it set, the recording is only marked pending.
                if (!started.get()) {
                    HashMap<String, Integer> attemptsByRecording = store.transcodeAttempts;
                    boolean moved = false;
                    if (error == null) {
                        try {
                            // With ATOMIC_MOVE, a file system that cannot move atomically makes
                            // Files.move throw, and the catch below turns that into the failure
                            // path.
                            Files.move(outputFile.toPath(), RecordingStore.fileFor(dir, recording, ".flac").toPath(),
                                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                            metadata.addProperty("dir", RecordingJson.getString(recording, "id", "") + ".flac");
                            metadata.addProperty("mimeType", "audio/flac");
                            metadata.addProperty("transcode", "done");
                            metadata.addProperty("state", "ready");
                            metadata.remove("lastErrorCode");
                            RecordingStore.writeMetadata(dir, metadata);
                            // Success clears the in-memory attempt count for this recording.
                            attemptsByRecording.remove(key);
                            moved = true;
                        } catch (Exception e) {
                            // A failed move is recorded the same way as a failed transcode.
                        }
                    }
                    if (!moved) {
                        // The count continues from the larger of the persisted and in-memory
                        // values, so the map being empty after a restart does not reset it. For
                        // example, metadata 2 and memory 3 store 4.
                        int attempts = (int) Math.max(RecordingJson.getLong(metadata, "transcodeAttempts"),
                                attemptsByRecording.getOrDefault(key, 0)) + 1;
                        attemptsByRecording.put(key, attempts);
                        // A failed transcode points the recording back at its .wav file.
                        metadata.addProperty("dir", RecordingJson.getString(recording, "id", "") + ".wav");
                        metadata.addProperty("mimeType", "audio/wav");
                        metadata.addProperty("transcode", "failed");
                        metadata.addProperty("transcodeAttempts", attempts);
                        metadata.addProperty("lastErrorCode", "recording_transcode_failed");
                        RecordingStore.writeMetadata(dir, metadata);
                    }
                    // This reads the metadata just written, so "done" here means the move
                    // succeeded in this run.
                    if ("done".equals(RecordingJson.getString(metadata, "transcode", ""))
                            && !store.failedTranscodes.containsKey(key)) {
                        Files.deleteIfExists(RecordingStore.fileFor(dir, recording, ".wav").toPath());
                    }
                } else {
                    metadata.addProperty("transcode", "pending");
                    RecordingStore.writeMetadata(dir, metadata);
                }
            } finally {
                // The temporary output is removed whether publishing succeeded, failed or threw;
                // after a successful move the file is already gone.
                Files.deleteIfExists(outputFile.toPath());
            }

            // The queue advances after a clean transcode or a pending mark. A transcode error
            // stops it, but a move failure with no error still lets it continue.
            if (error == null || started.get()) {
                // Iterating over a copy keeps the loop valid even if startNextTranscode changes
                // initializedScopes.
                for (String scope : new ArrayList<>(store.initializedScopes)) {
                    store.startNextTranscode(scope);
                }
            }
            return null;
        } catch (Throwable thrown) {
            // Any failure, including an IOException from the file steps, reaches the caller
            // unchanged rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
