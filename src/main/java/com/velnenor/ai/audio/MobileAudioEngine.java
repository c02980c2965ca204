/*
 * Runs native audio capture, an optional capture clone and up to eight decoded playbacks, with all
 * of their state changed from one control thread. Public operations go through serialize. It
 * chains each operation on a tail future, so one starts only after the previous one, including its
 * async stages, has settled. Before capture or playback starts, the code configures route
 * selection in MobileAudioRoutes, audio focus and a foreground service, and idle releases them
 * once nothing is active. Device callbacks, focus changes and capture or playback callbacks come
 * back in through control-thread posts. Results leave through the Events sink as state, route,
 * playback and diagnostic events.
 */
package com.velnenor.ai.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

/**
 * Apart from tail, which serialize's lock guards, and the volatile released flag, the engine's
 * mutable fields are read and written in tasks that run on the control thread.
 */
public final class MobileAudioEngine {
    /**
     * Sink for every outgoing event. Playback events reach it from the playback callback's own
     * thread without a control post, so an implementation may be called from more than one thread.
     */
    public interface Events {
        void emit(String event, JSObject payload);
    }

    /**
     * Thrown by configure, or returned as a failed future by policy, when audio work would start
     * in the background without permission. diagnostic always holds the gating flags.
     * audioDiagnostic is the fuller snapshot and is empty when diagnostics are off. freezeFailure
     * passes it through unchanged, so callers keep both payloads.
     */
    public static final class BackgroundStartDenied extends IllegalStateException {
        public final JSObject diagnostic;
        public final JSObject audioDiagnostic;

        BackgroundStartDenied(JSObject diagnostic, JSObject audioDiagnostic) {
            super("native_audio_background_start_denied");
            this.diagnostic = diagnostic;
            this.audioDiagnostic = audioDiagnostic;
        }
    }

    private final Context context;
    private final Events events;
    /**
     * The looper of this thread backs control, executor and the device callback, so work posted
     * through any of them runs one task at a time, in posting order.
     */
    private final HandlerThread thread = new HandlerThread("MobileAudioControl");
    private final Handler control;
    private final Executor executor;
    /**
     * Decodes for inspect and play run on this single worker, off the control thread and one at a
     * time. release stops it with shutdownNow.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private final MobileAudioRoutes routes;
    private final AudioDeviceCallback deviceCallback;
    /**
     * Last link of the serialize chain. It is always mapped to complete normally, so a failed
     * operation never blocks the one after it.
     */
    private CompletableFuture<Void> tail = CompletableFuture.completedFuture(null);

    private MobileAudioCapture capture;
    /**
     * A non-null captureId means an owner wants capture frames even while the capture itself is
     * closed. Foreground return and select use it to reopen capture.
     */
    private String captureId;
    /**
     * Sequence to resume from when a capture is rebuilt for the same owner. closeCapture copies
     * the closing capture's nextSequence here, ensureCapture passes it to attach, and startCapture
     * resets it to 0.
     */
    private long nextCaptureSequence;
    /**
     * Used as the attach rate until startCapture stores the caller's rate.
     */
    private int captureRate = 16000;
    /**
     * Started playbacks. pendingPlayers holds those still decoding or waiting to start. An id sits
     * in at most one of the two maps, because play rejects an id found in either map and
     * activatePending removes the pending entry before it inserts the player.
     */
    private final Map<String, MobileAudioPlayback> players = new HashMap<>();
    private final Map<String, PendingPlayback> pendingPlayers = new HashMap<>();

    /**
     * Set by policy. It forces duplex routing and focus even when no capture exists.
     */
    private boolean policyDuplex;
    private boolean backgroundAllowed;
    private boolean focused;
    /**
     * Duplex mode that the current focus request was built for. A different mode makes configure
     * build and request a new one.
     */
    private boolean focusDuplex;
    /**
     * Set when focus is lost. While set, configure throws and route work is skipped, until focus
     * gain, resume, select or a capture start clears it.
     */
    private boolean interrupted;
    /**
     * True while select or an automatic replay is running. Pending playbacks stay pending, and
     * player route-change callbacks are ignored, until it clears.
     */
    private boolean selectingRoute;
    /**
     * Each waitRoute poll captures this counter. Incrementing it cancels every poll in flight with
     * native_audio_route_cancelled.
     */
    private long routeOperation;
    /**
     * Bumped whenever the focus request is replaced or dropped, so the listener of an older
     * request ignores its callbacks.
     */
    private long focusGeneration;
    private AudioFocusRequest focus;

