/*
 * Exposes recording storage, playback and export to the web layer as a Capacitor plugin named
 * RecordingStorage. Most calls go through scoped, which first reads the WebView URL and server
 * base path on the UI thread. It then derives a hashed per-user scope on the store's IO thread,
 * runs the action, and resolves the call with a {"value": ...} object. Playback commands are
 * posted to the player's handler. An export walks from the UI thread to the IO thread, back to the
 * UI thread for a document picker, and then to a dedicated writer thread. The volatile accessEpoch
 * counter is bumped on revoke and destroy, and each request compares the value it captured at the
 * start, so work begun before a revoke is refused.
 */
package com.velnenor.ai;

import app.recording.PlayStartTask;
import app.recording.PlayerCommandTask;
import app.recording.RecordingPlayer;
import app.recording.RecordingStore;
import app.recording.WavReader;

import app.media.RecordingJson;

import app.audio.RecordingSession;
import app.audio.RequestHandler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

@CapacitorPlugin(name = "RecordingStorage")
public final class RecordingStoragePlugin extends Plugin {
	/**
	 * Shared store instance from RecordingStore.getInstance; assigned in load, so every other
	 * method assumes load has already run.
	 */
	private RecordingStore store;
	private RecordingPlayer playback;
	/**
	 * Single worker thread, so at most one export file copy runs at a time; it is shut down in
	 * handleOnDestroy.
	 */
	private final ExecutorService exports = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "RecordingExport"));
	/**
	 * Export in progress, touched on the UI thread; it holds a placeholder session with no file
	 * while the recording is opened, then the loaded session, and null when idle.
	 */
	private RecordingSession pendingExport;
	/**
	 * Revocation counter read without locking; requests capture it early and compare it later, so
	 * work started before revokePlayback or destroy fails with recording_access_revoked.
	 */
	private volatile long accessEpoch;

	@Override
	public void load() {
		store = RecordingStore.getInstance(getContext());
		// Player events are forwarded to the web layer under the single event name "playback".
		playback = new RecordingPlayer(getContext(), store, event -> notifyListeners("playback", event));
		// Store events keep their own names; a payload that fails to parse as JSON is dropped
		// rather than breaking the store's caller.
		store.listener = (event, json) -> {
			try {
				notifyListeners(event, new JSObject(json));
			} catch (JSONException ignored) {
			}
		};
	}

	@Override
	public void handleOnPause() {
		// Pausing is posted to the player's handler, so it runs in order with queued play and
		// control tasks.
		playback.handler.post(playback::pause);
	}

	@Override
	public void handleOnDestroy() {
		// Bumping the epoch first makes any in-flight scoped call, play or export check fail once
		// it next compares epochs.
		accessEpoch++;
		playback.handler.post(playback::release);
		RecordingSession session = pendingExport;
		if (session != null) {
			session.finished.set(true);
			// A session already marked stopped is being copied on the export thread; its file is
			// left open so that thread can notice finished and close it itself.
			if (!session.stopped) close(session);
		}
		// Replaces the listener with a no-op so late store events no longer reach a destroyed
		// bridge.
		store.listener = (event, json) -> {};
		store.runOnIoThread(store::disposeWork);
		exports.shutdown();
	}

	@PluginMethod
	public void takeStartNotice(PluginCall call) {
		// Runs on the store's IO thread and resolves with value false once the handle argument
		// passes the length check; a missing or too long handle rejects with
		// recording_invalid_arguments.
		store.runOnIoThread(() -> takeStartNoticeTask(call)).whenComplete((taken, error) -> {
			if (error != null) reject(call, error);
			else {
				JSObject result = new JSObject();
				result.put("value", taken);
				call.resolve(result);
			}
		});
	}

	private Boolean takeStartNoticeTask(PluginCall call) throws IOException {
		required(call, "handle");
		return Boolean.FALSE;
	}

	@PluginMethod
	public void execute(PluginCall call) {
		// Released before the scoped hop so a queued release precedes any new recording work; this
		// check reads action directly because the switch below runs later on another thread.
		if ("begin".equals(call.getString("action", null)))
			playback.handler.post(playback::release);
		scoped(call, scope -> {
			return switch (required(call, "action")) {
				case "list" -> {
					File dir = store.openScope(scope);
					JsonArray result = new JsonArray();
					for (JsonObject metadata : RecordingStore.listRecordings(dir)) {
						// Entries flagged deleting are half-removed and hidden from the list.
						if (RecordingJson.getBoolean(metadata, "deleting")) continue;
						File audio = RecordingStore.getAudioFile(dir, metadata);
						metadata.addProperty("missing", !audio.isFile());
						metadata.addProperty("unreadable", audio.exists() && !audio.canRead());
						// The flags missing, unreadable and empty come from the files on disk and
						// the stored byte count, not from saved metadata, so they reflect the
						// state at listing time.
						metadata.addProperty("empty", RecordingJson.getLong(metadata, "bytes") == 0);
						if (store.failedTranscodes.containsKey(scope + "/" + RecordingJson.getString(metadata, "id", "")))
							metadata.addProperty("lastErrorCode", "recording_transcode_failed");
						metadata.addProperty("fileBytes", audio.length());
						metadata.addProperty("totalBytes", RecordingStore.totalBytes(dir, metadata));
						result.add(metadata);
					}
					// Listing also kicks the transcode queue for this scope.
					store.startNextTranscode(scope);
					yield result;
				}
				case "begin" -> {
					JSObject options = call.getObject("metadata", new JSObject());
					taskId(call);
					// Validates the arguments only.
					options.getString("title", "");
					if (options.has("workspaceId") && !options.isNull("workspaceId"))
						options.getLong("workspaceId");
					yield null;
				}
				case "updateTitle" -> {
					String id = required(call, "id");
					String title = required(call, "title");
					boolean finalized = call.getBoolean("final", false);
					File dir = store.openScope(scope);
					JsonObject metadata = RecordingStore.readRecording(dir, id);
					// Titles are cut to 500 characters; a 600-character title keeps its first 500.
					metadata.addProperty("title", title.substring(0, Math.min(title.length(), 500)));
					metadata.addProperty("titleFinal", finalized);
					metadata.addProperty("titleCheckedAt", System.currentTimeMillis());
					RecordingStore.writeMetadata(dir, metadata);
					yield null;
				}
				case "setAutoSave" -> {
					File dir = store.openScope(scope);
					boolean enabled = call.getBoolean("enabled", false);
					JsonObject preferences = RecordingStore.readPreferences(dir);
					preferences.addProperty("autoSaveEnabled", enabled);
					RecordingJson.write(RecordingJson.resolve(dir, "preferences.json"), preferences);
					// Resolves with the new setting, so the caller sees the stored value.
					yield enabled;
				}
				case "delete", "clear" -> {
					String action = call.getString("action", null);
					Set<String> ids = null;
					if ("delete".equals(action)) {
						JSONArray requested = call.getArray("ids");
						// A missing ids array or one longer than 10,000 entries is rejected before
						// any file is touched; each id is also validated by checkId.
						if (requested == null || requested.length() > 10_000) throw new IOException("recording_invalid_ids");
						ids = new HashSet<>();
						for (int i = 0; i < requested.length(); i++) {
							String id = requested.getString(i);
							RecordingJson.checkId(id);
							ids.add(id);
						}
					}
					long freed = 0;
					int deleted = 0, failed = 0, skipped = 0;
					File recordings = store.openScope(scope);
					for (JsonObject metadata : RecordingStore.listRecordings(recordings)) {
						String id = RecordingJson.getString(metadata, "id", "");
						// For "clear", ids stays null and every recording in the scope is a
						// candidate.
						if (ids != null && !ids.contains(id)) continue;
						String key = scope + "/" + id;
						// Recordings being transcoded or holding a hold count are counted as
						// skipped and left intact.
						if (!store.activeTranscodes.containsKey(key) && !store.holdCounts.containsKey(key)) {
							try {
								// The task id is recorded in deletedTasks before the files go, and
								// duplicates are not added twice.
								JsonObject preferences = RecordingStore.readPreferences(recordings);
								var deletedTasks = preferences.has("deletedTasks")
										? (JsonArray) preferences.get("deletedTasks") : new JsonArray();
								var taskId = new JsonPrimitive(RecordingJson.getLong(metadata, "taskId"));
								if (!deletedTasks.contains(taskId)) deletedTasks.add(taskId);
								preferences.add("deletedTasks", deletedTasks);
								RecordingJson.write(RecordingJson.resolve(recordings, "preferences.json"), preferences);
								// The deleting flag is saved before the files are removed, so a
								// failure midway leaves an entry that list hides.
								metadata.addProperty("deleting", true);
								RecordingStore.writeMetadata(recordings, metadata);
								// Size is measured before deletion, since afterwards the files are
								// gone and would count as zero.
								long bytes = RecordingStore.totalBytes(recordings, metadata);
								RecordingStore.deleteFiles(recordings, metadata);
								// A deleted recording no longer counts as a failed transcode.
								store.failedTranscodes.remove(key);
								freed += bytes;
								deleted++;
							} catch (Exception ignored) {
								failed++;
							}
						} else skipped++;
					}
					JsonObject result = new JsonObject();
					result.addProperty("deletedCount", deleted);
					result.addProperty("freedBytes", freed);
					result.addProperty("failedCount", failed);
					result.addProperty("skippedCount", skipped);
					JSObject progress = new JSObject();
					progress.put("scope", call.getObject("scope", null));
					progress.put("result", new JSObject(result.toString()));
					// The same totals are pushed as a deleteProgress event, tagged with the raw
					// scope object from the call rather than the hashed scope.
					notifyListeners("deleteProgress", progress);
					yield result;
				}
				case "peaks" -> {
					String id = required(call, "id");
					File peaksDir = store.openScope(scope);
					JsonObject metadata = RecordingStore.readRecording(peaksDir, id);
					File peaksFile = RecordingStore.fileFor(peaksDir, metadata, ".peaks");
					// A cached peaks file is reused only when its length equals the recording's
					// byte count divided by 3200 with integer division; for example, 3,200,000
					// bytes needs a 1,000-byte peaks file.
					if (peaksFile.isFile() && peaksFile.length() == RecordingJson.getLong(metadata, "bytes") / 3200L) {
						yield CompletableFuture.completedFuture(RecordingStore.computePeaks(peaksFile));
					}
					String key = scope + "/" + id;
					// A second request for the same recording shares the future of the one already
					// running instead of starting another.
					if (store.peaksInFlight.containsKey(key)) yield store.peaksInFlight.get(key);
					WavReader wavFile = store.openForPlayback(scope, id);
					var future = new CompletableFuture<JsonArray>();
					var cancelled = new AtomicBoolean();
					store.peaksInFlight.put(key, future);
					store.peaksCancelled.put(key, cancelled);
					File writing = RecordingStore.fileFor(peaksDir, metadata, ".peaks.tmp");
					// Peaks are written to a .tmp file and renamed into place, so a readable
					// .peaks file is only ever a finished one.
					store.transcodeExecutor.execute(() -> {
						try {
							JsonArray generated = RecordingStore.writePeaks(wavFile, writing, cancelled);
							// The cancel flag is registered under the key in peaksCancelled; if it
							// is set once writing ends, the temporary file is discarded through
							// the failure path.
							if (cancelled.get()) throw new CancellationException();
							if (!writing.renameTo(peaksFile)) throw new IOException("recording_peaks_failed");
							wavFile.close();
							store.peaksInFlight.remove(key);
							store.peaksCancelled.remove(key);
							future.complete(generated);
						} catch (Throwable failure) {
							writing.delete();
							try {
								wavFile.close();
							} catch (Exception ignored) {
							}
							store.peaksInFlight.remove(key);
							store.peaksCancelled.remove(key);
							future.completeExceptionally(failure);
						}
					});
					// A future result is resolved by runScopedSafe only when it completes.
					yield future;
				}
				case "info" -> {
					File infoDir = store.openScope(scope);
					long used = 0, completed = 0;
					int files = 0;
					boolean lastError = false;
					for (JsonObject metadata : RecordingStore.listRecordings(infoDir)) {
						// Deleting entries are included here, unlike in list, so usedBytes covers
						// everything still on disk.
						long bytes = RecordingStore.totalBytes(infoDir, metadata);
						used += bytes;
						files++;
						completed += bytes;
						// lastError is true if any recording has a saved error code or a failed
						// transcode for this scope.
						if (metadata.has("lastErrorCode")
								|| store.failedTranscodes.containsKey(scope + "/" + RecordingJson.getString(metadata, "id", "")))
							lastError = true;
					}
					JsonObject result = new JsonObject();
					result.addProperty("usedBytes", used);
					result.addProperty("completedBytes", completed);
					result.addProperty("fileCount", files);
					// usedBytes and completedBytes are the same sum, and activeCount is always 0.
					result.addProperty("activeCount", 0);
					result.addProperty("autoSaveEnabled", RecordingJson.getBoolean(RecordingStore.readPreferences(infoDir), "autoSaveEnabled"));
					result.addProperty("lastError", lastError);
					yield result;
				}
				case "taskEnded" -> {
					long taskId = taskId(call);
					File taskDir = store.openScope(scope);
					for (JsonObject metadata : RecordingStore.listRecordings(taskDir)) {
						if (RecordingJson.getLong(metadata, "taskId") == taskId && !RecordingJson.getBoolean(metadata, "deleting")) {
							// The end time is stamped only once, so repeated taskEnded calls keep
							// the first time.
							if (!metadata.has("taskEndedAt"))
								metadata.addProperty("taskEndedAt", System.currentTimeMillis());
							// Only recordings whose transcode is not "done" are marked pending,
							// then the queue is started.
							if (!"done".equals(RecordingJson.getString(metadata, "transcode", "none")))
								metadata.addProperty("transcode", "pending");
							RecordingStore.writeMetadata(taskDir, metadata);
						}
					}
					store.startNextTranscode(scope);
					yield null;
				}
				// An unknown action rejects with this code, which reject passes through unchanged.
				default -> throw new IOException("recording_unknown_action");
			};
		});
	}

	@PluginMethod
	public void revokePlayback(PluginCall call) {
		// Bumping the epoch invalidates running scoped calls and plays; revokeExports runs on the
		// UI thread because it reads pendingExport there.
		accessEpoch++;
		playback.handler.post(playback::release);
		getActivity().runOnUiThread(() -> revokeExports(call));
	}

	@PluginMethod
	public void play(PluginCall call) {
		// The epoch is captured here, on the calling thread, before the UI and IO hops.
		long epoch = accessEpoch;
		scoped(call, scope -> {
			String token = required(call, "token"); RecordingJson.checkId(token);
			double position = call.getDouble("position", 0.0);
			double rate = call.getDouble("rate", 1.0);
			// Position must be finite and not negative, and rate must be between 0.5 and 2
			// inclusive; for example, rate 2.5 or position -1 rejects with
			// recording_invalid_playback.
			if (!Double.isFinite(position) || position < 0 || !Double.isFinite(rate) || rate < .5 || rate > 2)
				throw new IOException("recording_invalid_playback");
			WavReader wavFile = store.openForPlayback(scope, required(call, "id"));
			// Checked again after the slow file open, so a revoke that lands during the open
			// closes the reader instead of starting playback.
			if (epoch != accessEpoch) {
				wavFile.close();
				throw new IOException("recording_access_revoked");
			}
			CompletableFuture<Void> future = new CompletableFuture<>();
			playback.handler.post(new PlayStartTask(playback, wavFile, token, future, rate, position));
			// The call resolves once playback is queued.
			future.exceptionally(error -> null);
			return null;
		});
	}

	@PluginMethod
	public void controlPlayback(PluginCall call) {
		try {
			double value = call.getDouble("value", 0.0);
			String action = required(call, "action");
			// Only the "rate" action is range-checked; other actions need just a finite value.
			if (!Double.isFinite(value) || (action.equals("rate") && (value < .5 || value > 2)))
				throw new IOException("recording_invalid_playback");
			String token = required(call, "token");
			CompletableFuture<Void> future = new CompletableFuture<>();
			playback.handler.post(new PlayerCommandTask(playback, token, action, value, future));
			// Resolves only after the player task completes the future on the player's handler.
			future.whenComplete((ignored, error) -> {
				if (error != null) reject(call, error);
				else call.resolve();
			});
		} catch (Exception error) {
			reject(call, error);
		}
	}

	@PluginMethod
	public void finish(PluginCall call) {
		try {
			required(call, "handle");
			// Waits for any work holding the store's lock.
			synchronized (store) {
			}
		} catch (Exception error) {
			reject(call, error);
			return;
		}
		store.runOnIoThread(() -> {
			required(call, "handle");
			return null;
		}).whenComplete((ignored, error) -> {
			if (error != null) reject(call, error);
			else call.resolve();
		});
	}

	@PluginMethod
	public void exportFile(PluginCall call) {
		// Captured before the UI hop and carried through each export step for the revocation
		// checks.
		long epoch = accessEpoch;
		getActivity().runOnUiThread(() -> {
			// Only one export may be pending; a second request is rejected at once with
			// recording_export_busy.
			if (pendingExport != null) {
				call.reject("recording_export_busy", null, null, null);
				return;
			}
			String server = getBridge().getWebView().getUrl();
			String dataDirectory = getBridge().getServerBasePath();
			// The placeholder session with no file reserves pendingExport while the recording is
			// opened on the IO thread.
			RecordingSession session = this.pendingExport = new RecordingSession(null, epoch);
			// Resolve the environment and open the recording off the UI thread.
			store.runOnIoThread(() -> resolveExportFile(call, server, dataDirectory))
					.whenComplete((wavFile, error) -> onExportFileCallback(session, call, epoch, wavFile, error));
		});
	}

	private void onExportFileReady(Throwable error,
			RecordingSession openedSession, PluginCall call, WavReader loaded,
			long epoch) {
		if (error != null) {
			close(openedSession);
			reject(call, error);
			return;
		}
		RecordingSession session = new RecordingSession(loaded, epoch);
		// The export is abandoned if the epoch changed, the placeholder was marked finished by
		// revoke or destroy, or another session replaced it while the file was opening.
		if (epoch != accessEpoch || openedSession.finished.get() || pendingExport != openedSession) {
			close(session); close(openedSession);
			call.reject("recording_access_revoked", null, null, null);
			return;
		}
		pendingExport = session;
		try {
			// Control characters and \ / : * ? " < > | become underscores, an empty result becomes
			// "Recording", and the name is cut to 90 characters; for example, "a/b" becomes
			// "a_b.wav".
			String base = session.file.title.replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", "_");
			if (base.isEmpty()) base = "Recording";
			base = base.substring(0, Math.min(90, base.length()));
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
					.setType(session.file.mimeType)
					.putExtra(Intent.EXTRA_TITLE, base + (session.file.mimeType.equals("audio/flac") ? ".flac" : ".wav"));
			startActivityForResult(call, intent, "exportResult");
		} catch (Exception cause) {
			close(session);
			reject(call, cause);
		}
	}

	@ActivityCallback
	private void exportResult(PluginCall call, ActivityResult result) {
		RecordingSession session = pendingExport;
		// A result with no session, or a session whose file is still null, means the export was
		// revoked or replaced before the picker returned.
		if (session == null || session.file == null) {
			if (call != null) call.reject("recording_export_revoked", null, null, null);
			return;
		}
		if (call == null || result.getResultCode() != Activity.RESULT_OK
				|| result.getData() == null || result.getData().getData() == null) {
			// A cancelled picker or missing URI closes the session and resolves with value false
			// instead of rejecting.
			close(session);
			if (call != null) {
				JSObject response = new JSObject();
				response.put("value", false);
				call.resolve(response);
			}
			return;
		}
		Uri destination = result.getData().getData();
		// Marking the session stopped hands ownership of the open file to the export thread, so
		// revoke and destroy only set finished and do not close it mid-copy.
		session.stopped = true;
		exports.execute(() ->
				writeExportFile(destination, session, call));
	}

	private void writeExportFile(Uri destination, RecordingSession session, PluginCall call) {
		// The "wt" mode truncates an existing document before writing.
		try (OutputStream output = getContext().getContentResolver().openOutputStream(destination, "wt")) {
			if (output == null) throw new IOException("recording_export_failed");
			byte[] buffer = new byte[64 * 1024];
			for (long remaining = session.file.size; remaining > 0;) {
				// Revocation is checked before each 64 KiB block, so a revoke stops the copy
				// within one block.
				if (session.finished.get() || session.epoch != accessEpoch) throw new IOException("recording_access_revoked");
				int read = session.file.read(buffer);
				// Reaching end of stream before the recorded size is copied counts as an
				// incomplete export.
				if (read < 0) throw new IOException("recording_export_incomplete");
				output.write(buffer, 0, read);
				remaining -= read;
			}
			output.flush();
		} catch (Exception error) {
			try {
				// On any failure the partly written document is deleted so no truncated file is
				// left at the destination.
				DocumentsContract.deleteDocument(getContext().getContentResolver(), destination);
			} catch (Exception ignored) {
			}
			reject(call, error);
			getActivity().runOnUiThread(() -> close(session));
			return;
		}
		// Checked once more after the final flush, since a revoke may arrive after the last block
		// was written.
		if (session.finished.get() || session.epoch != accessEpoch) {
			try {
				DocumentsContract.deleteDocument(getContext().getContentResolver(), destination);
			} catch (Exception ignored) {
			}
			call.reject("recording_access_revoked", null, null, null);
		} else {
			JSObject response = new JSObject();
			response.put("value", true);
			call.resolve(response);
		}
		// Closing runs on the UI thread, which is where pendingExport is read and cleared.
		getActivity().runOnUiThread(() -> close(session));
	}

	private void scoped(PluginCall call, RequestHandler handler) {
		long epoch = accessEpoch;
		// The epoch is captured on the calling thread, then work hops to the UI thread, because
		// the WebView URL must be read there.
		getActivity().runOnUiThread(() -> runScopedSafe(epoch, handler, call));
	}

	private void runScopedSafe(long epoch, RequestHandler handler, PluginCall call) {
		// Read the bridge state on the UI thread; the store work runs off it.
		String server = getBridge().getWebView().getUrl();
		String dataDirectory = getBridge().getServerBasePath();
		store.runOnIoThread(() -> scopedAccess(epoch, handler, call, server, dataDirectory))
				.whenComplete((result, error) -> {
			if (error != null) {
				reject(call, error);
				return;
			}
			// A handler result that is itself a CompletableFuture, as in peaks, is awaited; any
			// other value resolves immediately.
			CompletableFuture<?> pending = result instanceof CompletableFuture
					? (CompletableFuture<?>) result : CompletableFuture.completedFuture(result);
			pending.whenComplete((resolved, failure) -> {
				if (failure != null) reject(call, failure);
				else try {
					call.resolve(value(resolved));
				} catch (Exception cause) {
					reject(call, cause);
				}
			});
		});
	}

	private Object scopedAccess(long epoch, RequestHandler handler, PluginCall call, String server, String dataDirectory)
			throws IOException, NoSuchAlgorithmException, JSONException {
		// The epoch check runs on the IO thread just before the handler, rejecting requests that
		// were queued before a revoke.
		if (epoch != accessEpoch) throw new IOException("recording_access_revoked");
		return handler.handle(scope(call, environment(server, dataDirectory)));
	}

	private String scope(PluginCall call, String environment) throws IOException, NoSuchAlgorithmException {
		var scopeObject = call.getObject("scope", null);
		if (scopeObject == null) throw new IOException("recording_invalid_scope");
		String region = scopeObject.getString("region", null);
		long userId = positiveInteger(scopeObject, "userId");
		// region must be "cn" or "global", and userId at most 2^53-1, the largest integer a
		// JavaScript number holds exactly.
		if (environment == null || environment.isEmpty() || (!"cn".equals(region) && !"global".equals(region))
				|| userId <= 0 || userId > 9_007_199_254_740_991L) throw new IOException("recording_invalid_scope");
		// The scope is the hex SHA-256 of environment, region and userId joined with colons,
		// always 64 lowercase characters; for example, region "cn" and user 42 hash environment +
		// ":cn:42".
		byte[] raw = MessageDigest.getInstance("SHA-256").digest((environment + ":" + region + ":" + userId).getBytes(StandardCharsets.UTF_8));
		StringBuilder result = new StringBuilder();
		for (byte value : raw) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
		return result.toString();
	}

	private String environment(String url, String dataDirectory) throws IOException {
		Uri uri = Uri.parse(url == null ? "" : url);
		String host = uri.getHost();
		if (host == null) throw new IOException("recording_environment_unknown");
		if (host.equals("localhost")) {
			// The local origin takes its environment from release-version.json: from the server base path when it is absolute, else from the bundled assets.
			try (var input = dataDirectory != null && new File(dataDirectory).isAbsolute()
					? new FileInputStream(new File(dataDirectory, "release-version.json"))
					: getContext().getAssets().open("public/release-version.json")) {
				// Reading into a buffer one byte larger than the limit lets the size check below
				// tell an exactly 8192-byte manifest from a larger one that filled all 8193 bytes.
				byte[] bytes = new byte[8193]; int size = 0;
				while (size < bytes.length) {
					int read = input.read(bytes, size, bytes.length - size);
					if (read <= 0) break; size += read;
				}
				if (size <= 0 || size > 8192) throw new IOException("recording_environment_unknown");
				String manifest = new String(bytes, 0, size, StandardCharsets.UTF_8);
				String scope = RecordingJson.getString(JsonParser.parseReader(new StringReader(manifest)).getAsJsonObject(), "recordingEnvironment", "");
				var declared = Uri.parse(scope);
				// The declared environment must be an http or https URL with a host, and it is
				// returned unchanged as the environment string.
				if (declared.getHost() == null || (!"https".equals(declared.getScheme())
						&& !"http".equals(declared.getScheme())))
					throw new IOException("recording_environment_unknown");
				return scope;
			}
		}
		// Any other origin must be https and one of the three app hosts the pattern allows; it
		// becomes "remote:" plus the host.
		if (!host.matches("app(?:-dev|-test)?\\.recorder\\.example") || !"https".equals(uri.getScheme()))
			throw new IOException("recording_environment_unknown");
		return "remote:" + host;
	}

	private JSObject value(Object result) throws JSONException {
		// Gson serializes the result, so null yields {"value":null} and a JsonArray is embedded as
		// a JSON array.
		return new JSObject("{\"value\":" + new Gson().toJson(result) + "}");
	}

	private void reject(PluginCall call, Throwable error) {
		Throwable cause = error;
		while (cause.getCause() != null) cause = cause.getCause();
		String message = cause.getMessage();
		// Only messages of the form recording_ followed by lowercase letters and underscores, or
		// RECORDING_LOW_SPACE, reach the caller; anything else becomes recording_operation_failed.
		if (message == null || !message.matches("recording_[a-z_]+") && !message.equals("RECORDING_LOW_SPACE"))
			message = "recording_operation_failed";
		call.reject(message, message, null, null);
	}

	private WavReader resolveExportFile(PluginCall call, String server, String dataDirectory) throws IOException,
			NoSuchAlgorithmException {
		// Same scope derivation as scoped calls, without an epoch check; the epoch is compared
		// after the file opens.
		return store.openForPlayback(scope(call, environment(server, dataDirectory)), required(call, "id"));
	}

	private void onExportFileCallback(RecordingSession session, PluginCall call, long epoch, WavReader loaded, Throwable error) {
		getActivity().runOnUiThread(() -> onExportFileReady(error, session, call, loaded, epoch));
	}

	private void revokeExports(PluginCall call) {
		RecordingSession session = pendingExport;
		if (session != null) {
			session.finished.set(true);
			// A stopped session is owned by the export thread, and a placeholder has no file yet;
			// in both cases only the finished flag is set.
			if (!session.stopped && session.file != null) {
				try {
					session.file.close();
				} catch (Exception ignored) {
				}
			}
		}
		call.resolve();
	}

	private void close(RecordingSession session) {
		if (session.file != null) {
			try {
				session.file.close();
			} catch (Exception ignored) {
			}
		}
		// pendingExport is cleared only when it still points at this session, so closing a stale
		// session never drops a newer export.
		if (pendingExport == session) pendingExport = null;
	}

	private long taskId(PluginCall call) throws IOException {
		return positiveInteger(call.getData(), "taskId");
	}

	private long positiveInteger(JSObject data, String name) throws IOException {
		Object raw = data.opt(name);
		// Accepts only JSON numbers that are finite, positive, whole and at most 2^53-1; for
		// example, 42.0 returns 42, while 0, 1.5 or the string "42" reject.
		if (!(raw instanceof Number number)) throw new IOException("recording_invalid_arguments");
		double value = number.doubleValue(); long rounded = number.longValue();
		if (!Double.isFinite(value) || value <= 0 || value > 9_007_199_254_740_991D || value != Math.rint(value))
			throw new IOException("recording_invalid_arguments");
		return rounded;
	}

	private String required(PluginCall call, String name) throws IOException {
		String value = call.getString(name, null);
		// A missing value or one longer than 1000 characters rejects with
		// recording_invalid_arguments.
		if (value == null || value.length() > 1000) throw new IOException("recording_invalid_arguments");
		return value;
	}
}