    /**
     * The thread is started before the Handler is built, because getLooper needs a running thread.
     * The device callback is registered last, with control as its handler, so device changes
     * arrive as control-thread tasks.
     */
    public MobileAudioEngine(Context context, Events events) {
        this.context = context.getApplicationContext();
        this.events = events;
        thread.start();
        control = new Handler(thread.getLooper());
        // Async stages run through this executor land on the control thread in posting order. Once
        // release has quit that thread, a stage fails with mobile_audio_session_closed instead of
        // being dropped with its future left pending.
        executor = command -> {
            if (!control.post(command)) throw new RejectedExecutionException("mobile_audio_session_closed");
        };
        routes = new MobileAudioRoutes(context);
        deviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                devicesChanged(false);
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                devicesChanged(true);
            }
        };
        routes.manager().registerAudioDeviceCallback(deviceCallback, control);
    }

    /**
     * Returns an empty object when diagnostics are disabled. Any exception while collecting is
     * swallowed, so building a snapshot never changes which error an operation reports. preCleanup
     * marks snapshots taken just before teardown.
     */
    private JSObject diagnosticSnapshot(String stage, boolean preCleanup) {
        JSObject snapshot = new JSObject();
        if (!diagnostic.enabled) return snapshot;
        try {
            // This local capture shadows the field. It holds the capture's own diagnostics map,
            // and the counters below are read from it with defaults for missing keys.
            JSObject capture = this.capture == null ? new JSObject() : this.capture.diagnostics();
            AudioDeviceInfo captureDevice = this.capture == null ? null : this.capture.actualDevice();
            long now = SystemClock.elapsedRealtime();
            snapshot.put("platform", "android")
                .put("stage", stage)
                .put("at", now)
                .put("preCleanup", preCleanup)
                .put("foreground", foreground)
                .put("backgroundAllowed", backgroundAllowed)
                .put("focused", focused)
                .put("interrupted", interrupted)
                .put("duplex", policyDuplex)
                .put("owner", captureId != null)
                .put("capture", this.capture != null && this.capture.active())
                .put("clone", this.capture != null && this.capture.hasClone())
                .put("playbacks", players.size())
                .put("pendingPlaybacks", pendingPlayers.size())
                .put("focusResult", lastFocusResult)
                .put("focusChange", lastFocusChange)
                .put("focusAgeMs", lastFocusChangeAt < 0 ? -1 : now - lastFocusChangeAt)
                .put("lifecycleAgeMs", lastForegroundChangeAt < 0
                    ? -1 : now - lastForegroundChangeAt)
                .put("audioMode", routes.manager().getMode())
                .put("inputType", captureDevice == null ? -1 : captureDevice.getType())
                .put("sdk", Build.VERSION.SDK_INT)
                .put("serviceActive", MobileAudioService.diagnosticActive)
                .put("reads", capture.optLong("capture_reads", 0))
                .put("frames", capture.optLong("capture_sequence", 0))
                .put("outstanding", capture.optLong("outstanding_frames", 0))
                .put("dropped", capture.optLong("dropped_frames", 0))
                .put("nonSilent", capture.optLong("non_silent", 0))
                .put("lastFrameAgeMs", capture.optLong("last_frame_at", -1) < 0
                    ? -1 : now - capture.optLong("last_frame_at", -1))
                .put("readFailure", capture.optString("read_failure", "none"))
                .put("readResult", capture.optInt("read_result", 0))
                .put("sampleRate", capture.optInt("capture_sample_rate", 0))
                .put("trail", diagnostic.trail()).put("suppressed", diagnostic.suppressed());
            // Each device-type list is capped at eight entries, so a system with many devices
            // cannot grow the snapshot without limit.
            JSArray inputs = new JSArray(), outputs = new JSArray();
            for (AudioDeviceInfo device : routes.manager().getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                if (inputs.length() < 8) inputs.put(device.getType());
            }
            for (AudioDeviceInfo device : routes.manager().getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (outputs.length() < 8) outputs.put(device.getType());
            }
            snapshot.put("inputs", inputs).put("outputs", outputs).put("selection", routes.diagnosticSelectionKind());
            JSArray actualOutputs = new JSArray();
            for (MobileAudioPlayback player : players.values()) {
                AudioDeviceInfo actual = player.actualDevice();
                if (actual != null && actualOutputs.length() < 8) actualOutputs.put(actual.getType());
            }
            snapshot.put("actualOutputs", actualOutputs);
            // routes.input and routes.output can throw when the selected device is gone. That case
            // is recorded as selectedAvailable false instead of losing the whole snapshot.
            try {
                AudioDeviceInfo desiredInput = routes.input();
                AudioDeviceInfo desiredOutput = routes.output();
                snapshot.put("desiredInputType", desiredInput == null ? -1 : desiredInput.getType())
                    .put("desiredOutputType", desiredOutput == null ? -1 : desiredOutput.getType())
                    .put("inputMatches", routes.matchesInput(captureDevice)).put("selectedAvailable", true);
            } catch (RuntimeException ignored) {
                snapshot.put("selectedAvailable", false);
            }
        } catch (Exception ignored) {
            // Diagnostics must not replace the operational error path.
        }
        return snapshot;
    }

    /**
     * Builds the exception for a named failure code. With diagnostics on, it is a Failure carrying
     * a pre-cleanup snapshot; with them off, it is a plain IllegalStateException whose message is
     * the code. The stage is noted in the trail either way.
     */
    private RuntimeException diagnosticFailure(String code, String stage) {
        diagnostic.note(stage, 0);
        return diagnostic.enabled
            ? new MobileAudioDiagnostics.Failure(code, diagnosticSnapshot(stage, true))
            : new IllegalStateException(code);
    }

    /**
     * Converts a failure into a Failure whose snapshot is taken now, before any cleanup changes
     * the state. It walks the cause chain to the root, stopping early at an existing Failure. A
     * Failure or BackgroundStartDenied root, or disabled diagnostics, returns the original error
     * unchanged. The root message becomes the code only when it matches the pattern:
     * mobile_audio_session_closed is kept, while "Permission denied" becomes
     * native_audio_operation_failed.
     */
    private Throwable freezeFailure(Throwable error, String stage) {
        Throwable cause = error;
        while (cause.getCause() != null && !(cause instanceof MobileAudioDiagnostics.Failure)) {
            cause = cause.getCause();
        }
        if (!diagnostic.enabled || cause instanceof MobileAudioDiagnostics.Failure
            || cause instanceof BackgroundStartDenied) return error;
        String message = cause.getMessage();
        String code = message != null && message.matches("(native_audio|mobile_audio)_[a-z_]+")
            ? message : "native_audio_operation_failed";
        JSObject snapshot = diagnosticSnapshot(stage, true)
            .put("exceptionType", MobileAudioDiagnostics.exceptionType(cause));
        return new MobileAudioDiagnostics.Failure(code, snapshot);
    }

    /**
     * The snapshot is taken on the control thread but outside serialize, so it may see an
     * operation partway through. After release quits the thread, execute throws
     * RejectedExecutionException straight to the caller.
     */
    public CompletableFuture<JSObject> operationDiagnostic(String stage) {
        CompletableFuture<JSObject> future = new CompletableFuture<>();
        executor.execute(() -> future.complete(diagnosticSnapshot(stage, false)));
        return future;
    }

    /**
     * failed is passed to permitEvent, which decides whether this event is sent at all.
     */
    private void diagnosticEvent(String stage, boolean failed) {
        try {
            if (!diagnostic.permitEvent(failed)) return;
            emit("diagnostic", diagnosticSnapshot(stage, true).put("failed", failed));
        } catch (Exception ignored) {
            // Diagnostic emission must not mask the operation result.
        }
    }

    /**
     * Unlike freezeFailure, this walks all the way to the root cause. A root Failure reuses the
     * snapshot taken where the failure happened; any other root gets a fresh snapshot. The code
     * follows the same pattern rule as freezeFailure.
     */
    private void diagnosticError(String stage, Throwable error) {
        try {
            if (!diagnostic.permitEvent(true)) return;
            Throwable cause = error;
            while (cause.getCause() != null) cause = cause.getCause();
            String message = cause.getMessage();
            String code = message != null && message.matches("(native_audio|mobile_audio)_[a-z_]+")
                ? message : "native_audio_operation_failed";
            JSObject snapshot = cause instanceof MobileAudioDiagnostics.Failure failure
                ? failure.snapshot : diagnosticSnapshot(stage, true);
            emit("diagnostic", snapshot.put("failed", true)
                .put("failureCode", code)
                .put("exceptionType", MobileAudioDiagnostics.exceptionType(cause)));
        } catch (Exception ignored) {
            // Error paths must report their primary fault only.
        }
    }

    /**
     * The local diagnostic shadows the field. It always holds the gating flags, while the second
     * payload comes from diagnosticSnapshot and is empty when diagnostics are off. branch names
     * the caller, so "policy" gives the stage background_policy.
     */
    private BackgroundStartDenied backgroundStartDenied(String branch) {
        long now = SystemClock.elapsedRealtime();
        JSObject diagnostic = new JSObject()
            .put("branch", branch)
            .put("foreground", foreground)
            .put("background_allowed", backgroundAllowed)
            .put("duplex", policyDuplex)
            .put("capture_active", capture != null && capture.active())
            .put("focused", focused)
            .put("interrupted", interrupted)
            .put("lifecycle_age_ms", lastForegroundChangeAt < 0 ? -1 : now - lastForegroundChangeAt);
        return new BackgroundStartDenied(
            diagnostic,
            diagnosticSnapshot("background_" + branch, true)
        );
    }

    /**
     * Chains the operation after the current tail whatever the tail's outcome, runs it on the
     * control thread, and turns a synchronous throw into a failed future. The lock only covers
     * reading and replacing tail, which gives callers on any thread a total order. Once released,
     * queued operations fail with mobile_audio_session_closed without running.
     */
    private synchronized <T> CompletableFuture<T> serialize(Supplier<CompletableFuture<T>> operation) {
        CompletableFuture<T> result = tail.handle((ignored, error) -> null)
            .thenComposeAsync(ignored -> {
                if (released) return failed("mobile_audio_session_closed");
                try {
                    return operation.get();
                } catch (Exception error) {
                    return failed(error);
                }
            }, executor);
        // The error is swallowed so tail never completes exceptionally. release waits on tail
        // before it quits the thread.
        tail = result.handle((ignored, error) -> null);
        return result;
    }

    private static <T> CompletableFuture<T> failed(String code) {
        return failed(new IllegalStateException(code));
    }

    private static <T> CompletableFuture<T> failed(Throwable error) {
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(error);
        return future;
    }

    private static CompletableFuture<JSObject> done() {
        return CompletableFuture.completedFuture(new JSObject());
    }

    /**
     * Every event the engine sends passes through this method, so nothing reaches the sink after
     * release has set released.
     */
    private void emit(String event, JSObject payload) {
        if (!released) events.emit(event, payload);
    }

    /**
     * Any state other than "ready", including "interrupted", counts as failed for diagnostics. The
     * payload carries the attached captureId, so listeners can tie the state to a capture.
     */
    private void state(String state, String errorCode) {
        diagnostic.note(state, 0);
        diagnosticEvent(state, !"ready".equals(state));
        JSObject payload = new JSObject().put("state", state);
        if (captureId != null) payload.put("captureId", captureId);
        if (errorCode != null) payload.put("errorCode", errorCode);
        emit("state", payload);
    }

    /**
     * Passes each player's actual output device, null entries included, and the capture's actual
     * input to routes.snapshot, which builds the route payload.
     */
    private JSObject snapshot() {
        ArrayList<AudioDeviceInfo> actualOutputs = new ArrayList<>();
        for (MobileAudioPlayback player : players.values()) {
            actualOutputs.add(player.actualDevice());
        }
        return routes.snapshot(capture == null ? null : capture.actualDevice(), actualOutputs);
    }

    /**
     * On Android 12 (S) and later, each route publication also queues a Bluetooth recovery check
     * through serialize. The check runs after any operation already in flight.
     */
    private void publishRoute() {
        emit("route", snapshot());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) serialize(this::recoverBluetoothRoute);
    }

    /**
     * The work is posted because callers may be on any thread. When recovery was pending, bumping
     * routeOperation also cancels the route wait that recovery started.
     */
    private void cancelBluetoothRecovery() {
        control.post(() -> {
            if (bluetoothRecovery.pending()) routeOperation++;
            bluetoothRecovery.reset();
        });
    }

    /**
     * Recovery needs all of the following: an attached owner, an active capture with no clone,
     * focus held, no interruption, foreground or background permission, and a selection whose kind
     * is not "phone".
     */
    private boolean canRecoverBluetooth() {
        return !released && !interrupted && focused && captureId != null
            && capture != null && capture.active() && !capture.hasClone()
            && (foreground || backgroundAllowed)
            && !"phone".equals(routes.selection().getString("kind"));
    }

    /**
     * Watches the capture's actual input. A SCO or BLE headset input, or the built-in mic, is fed
     * to bluetoothRecovery.observe; any other input type resets recovery. observe then chooses to
     * do nothing, fall back to the phone route, or retry the Bluetooth target after a 750 ms
     * delay.
     */
    private CompletableFuture<JSObject> recoverBluetoothRoute() {
        if (!canRecoverBluetooth()) return done();
        AudioDeviceInfo actual = capture.actualDevice();
        if (actual == null) return done();
        boolean classic = actual.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            || actual.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET;
        if (!classic && actual.getType() != AudioDeviceInfo.TYPE_BUILTIN_MIC) {
            bluetoothRecovery.reset();
            return done();
        }
        // Only a Bluetooth input passes its id, and the built-in mic passes null. Whether the
        // target is still present is queried again on every call.
        BluetoothRouteRecovery.Action action = bluetoothRecovery.observe(
            classic ? MobileAudioRoutes.id(actual) : null,
            true,
            routes.hasBluetooth(bluetoothRecovery.target()),
            SystemClock.elapsedRealtime()
        );
        if (action == BluetoothRouteRecovery.Action.NONE) return done();
        long generation = bluetoothRecovery.generation();
        if (action == BluetoothRouteRecovery.Action.FALLBACK) return fallbackAfterBluetooth(generation);

        CompletableFuture<Void> delay = new CompletableFuture<>();
        // The delay completes on the control thread. The retry then checks the generation again,
        // because recovery may have been reset or restarted in the meantime.
        control.postDelayed(() -> delay.complete(null), 750);
        return delay.thenComposeAsync(ignored -> reconnectBluetoothAfterDelay(generation), executor);
    }

    /**
     * If the input has come back to Bluetooth by itself, this counts as recovered. If the input is
     * not the built-in mic, or the target is gone, recovery is reset. Otherwise routes reconnects,
     * preferences are reapplied and the route is awaited. A failed wait falls back to the phone
     * route, and a result for a stale generation becomes an empty object.
     */
    private CompletableFuture<JSObject> reconnectBluetoothAfterDelay(long generation) {
        if (!bluetoothRecovery.current(generation) || !canRecoverBluetooth()) return done();
        AudioDeviceInfo actual = capture.actualDevice();
        if (actual != null && (actual.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET
            || actual.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) {
            bluetoothRecovered(generation);
            return done();
        }
        if (actual == null || actual.getType() != AudioDeviceInfo.TYPE_BUILTIN_MIC
            || !routes.hasBluetooth(bluetoothRecovery.target())) {
            bluetoothRecovery.reset();
            return done();
        }
        CompletableFuture<JSObject> attempt;
        try {
            routes.reconnectBluetooth(bluetoothRecovery.target());
            applyPreferences();
            attempt = waitRoute();
        } catch (RuntimeException error) {
            attempt = failed(error);
        }
        // handleAsync yields a future of a future so the fallback can itself be asynchronous.
        // thenCompose flattens it into one result.
        return attempt.handleAsync((route, error) -> {
            if (!bluetoothRecovery.current(generation) || !canRecoverBluetooth()) return done();
            if (error != null) return fallbackAfterBluetooth(generation);
            bluetoothRecovered(generation);
            return CompletableFuture.completedFuture(route);
        }, executor).thenCompose(result -> result);
    }

    /**
     * Marks recovery complete, then checks again five seconds later in a new serialized operation
     * if the same generation still applies. This catches an input that has slipped back to the
     * built-in mic.
     */
    private void bluetoothRecovered(long generation) {
        bluetoothRecovery.completed(SystemClock.elapsedRealtime());
        control.postDelayed(() -> {
            if (bluetoothRecovery.generation() == generation && canRecoverBluetooth()) {
                serialize(this::recoverBluetoothRoute);
            }
        }, 5_000);
    }

    /**
     * Selects the "phone" route and waits for it. Success reports ready with
     * bluetooth_recovery_fallback, and failure reports failed with interruption_requires_resume. A
     * stale generation returns an empty object without marking completion or sending any event.
     */
    private CompletableFuture<JSObject> fallbackAfterBluetooth(long generation) {
        if (!bluetoothRecovery.current(generation) || !canRecoverBluetooth()) return done();
        CompletableFuture<JSObject> phone;
        try {
            routes.select(new JSObject().put("kind", "phone"));
            applyPreferences();
            phone = waitRoute();
        } catch (RuntimeException error) {
            phone = failed(error);
        }
        return phone.handleAsync((route, error) -> {
            if (!bluetoothRecovery.current(generation)) return new JSObject();
            bluetoothRecovery.completed(SystemClock.elapsedRealtime());
            if (error == null) state("ready", "bluetooth_recovery_fallback");
            else state("failed", "interruption_requires_resume");
            return route == null ? new JSObject() : route;
        }, executor);
    }

    /**
     * Serialized, so the device list and route snapshot reflect the state between operations.
     */
    public CompletableFuture<JSObject> devices() {
        return serialize(() -> CompletableFuture.completedFuture(
            new JSObject().put("devices", routes.devices()).put("route", snapshot())
        ));
    }

    /**
     * Runs whether or not diagnostics are enabled and is not serialized. playbackInputs collects
     * each player's actual output device type and skips players without one.
     */
    public CompletableFuture<JSObject> diagnostics() {
        CompletableFuture<JSObject> result = new CompletableFuture<>();
        executor.execute(() -> {
            JSObject payload = capture == null ? new JSObject() : capture.diagnostics();
            JSArray playbackInputs = new JSArray();
            for (MobileAudioPlayback player : players.values()) {
                AudioDeviceInfo device = player.actualDevice();
                if (device != null) playbackInputs.put(device.getType());
            }
            payload.put("sdk", Build.VERSION.SDK_INT)
                .put("audio_mode", routes.manager().getMode())
                .put("model", Build.MODEL)
                .put("os_version", Build.VERSION.RELEASE)
                .put("app_version", "2.8.0")
                .put("actual_input_type", capture == null || capture.actualDevice() == null
                    ? -1 : capture.actualDevice().getType())
                .put("actual_output_types", playbackInputs)
                .put("focused", focused)
                .put("interrupted", interrupted)
                .put("background_allowed", backgroundAllowed)
                .put("player_count", players.size())
                .put("capture_active", capture != null && capture.active());
            result.complete(payload);
        });
        return result;
    }

    /**
     * Turning background on fails while already in the background unless it was allowed before, so
     * permission can only be newly granted in the foreground. Otherwise both flags are stored and
     * the service is updated. Then either capture closes and players suspend (background without
     * permission), or routes and focus are reconfigured when capture or a player exists and
     * nothing is interrupted.
     */
    public CompletableFuture<JSObject> policy(boolean duplex, boolean background) {
        return serialize(() -> {
            if (!foreground && background && !backgroundAllowed) {
                return failed(backgroundStartDenied("policy"));
            }
            policyDuplex = duplex;
            backgroundAllowed = background;
            return service().thenApplyAsync(ignored -> {
                if (!foreground && !backgroundAllowed) {
                    closeCapture();
                    for (MobileAudioPlayback player : players.values()) player.suspend();
                } else if (!interrupted && (capture != null || !players.isEmpty())) {
                    configure();
                }
                return new JSObject();
            }, executor);
        });
    }

    /**
     * Brings MobileAudioService in line with backgroundAllowed, with duplex when policy asks for
     * it or an owner is attached. A failure is frozen with stage "service" and rethrown inside
     * CompletionException, so the chain stays failed.
     */
    private CompletableFuture<Void> service() {
        diagnostic.note("service", backgroundAllowed ? 1 : 0);
        return MobileAudioService.update(context, backgroundAllowed, policyDuplex || captureId != null)
            .handleAsync((ignored, error) -> {
                if (error != null) throw new CompletionException(freezeFailure(error, "service"));
                return ignored;
            }, executor);
    }

    /**
     * Infers duplex from an attached owner, or from a capture that still serves capture or clone
     * frames.
     */
    private void configure() {
        configure(captureId != null || (capture != null && (capture.hasCapture() || capture.hasClone())));
    }

    /**
     * Guards are checked in order: released, then interrupted, then background. Players are
     * reconfigured before focus is handled, so even a focus failure leaves them on the new route
     * mode. A denied focus request throws native_audio_interrupted and leaves focused false.
     */
    private void configure(boolean duplex) {
        if (released) throw new IllegalStateException("mobile_audio_session_closed");
        if (interrupted) throw diagnosticFailure("native_audio_interrupted", "configure_guard");
        if (!foreground && !backgroundAllowed) throw backgroundStartDenied("configure");
        boolean routeDuplex = policyDuplex || duplex;
        routes.configure(routeDuplex);
        for (MobileAudioPlayback player : players.values()) player.reconfigure(routeDuplex, routes.output());
        if (focus == null || focusDuplex != routeDuplex) {
            // The listener captures this generation, so callbacks from an abandoned request are
            // ignored once focusGeneration moves on.
            long generation = ++focusGeneration;
            if (focus != null) routes.manager().abandonAudioFocusRequest(focus);
            focused = false;
            focusDuplex = routeDuplex;
            // Duplex uses voice-communication usage and other modes use media usage; both declare
            // speech content. Focus changes are delivered on the control thread.
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(routeDuplex ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(change -> {
                    if (generation == focusGeneration) focusChanged(change);
                }, control)
                .build();
        }
        if (!focused) {
            lastFocusResult = routes.manager().requestAudioFocus(focus);
            diagnostic.note("focus_request", lastFocusResult);
            if (lastFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                focused = true;
                interrupted = false;
            } else {
                throw diagnosticFailure("native_audio_interrupted", "focus_request");
            }
        }
    }

    /**
     * stage records how far the method got, so a failure is frozen as capture_prepare,
     * capture_create or capture_start. A new capture is attached to the current owner at
     * nextCaptureSequence, so frame numbering continues across rebuilds.
     */
    private void ensureCapture() throws Exception {
        String stage = "capture_prepare";
        try {
            diagnostic.note("capture_prepare", 0);
            // Capture always forces duplex routing and focus, whatever policy says.
            configure(true);
            AudioDeviceInfo desiredInput = routes.captureInput(
                capture == null ? null : capture.actualDevice()
            );
            int desiredSource = MobileAudioCapture.sourceForInputType(
                desiredInput == null ? -1 : desiredInput.getType()
            );
            // An active capture already on the needed source is kept, so a repeat call with an
            // unchanged route does only the configure step.
            if (capture != null && capture.active() && capture.audioSource() == desiredSource) return;
            closeCapture();
            stage = "capture_create";
            diagnostic.note("capture_create", 0);
            capture = new MobileAudioCapture(new MobileAudioCapture.Events() {
            @Override
            public void emit(String event, JSObject payload) {
                MobileAudioEngine.this.emit(event, payload);
            }

            // Capture callbacks are posted to the control thread. Each one checks that the capture
            // is still the current one, so events from a replaced capture are ignored.
            @Override
            public void failed(MobileAudioCapture failed) {
                control.post(() -> {
                    if (capture == failed) {
                        diagnosticEvent("capture_read", true);
                        closeCapture();
                        state("failed", "interruption_requires_resume");
                    }
                });
            }

            @Override
            public void routeChanged(MobileAudioCapture active) {
                control.post(() -> {
                    if (capture != active || interrupted) return;
                    try {
                        routes.refresh();
                        ensureCapture();
                        publishRoute();
                    } catch (Exception error) {
                        diagnosticError("capture_route", error);
                        closeCapture();
                        state("failed", "native_audio_capture_failed");
                    }
                });
            }

            @Override
            public void silenced(MobileAudioCapture active) {
                control.post(() -> {
                    if (capture != active) return;
                    diagnosticEvent("capture_silenced", true);
                    closeCapture();
                    state("failed", "interruption_requires_resume");
                });
            }
            }, desiredSource);
            capture.foreground(foreground);
            // The voice recognition source is pointed at the specific input routes chose for
            // capture. Other sources follow the general input preference.
            capture.prefer(desiredSource == MediaRecorder.AudioSource.VOICE_RECOGNITION
                ? desiredInput : routes.input());
            // The owner is attached before start, so the first frames already carry its id and
            // sequence.
            if (captureId != null) capture.attach(captureId, captureRate, nextCaptureSequence);
            stage = "capture_start";
            diagnostic.note("capture_start", 0);
            capture.start();
        } catch (Exception error) {
            throw (Exception) freezeFailure(error, stage);
        }
    }

    /**
     * The snapshot is taken before closing, so it still shows the live capture. The field is
     * cleared first, so the engine drops the capture even if close throws. With diagnostics on,
     * that error is rethrown as a Failure carrying the earlier snapshot and a native_audio_ code.
     */
    private void closeCapture() {
        if (capture == null) return;
        JSObject frozen = diagnosticSnapshot("capture_stop", true);
        MobileAudioCapture closing = capture;
        capture = null;
        try {
            closing.invalidateClone();
            closing.close();
        } catch (RuntimeException error) {
            if (!diagnostic.enabled) throw error;
            String message = error.getMessage();
            String code = message != null && message.matches("native_audio_[a-z_]+")
                ? message : "native_audio_operation_failed";
            throw new MobileAudioDiagnostics.Failure(
                code,
                frozen.put("exceptionType", MobileAudioDiagnostics.exceptionType(error))
            );
        }
        // Kept for the next ensureCapture, which attaches the replacement capture at this
        // sequence.
        nextCaptureSequence = closing.nextSequence();
    }

    /**
     * Pushes the current route choice to capture and players. An existing capture may be rebuilt
     * by ensureCapture; if that fails, capture closes and native_audio_capture_failed is thrown
     * with the frozen cause. Players only receive a new preferred output, not a restart.
     */
    private void applyPreferences() {
        if (capture != null) {
            try {
                ensureCapture();
            } catch (Exception error) {
                Throwable frozen = freezeFailure(error, "capture_route");
                closeCapture();
                throw new IllegalStateException("native_audio_capture_failed", frozen);
            }
            AudioDeviceInfo input = routes.captureInput(capture.actualDevice());
            capture.prefer(capture.audioSource() == MediaRecorder.AudioSource.VOICE_RECOGNITION
                ? input : routes.input());
        }
        AudioDeviceInfo output = routes.output();
        for (MobileAudioPlayback player : players.values()) player.prefer(output);
    }

    private CompletableFuture<JSObject> waitRoute() {
        return waitRoute(null);
    }

    /**
     * Polls every 40 ms on the control thread, for at most 4 s. Capture is ready when it is
     * absent, or active with at least one read on a device matching the input. Playback is ready
     * when the optional expectedOutput matches and every playing player's actual output matches.
     * On success the route is emitted and returned, with a diagnostic snapshot added when enabled.
     */
    private CompletableFuture<JSObject> waitRoute(AudioDeviceInfo expectedOutput) {
        CompletableFuture<JSObject> result = new CompletableFuture<>();
        // Incrementing here cancels any earlier poll, so only the latest wait can succeed.
        long operation = ++routeOperation;
        long deadline = SystemClock.elapsedRealtime() + 4_000;
        Runnable poll = new Runnable() {
            @Override
            public void run() {
                if (released || operation != routeOperation) {
                    result.completeExceptionally(new IllegalStateException("native_audio_route_cancelled"));
                    return;
                }
                // Surfaces an unavailable selection as the failure instead of waiting out the
                // deadline, also when it vanishes between the checks below.
                boolean captureReady;
                boolean playbackReady;
                try {
                    // routes.input and routes.output are called here only so that they throw when
                    // the selected device is missing.
                    routes.input();
                    AudioDeviceInfo captureDevice = capture == null ? null : capture.actualDevice();
                    captureReady = capture == null || (capture.active()
                        && capture.reads() > 0 && captureDevice != null && routes.matchesInput(captureDevice));
                    routes.output();
                    // When expectedOutput is given, readiness also needs the route to match that
                    // device.
                    playbackReady = expectedOutput == null || routes.matchesOutput(expectedOutput);
                    for (MobileAudioPlayback player : players.values()) {
                        AudioDeviceInfo actual = player.actualDevice();
                        if (player.isPlaying() && !routes.matchesOutput(actual)) playbackReady = false;
                    }
                } catch (RuntimeException error) {
                    result.completeExceptionally(error);
                    return;
                }
                if (captureReady && playbackReady) {
                    JSObject snapshot = snapshot();
                    emit("route", snapshot);
                    if (diagnostic.enabled) {
                        snapshot.put("audioDiagnostic", diagnosticSnapshot("ready", false));
                    }
                    result.complete(snapshot);
                } else if (SystemClock.elapsedRealtime() >= deadline) {
                    result.completeExceptionally(diagnosticFailure(
                        "native_audio_route_not_ready",
                        "wait_route"
                    ));
                } else {
                    control.postDelayed(this, 40);
                }
            }
        };
        // The first check runs inline, so an already-ready route completes before waitRoute
        // returns.
        poll.run();
        return result;
    }

    /**
     * Suspends every player, drops any clone, applies the selection and reopens capture for an
     * owner without one. After the first wait, each suspended player restarts on the new output
     * even if that wait failed, restarting only when not interrupted or released. A second wait
     * then confirms the restarted players. selectingRoute clears and pending playbacks are offered
     * a start on success or failure.
     */
    public CompletableFuture<JSObject> select(JSObject selection) {
        // Cancelled before the selection is queued, so a recovery in progress does not race the
        // new choice.
        cancelBluetoothRecovery();
        return serialize(() -> {
        selectingRoute = true;
        ArrayList<MobileAudioPlayback> affected = new ArrayList<>(players.values());
        for (MobileAudioPlayback player : affected) player.suspend();
        CompletableFuture<JSObject> prepared;
        try {
            if (capture != null && capture.hasClone()) capture.invalidateClone();
            routes.select(selection);
            if (captureId != null && capture == null) {
                interrupted = false;
                ensureCapture();
            }
            applyPreferences();
            prepared = waitRoute();
        } catch (Exception error) {
            prepared = failed(freezeFailure(error, "select"));
        }
        return prepared
            .handleAsync((ignored, error) -> {
                for (MobileAudioPlayback player : affected) {
                    player.restartForRoute(routes.output(), !interrupted && !released);
                }
                if (error != null) throw new CompletionException(error);
                return ignored;
            }, executor)
            .thenComposeAsync(ignored -> waitRoute(), executor)
            .whenCompleteAsync((ignored, error) -> {
                selectingRoute = false;
                activatePendingPlayers();
            }, executor);
        });
    }

    /**
     * Updates the service first, then takes ownership: it stores id and rate, resets the sequence
     * to 0 and clears interrupted before applying the selection. Any failure drops ownership and
     * closes capture, and reports the snapshot frozen before that cleanup.
     */
    public CompletableFuture<JSObject> startCapture(String id, int rate, JSObject selection) {
        cancelBluetoothRecovery();
        return serialize(() -> service().thenComposeAsync(ignored -> {
        try {
            boolean wasAttached = capture != null && capture.active();
            captureId = id;
            captureRate = rate;
            nextCaptureSequence = 0;
            interrupted = false;
            routes.select(selection);
            ensureCapture();
            // ensureCapture keeps an already active capture without attaching it again, so a
            // capture that was running before, for example for a clone, is attached here to the
            // new owner from sequence 0.
            if (wasAttached) capture.attach(id, rate, 0);
            applyPreferences();
            return waitRoute();
        } catch (Exception error) {
            Throwable frozen = freezeFailure(error, "capture_prepare");
            captureId = null;
            closeCapture();
            return failed(frozen);
        }
        }, executor));
    }

    /**
     * "*" stops whatever owner is attached; any other id is ignored unless it is the current
     * owner. Capture detaches from all owners and closes unless a clone still uses it. The
     * pre-stop snapshot is returned when diagnostics are on.
     */
    public CompletableFuture<JSObject> stopCapture(String id) {
        cancelBluetoothRecovery();
        return serialize(() -> {
            if (!"*".equals(id) && !id.equals(captureId)) return done();
            JSObject frozen = diagnosticSnapshot("capture_stop", true);
            captureId = null;
            if (capture != null) {
                capture.detach("*");
                if (!capture.hasClone()) closeCapture();
            }
            idle();
            return CompletableFuture.completedFuture(diagnostic.enabled
                ? new JSObject().put("audioDiagnostic", frozen) : new JSObject());
        });
    }

    /**
     * Not serialized, so acknowledgements do not queue behind slow operations. It is dropped when
     * no capture exists.
     */
    public void acknowledge(String id, long sequence) {
        control.post(() -> {
            MobileAudioCapture active = capture;
            if (active != null) active.acknowledge(id, sequence);
        });
    }

    /**
     * Opens or reuses capture under the selection without taking ownership, waits for the route,
     * then begins the clone on that same capture instance. A capture that changed or stopped
     * during the wait fails with native_audio_capture_failed. After any failure, a capture serving
     * neither owner frames nor a clone is closed and idle runs.
     */
    public CompletableFuture<JSObject> startClone(String id, JSObject selection) {
        return serialize(() -> service().thenComposeAsync(ignored -> {
        try {
            interrupted = false;
            routes.select(selection);
            ensureCapture();
            applyPreferences();
            MobileAudioCapture active = capture;
            return waitRoute().thenApplyAsync(route -> {
                if (capture != active || !active.active()) {
                    throw new IllegalStateException("native_audio_capture_failed");
                }
                try {
                    active.beginClone(id);
                    return route;
                } catch (Exception error) {
                    throw new CompletionException(freezeFailure(error, "clone_start"));
                }
            }, executor).whenCompleteAsync((clonedRoute, error) -> {
                if (error != null && capture == active && !active.hasCapture() && !active.hasClone()) {
                    closeCapture();
                    idle();
                }
            }, executor);
        } catch (Exception error) {
            Throwable frozen = freezeFailure(error, "clone_start");
            if (capture != null && !capture.hasCapture() && !capture.hasClone()) closeCapture();
            idle();
            return failed(frozen);
        }
        }, executor));
    }

    /**
     * The finally block runs after either outcome. It closes a capture left with no owner and no
     * clone, then lets idle release resources. Without a capture the result is an empty object.
     */
    public CompletableFuture<JSObject> stopClone(String id, boolean discard) {
        return serialize(() -> {
        try {
            return CompletableFuture.completedFuture(
                capture == null ? new JSObject() : capture.endClone(id, discard)
            );
        } catch (Exception error) {
            return failed(freezeFailure(error, "clone_stop"));
        } finally {
            if (capture != null && !capture.hasCapture() && !capture.hasClone()) {
                closeCapture();
            }
            idle();
        }
        });
    }

    /**
     * Decodes on the decoder thread and returns the duration and 128 peak values. It is
     * serialized, so the next operation waits for the decode, which stops early once released.
     */
    public CompletableFuture<JSObject> inspect(byte[] bytes) {
        return serialize(() -> CompletableFuture.supplyAsync(() -> {
        try {
            PcmAudio audio = AudioDecoder.decode(bytes, () -> released);
            JSArray peaks = new JSArray();
            for (float peak : audio.peaks(128)) peaks.put(peak);
            return new JSObject().put("durationSeconds", audio.duration()).put("peaks", peaks);
        } catch (Exception error) {
            throw new CompletionException(error);
        }
        }, decoder));
    }

    public CompletableFuture<JSObject> play(String id, byte[] bytes, float volume, float rate) {
        return play(id, bytes, volume, rate, true);
    }

    public CompletableFuture<JSObject> play(
        String id,
        byte[] bytes,
        float volume,
        float rate,
        boolean progressEvents
    ) {
        return play(id, bytes, volume, rate, progressEvents, 50L);
    }

    /**
     * Registers the id as pending and returns at once; decode or start failures arrive later as
     * playback events. Pending and active playbacks together are capped at eight, and a duplicate
     * id also fails with native_audio_playback_busy. For example, with 5 players and 3 pending,
     * any further request fails.
     */
    public CompletableFuture<JSObject> play(
        String id,
        byte[] bytes,
        float volume,
        float rate,
        boolean progressEvents,
        long progressIntervalMs
    ) {
        return serialize(() -> {
        if (players.size() + pendingPlayers.size() >= 8
            || players.containsKey(id) || pendingPlayers.containsKey(id)) {
            return failed("native_audio_playback_busy");
        }
        PendingPlayback pending = new PendingPlayback(volume, rate);
        pending.progressEvents = progressEvents;
        pending.progressIntervalMs = progressIntervalMs;
        pendingPlayers.put(id, pending);
        CompletableFuture.supplyAsync(() -> {
            try {
                // The decode stops early when the engine is released or a stop cancels this
                // pending entry.
                return AudioDecoder.decode(bytes, () -> released || pending.cancelled);
            } catch (Exception error) {
                throw new CompletionException(error);
            }
        }, decoder).whenCompleteAsync((audio, error) -> {
            // Results are dropped when the entry was stopped or replaced in the meantime. The
            // entry is compared by identity, so a reused id never receives an older decode.
            if (released || pendingPlayers.get(id) != pending || pending.cancelled) return;
            if (error != null) {
                diagnosticError("decode", error);
                pendingPlayers.remove(id);
                playbackFailed(id);
                idle();
                return;
            }
            pending.decoded = audio;
            // Activation may be held back by route selection, interruption or background state.
            // activatePendingPlayers retries it later.
            activatePending(id, pending);
        }, executor);
        return done();
        });
    }

    private void activatePendingPlayers() {
        // Iterates over a copy, because activation removes entries from the map later.
        for (Map.Entry<String, PendingPlayback> entry : new ArrayList<>(pendingPlayers.entrySet())) {
            activatePending(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Starts a decoded playback only when no selection or interruption is in progress and
     * foreground or background permission allows it. activating blocks a second start while the
     * service update is in flight. The same conditions are checked again afterwards, since they
     * may change meanwhile. The entry leaves pendingPlayers before the player is built, so a
     * failure is reported through playbackFailed and not retried.
     */
    private void activatePending(String id, PendingPlayback pending) {
        if (pending.activating || pending.decoded == null
            || selectingRoute || interrupted || (!foreground && !backgroundAllowed)) return;
        pending.activating = true;
        service().whenCompleteAsync((ignored, error) -> {
            pending.activating = false;
            if (selectingRoute || interrupted || (!foreground && !backgroundAllowed) || released
                || pendingPlayers.get(id) != pending || pending.cancelled) return;
            pendingPlayers.remove(id);
            try {
                if (error != null) throw new IllegalStateException("native_audio_service_failed");
                configure();
                MobileAudioPlayback player = new MobileAudioPlayback(
                    id, pending.decoded, routes.duplex(), routes.output(), pending.volume, pending.rate,
                    new MobileAudioPlayback.Events() {
                        @Override
                        public void emit(JSObject event) {
                            MobileAudioEngine.this.emit("playback", event);
                            String state = event.getString("state", "");
                            if (state.equals("completed") || state.equals("cancelled") || state.equals("failed")) {
                                control.post(() -> {
                                    if (state.equals("failed")) {
                                        diagnosticError(
                                            "playback",
                                            new IllegalStateException(
                                                event.getString("errorCode", "native_audio_playback_failed")
                                            )
                                        );
                                    }
                                    players.remove(id);
                                    idle();
                                });
                            }
                        }

                        @Override
                        public void routeChanged() {
                            control.post(() -> {
                                MobileAudioPlayback changed = players.get(id);
                                if (changed != null && !selectingRoute && !interrupted
                                    && changed.observeOutputChange()) {
                                    AudioDeviceInfo previous = changed.actualDevice();
                                    changed.suspend();
                                    serialize(() -> replayAfterAutomaticRouteChange(changed, previous));
                                }
                                publishRoute();
                            });
                        }
                    });
                player.progressEvents(pending.progressEvents);
                player.progressInterval(pending.progressIntervalMs);
                player.foreground(foreground);
                // A pause received while the entry was pending is applied before start.
                if (pending.paused) player.pause();
                // Inserted before start. If start throws, the catch below removes the player
                // again.
                players.put(id, player);
                player.start();
                publishRoute();
            } catch (Exception startError) {
                diagnosticError("playback", error == null ? startError : error);
                // A player that failed to start leaves the map, closed without a state event of its
                // own, so the failure below is the one reported; an unstarted loop never releases
                // the track.
                MobileAudioPlayback started = players.remove(id);
                if (started != null) {
                    started.closed.set(true);
                    if (!started.thread.isAlive()) started.track.release();
                }
                playbackFailed(id);
                idle();
            }
        }, executor);
    }

    /**
     * Holds selectingRoute so pending players wait. It waits until the route matches the device
     * the player used before, then restarts the player on the current output whether or not the
     * wait succeeded. A wait failure still propagates.
     */
    private CompletableFuture<JSObject> replayAfterAutomaticRouteChange(
        MobileAudioPlayback player,
        AudioDeviceInfo previous
    ) {
        if (interrupted || released) return done();
        selectingRoute = true;
        return waitRoute(previous).handleAsync((snapshot, error) -> {
            player.restartForRoute(routes.output(), !interrupted && !released);
            if (error != null) throw new CompletionException(error);
            return snapshot;
        }, executor).whenCompleteAsync((ignored, error) -> {
            selectingRoute = false;
            activatePendingPlayers();
        }, executor);
    }

    /**
     * Builds the failed event for a player that never started, in the same shape as player events,
     * with position 0.
     */
    private void playbackFailed(String id) {
        emit("playback", new JSObject()
            .put("playbackId", id).put("state", "failed").put("positionSeconds", 0)
            .put("errorCode", "native_audio_playback_failed"));
    }

    /**
     * For a pending entry, pause and options are stored for start, resume clears interrupted and
     * tries activation, and stop cancels the decode and emits cancelled at once. For a started
     * player, resume first reconfigures routes and focus, which throws and fails the call if still
     * blocked. Unknown ids and actions complete with an empty object.
     */
    public CompletableFuture<JSObject> playback(
        String id,
        String action,
        float volume,
        float rate
    ) {
        return serialize(() -> {
        PendingPlayback pending = pendingPlayers.get(id);
        if (pending != null) {
            switch (action) {
                case "pause" -> pending.paused = true;
                case "resume" -> {
                    pending.paused = false;
                    interrupted = false;
                    activatePending(id, pending);
                }
                case "stop" -> {
                    pending.cancelled = true;
                    pendingPlayers.remove(id);
                    emit("playback", new JSObject()
                        .put("playbackId", id).put("state", "cancelled").put("positionSeconds", 0));
                    idle();
                }
                case "options" -> {
                    pending.volume = volume;
                    pending.rate = rate;
                }
                default -> { }
            }
            return done();
        }
        MobileAudioPlayback player = players.get(id);
        if (player != null) {
            switch (action) {
                case "pause" -> player.pause();
                case "resume" -> {
                    interrupted = false;
                    configure();
                    player.resume();
                    activatePendingPlayers();
                }
                case "stop" -> {
                    player.close();
                    players.remove(id);
                    idle();
                }
                case "options" -> player.options(volume, rate);
                default -> { }
            }
        }
        return done();
        });
    }

    /**
     * Releases shared resources only when no capture, player or pending playback remains and
     * background use is off. Bumping focusGeneration makes late callbacks of the dropped request
     * be ignored. The service is then told to drop background and duplex.
     */
    private void idle() {
        if (capture != null || !players.isEmpty() || !pendingPlayers.isEmpty() || backgroundAllowed) return;
        if (focus != null) routes.manager().abandonAudioFocusRequest(focus);
        focusGeneration++;
        focus = null;
        focused = false;
        routes.release();
        MobileAudioService.update(context, false, false);
    }

    /**
     * Runs on the control thread from the device callback. While interrupted, only the route event
     * is published, and focus gain reapplies routes. A refresh or apply failure is reported as
     * native_audio_route_not_ready without throwing.
     */
    private void devicesChanged(boolean removed) {
        if (released) return;
        try {
            if (!interrupted) {
                routes.refresh();
                applyPreferences();
            }
            publishRoute();
        } catch (RuntimeException error) {
            state("failed", "native_audio_route_not_ready");
        }
    }

    /**
     * Gain clears an interruption: it reopens capture or routing, restores players, starts pending
     * ones, and reports ready or failed once the route settles. Gain without an interruption only
     * marks focus as held. Every other change, including transient loss and ducking, interrupts:
     * capture closes, players suspend, routes release, and route waits and Bluetooth recovery are
     * cancelled.
     */
    private void focusChanged(int change) {
        if (released) return;
        lastFocusChange = change;
        lastFocusChangeAt = SystemClock.elapsedRealtime();
        diagnostic.note("focus_change", change);
        diagnosticEvent("focus_change", change != AudioManager.AUDIOFOCUS_GAIN);
        if (change != AudioManager.AUDIOFOCUS_GAIN) {
            if (bluetoothRecovery.pending()) routeOperation++;
            bluetoothRecovery.reset();
        }
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            focused = true;
            if (!interrupted) return;
            interrupted = false;
            // In the background without permission, the interruption is cleared but nothing
            // restarts. A later foreground(true) reopens capture and restores players.
            if (!foreground && !backgroundAllowed) return;
            try {
                if (captureId != null) ensureCapture();
                else configure();
                applyPreferences();
                for (MobileAudioPlayback player : players.values()) player.restore();
                activatePendingPlayers();
                waitRoute().whenCompleteAsync((ignored, error) ->
                    state(error == null ? "ready" : "failed",
                        error == null ? null : "interruption_requires_resume"), executor);
            } catch (Exception error) {
                state("failed", "interruption_requires_resume");
            }
            return;
        }
        focused = false;
        interrupted = true;
        // Cancels any route wait in progress, so that operation fails with
        // native_audio_route_cancelled instead of timing out.
        routeOperation++;
        closeCapture();
        for (MobileAudioPlayback player : players.values()) player.suspend();
        routes.release();
        state("interrupted", null);
        // Only a permanent loss also reports failed, telling the caller an explicit resume is
        // needed.
        if (change == AudioManager.AUDIOFOCUS_LOSS) {
            state("failed", "interruption_requires_resume");
        }
    }

    /**
     * Starts as foreground and changes only through foreground(). A value of -1 in the timestamps
     * means no change yet, and snapshots report that age as -1.
     */
    private boolean foreground = true;
    private long lastFocusChangeAt = -1, lastForegroundChangeAt = -1;
    private int lastFocusResult = -1, lastFocusChange;
    private final BluetoothRouteRecovery bluetoothRecovery = new BluetoothRouteRecovery();
    public final MobileAudioDiagnostics diagnostic = new MobileAudioDiagnostics();

    /**
     * Posted but not serialized, so it can take effect between the stages of a running operation.
     * Going to the background without permission closes capture and suspends players. Coming back
     * reopens capture for an attached owner and, when not interrupted, restores players and starts
     * pending ones.
     */
    public void foreground(boolean active) {
        control.post(() -> {
            if (foreground != active) lastForegroundChangeAt = SystemClock.elapsedRealtime();
            foreground = active;
            diagnostic.note(active ? "foreground" : "background", 0);
            diagnosticEvent(active ? "foreground" : "background", false);
            for (MobileAudioPlayback player : players.values()) player.foreground(active);
            if (capture != null) capture.foreground(active);
            if (!active && !backgroundAllowed) {
                closeCapture();
                for (MobileAudioPlayback player : players.values()) player.suspend();
            } else if (active && captureId != null && capture == null && !interrupted) {
                try {
                    ensureCapture();
                    waitRoute();
                } catch (Exception error) {
                    state("failed", "native_audio_capture_failed");
                }
            }
            if (active && !interrupted) {
                for (MobileAudioPlayback player : players.values()) player.restore();
                activatePendingPlayers();
            }
        });
    }

    /**
     * release sets this flag on the caller's thread, and decoder and emit checks read it off the
     * control thread.
     */
    private volatile boolean released;

    /**
     * Sets released at once, so queued operations fail and events stop. Teardown then runs on the
     * control thread, dropping ownership and background permission so that idle releases focus,
     * routes and service. The thread quits only after the serialize tail settles, and quitSafely
     * still runs tasks already due. Later executor posts are rejected.
     */
    public CompletableFuture<JSObject> release() {
        cancelBluetoothRecovery();
        released = true;
        CompletableFuture<JSObject> result = new CompletableFuture<>();
        control.post(() -> {
            try {
                routeOperation++;
                captureId = null;
                backgroundAllowed = false;
                closeCapture();
                for (MobileAudioPlayback player : players.values()) player.close();
                players.clear();
                // Cancelling before clearing makes a running decode stop at its next check and
                // skip activation.
                for (PendingPlayback pending : pendingPlayers.values()) pending.cancelled = true;
                pendingPlayers.clear();
                routes.manager().unregisterAudioDeviceCallback(deviceCallback);
                idle();
                decoder.shutdownNow();
                result.complete(new JSObject());
            } catch (Exception error) {
                result.completeExceptionally(error);
            }
            tail.whenComplete((ignored, error) -> control.post(thread::quitSafely));
        });
        return result;
    }

    /**
     * Holds a playback between play and start. Options and a pause set while decoding are kept
     * here and applied when the player is built. cancelled is volatile because the decoder thread
     * reads it; the other fields are used on the control thread.
     */
    private static final class PendingPlayback {
        float volume;
        float rate;
        PcmAudio decoded;
        boolean paused;
        boolean progressEvents = true;
        long progressIntervalMs = 50L;
        volatile boolean cancelled;
        boolean activating;

        PendingPlayback(float volume, float rate) {
            this.volume = volume;
            this.rate = rate;
        }
    }
}
