package com.velnenor.ai;

import app.audio.SequenceRunnable;
import app.audio.SessionTaskSupplier;

import app.audio2.BackgroundStartDeniedException;
import app.audio2.CaptureStartSupplier;
import app.audio2.CaptureStateException;
import app.audio2.CloneStartSupplier;
import app.audio2.CloneStop;
import app.audio2.DeviceListSupplier;
import app.audio2.FutureRunnable;
import app.audio2.InspectSupplier;
import app.audio2.MobileAudioSession;
import app.audio2.PcmWebChannel;
import app.audio2.PlayRequest;
import app.audio2.PlaybackCommandSupplier;
import app.audio2.PolicyUpdate;
import app.audio2.RecoveryTracker;
import app.audio2.RetryScheduler;
import app.audio2.SessionRunnable;

import app.diagnostics.DiagnosticTask;
import app.dispatch.ForegroundTask;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

@CapacitorPlugin(
    name = "MobileAudio",
    permissions = {
        @Permission(alias = "microphone", strings = {android.Manifest.permission.RECORD_AUDIO}),
        @Permission(alias = "bluetooth", strings = {android.Manifest.permission.BLUETOOTH_CONNECT}),
        @Permission(alias = "notifications", strings = {android.Manifest.permission.POST_NOTIFICATIONS}),
    }
)
public class MobileAudioPlugin extends Plugin {
    private MobileAudioSession engine;
    private volatile boolean releasing;
    private PcmWebChannel pcmChannel;
    private volatile boolean audioDiagnosticsEnabled;
    private RetryScheduler backgroundWebView;
    private volatile String diagnosticPermissionPending = "none";
    private volatile long diagnosticPermissionAt;
    private final AtomicInteger denialDiagnosticCount = new AtomicInteger();
    private PluginCall pendingNotificationPermission;
    private final Handler backgroundMain = new Handler(Looper.getMainLooper());
    private final RecoveryTracker permissionDiagnostics = new RecoveryTracker();
    private final AtomicInteger diagnosticSequence = new AtomicInteger();

    @Override
    public void load() {
        var webView = this.getBridge().getWebView();
        this.pcmChannel = new PcmWebChannel(
            webView,
            this.backgroundMain,
            (captureId, sequence) -> {
                // Same rule for acks from the channel: they are ignored while no session exists.
                var engine = this.engine;
                if (engine != null) {
                    long value = sequence;
                    engine.audioHandler.post(new SequenceRunnable(engine, captureId, value, 1));
                }
            }
        );
        this.backgroundWebView = new RetryScheduler(
            visible -> this.getBridge().getWebView().dispatchWindowVisibilityChanged(visible.booleanValue() ? 0 : 4),
            this.backgroundMain::removeCallbacks,
            (runnable, delay) -> this.backgroundMain.postDelayed(
                runnable,
                delay.longValue()
            )
        );
    }

    @Override
    public void handleOnPause() {
        var engine = this.engine;
        if (engine != null) {
            engine.audioHandler.post(new ForegroundTask(engine, false, 2));
        }
    }

    @Override
    public void handleOnResume() {
        var backgroundWebView = this.backgroundWebView;
        backgroundWebView.recording = false;
        backgroundWebView.notifyPending = false;
        backgroundWebView.onDelay.accept(backgroundWebView.tick);
        var engine = this.engine;
        if (engine != null) {
            engine.audioHandler.post(new ForegroundTask(engine, true, 2));
        }
        var pending = this.pendingNotificationPermission;
        if (pending != null) {
            // Cleared before applying so the deferred call runs only once.
            this.pendingNotificationPermission = null;
            this.applySessionOptions(pending);
        }
    }

    @Override
    public void handleOnStop() {
        var backgroundWebView = this.backgroundWebView;
        // After destroy, a stop no longer dispatches.
        if (backgroundWebView.tickScheduled) {
            return;
        }
        backgroundWebView.recording = true;
        backgroundWebView.dispatch();
    }

    @Override
    public void handleOnDestroy() {
        this.pcmChannel.close();
        var backgroundWebView = this.backgroundWebView;
        // tickScheduled acts as the destroyed marker here: handleOnStop and both option paths stop
        // dispatching once it is set.
        backgroundWebView.tickScheduled = true;
        backgroundWebView.delayEnabled = false;
        backgroundWebView.notifyPending = false;
        backgroundWebView.onDelay.accept(backgroundWebView.tick);
        var engine = this.engine;
        if (engine != null) {
            engine.audioHandler.post(new SessionRunnable(engine, 0));
            // Marked closed and detached right away; the close result future is not awaited on
            // destroy.
            engine.closed = true;
            var future = new CompletableFuture<JSObject>();
            engine.audioHandler.post(new FutureRunnable(engine, future, 0));
            this.engine = null;
        }
    }

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        // One flag drives the plugin tracker, the current session's trail, and later sessions via
        // engine().
        this.audioDiagnosticsEnabled = call.getBoolean(
            "diagnostics",
            Boolean.FALSE
        ).booleanValue();
        this.permissionDiagnostics.enabled = this.audioDiagnosticsEnabled;
        var engine = this.engine;
        if (engine != null) {
            engine.failureTrail.enabled = this.audioDiagnosticsEnabled;
        }
        var value = new JSObject();
        value.put("audioDiagnostics", this.audioDiagnosticsEnabled);
        value.d(1, "protocolVersion");
        value.put("sessionOptions", true);
        value.put("backgroundWebView", true);
        // Binary PCM is advertised only when the channel's listener is supported.
        value.put("binaryPcm", this.pcmChannel.listenerSupported);
        value.put("playbackProgressControl", true);
        call.resolve(value);
    }

    @PluginMethod
    public void getDevices(PluginCall call) {
        this.run(
            call,
            () -> {
                var engine = this.engine();
                return engine.submit(new DeviceListSupplier(engine, 0));
            }
        );
    }

    @PluginMethod
    public void getDiagnostics(PluginCall call) {
        this.run(
            call,
            () -> {
                var engine = this.engine();
                var future = new CompletableFuture<JSObject>();
                engine.audioHandler.post(new FutureRunnable(engine, future, 1));
                return future;
            }
        );
    }

    @PluginMethod
    public void setSessionOptions(PluginCall call) {
        var mode = call.getString("mode", "");
        // Notifications are requested only on API 33+, only when background use is asked for with
        // a valid mode, and only while the state is still PROMPT. A denied permission does not
        // block applying the options.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            call.getBoolean(
                "backgroundAllowed",
                Boolean.FALSE
            ).booleanValue() &&
            ("duplex".equals(mode) || "playback".equals(mode)) &&
            this.getPermissionState("notifications") == PermissionState.PROMPT
        ) {
            this.diagnosticPermissionPending = "notifications";
            this.diagnosticPermissionAt = SystemClock.elapsedRealtime();
            this.reportOperation(
                call.getMethodName(),
                "permission",
                this.diagnosticSequence.incrementAndGet(),
                SystemClock.elapsedRealtime(),
                false
            );
            // The callback applies the options whether the user grants or denies.
            this.requestPermissionForAlias("notifications", call, "notificationPermission");
            return;
        }
        this.applySessionOptions(call);
    }

    private void applySessionOptions(PluginCall call) {
        this.diagnosticPermissionPending = "none";
        this.run(
            call,
            () -> {
                var mode = call.getString("mode", "");
                // Thrown inside the supplier, so run rejects this as
                // native_audio_arguments_invalid.
                if (!"duplex".equals(mode) && !"playback".equals(mode)) {
                    throw new IllegalArgumentException();
                }
                var backgroundAllowed = call.getBoolean(
                    "backgroundAllowed",
                    Boolean.FALSE
                ).booleanValue();
                var engine = this.engine();
                return engine.submit(new PolicyUpdate(
                    engine,
                    backgroundAllowed,
                    "duplex".equals(mode)
                )).thenCompose(value -> {
                    var future = new CompletableFuture<JSObject>();
                    // The scheduler change runs on the main thread, and the call resolves only
                    // after it, so JS sees the resolve after the WebView background state has
                    // changed. Dispatch happens only when the allowed flag actually changes.
                    this.backgroundMain.post(() -> {
                        var backgroundWebView = this.backgroundWebView;
                        if (
                            !backgroundWebView.tickScheduled &&
                            backgroundWebView.delayEnabled != backgroundAllowed
                        ) {
                            backgroundWebView.delayEnabled = backgroundAllowed;
                            backgroundWebView.dispatch();
                        }
                        future.complete(value);
                    });
                    return future;
                });
            }
        );
    }

    @PluginMethod
    public void setPlaybackOptions(PluginCall call) {
        this.run(
            call,
            () -> {
                var engine = this.engine();
                var playbackId = this.id(call, "playbackId");
                float volume = call.getFloat("volume");
                float rate = call.getFloat("rate");
                return engine.submit(new PlaybackCommandSupplier(engine, playbackId, "options", volume, rate));
            }
        );
    }

    @PluginMethod
    public void inspectAudio(PluginCall call) {
        this.run(
            call,
            () -> {
                var engine = this.engine();
                var audio = this.asset(call);
                return engine.submit(new InspectSupplier(engine, audio, 0));
            }
        );
    }

    private byte[] asset(PluginCall call) {
        var source = call.getString("audioDataBase64", null);
        // Bounds the encoded input: 22,369,624 characters decode to at most 22,369,624 / 4 * 3 =
        // 16,777,218 bytes.
        if (source == null || source.length() > 22_369_624) {
            throw new IllegalArgumentException();
        }
        return Base64.decode(source, Base64.DEFAULT);
    }

    @PluginMethod
    public void startCapture(PluginCall call) {
        if (this.permissions(call)) {
            this.dispatchCapture(call);
        }
    }

    @PluginMethod
    public void startClone(PluginCall call) {
        if (this.permissions(call)) {
            this.dispatchCapture(call);
        }
    }

    @PluginMethod
    public void acknowledgeCapture(PluginCall call) {
        try {
            // Uses the field rather than engine(), so acknowledging before any session exists
            // resolves without creating one.
            var engine = this.engine;
            if (engine != null) {
                var captureId = this.id(call, "captureId");
                // A missing sequence is passed on as -1.
                long sequence = call.getData().optLong("sequence", -1L);
                engine.audioHandler.post(new SequenceRunnable(engine, captureId, sequence, 1));
            }
            call.resolve();
        } catch (Exception exception) {
            call.reject("native_audio_arguments_invalid", null, null, null);
        }
    }

    @PluginMethod
    public void stopCapture(PluginCall call) {
        this.run(
            call,
            () -> {
                var captureId = this.id(call, "captureId");
                this.pcmChannel.clearCaptureIfMatches(captureId);
                var engine = this.engine();
                engine.audioHandler.post(new SessionRunnable(engine, 0));
                return engine.submit(new SessionTaskSupplier(engine, captureId, 2));
            }
        );
    }

    @PluginMethod
    public void stopClone(PluginCall call) {
        this.run(
            call,
            () -> {
                var engine = this.engine();
                var cloneId = this.id(call, "cloneId");
                var discard = call.getBoolean("discard", Boolean.FALSE).booleanValue();
                return engine.submit(new CloneStop(engine, cloneId, discard));
            }
        );
    }

    @PluginMethod
    public void selectDevice(PluginCall call) {
        this.run(
            call,
            () -> {
                var engine = this.engine();
                var selection = this.selection(call);
                engine.audioHandler.post(new SessionRunnable(engine, 0));
                return engine.submit(new SessionTaskSupplier(engine, selection, 1));
            }
        );
    }

    @PluginMethod
    public void play(PluginCall call) {
        this.run(
            call,
            () -> {
                var engine = this.engine();
                var playbackId = this.id(call, "playbackId");
                var audio = this.asset(call);
                float volume = call.getFloat("volume");
                float rate = call.getFloat("rate");
                var progressEvents = call.getBoolean("progressEvents", Boolean.TRUE).booleanValue();
                // Clamped to 50..1000 ms: a request of 10 becomes 50, and 5000 becomes 1000.
                long progressInterval = Math.max(
                    50,
                    Math.min(
                        1000,
                        call.f(
                            50,
                            "progressIntervalMs"
                        ).intValue()
                    )
                );
                return engine.submit(new PlayRequest(engine, playbackId, volume, rate, progressEvents, progressInterval, audio));
            }
        );
    }

    @PluginMethod
    public void pausePlayback(PluginCall call) {
        this.run(
            call,
            () -> {
                var engine = this.engine();
                var playbackId = this.id(call, "playbackId");
                return engine.submit(new PlaybackCommandSupplier(engine, playbackId, "pause", 1.0F, 1.0F));
            }
        );
    }

    @PluginMethod
    public void resumePlayback(PluginCall call) {
        this.run(
            call,
            () -> {
                var engine = this.engine();
                var playbackId = this.id(call, "playbackId");
                return engine.submit(new PlaybackCommandSupplier(engine, playbackId, "resume", 1.0F, 1.0F));
            }
        );
    }

    @PluginMethod
    public void stopPlayback(PluginCall call) {
        this.run(
            call,
            () -> {
                var engine = this.engine();
                var playbackId = this.id(call, "playbackId");
                return engine.submit(new PlaybackCommandSupplier(engine, playbackId, "stop", 1.0F, 1.0F));
            }
        );
    }

    @PluginMethod
    public void resumeAfterBroadcastPicker(PluginCall call) {
        call.resolve();
    }

    @PluginMethod
    public void release(PluginCall call) {
        this.pcmChannel.clearCaptureIfMatches("*");
        // The scheduler state is only touched on the main handler. After destroy, tickScheduled is
        // true, so nothing is dispatched.
        this.backgroundMain.post(() -> {
            var backgroundWebView = this.backgroundWebView;
            if (!backgroundWebView.tickScheduled && backgroundWebView.delayEnabled) {
                backgroundWebView.delayEnabled = false;
                backgroundWebView.dispatch();
            }
        });
        var engine = this.engine;
        if (engine == null) {
            call.resolve();
            return;
        }
        // Set before run, so any call reaching engine() from here on is rejected instead of
        // reviving the session.
        this.releasing = true;
        this.run(
            call,
            () -> {
                engine.audioHandler.post(new SessionRunnable(engine, 0));
                engine.closed = true;
                var future = new CompletableFuture<JSObject>();
                engine.audioHandler.post(new FutureRunnable(engine, future, 0));
                // whenComplete runs on success and failure alike, so releasing is always cleared
                // once the close future completes.
                return future.whenComplete((ignored, ignoredError) -> {
                    this.engine = null;
                    this.releasing = false;
                });
            }
        );
    }

    private boolean permissions(PluginCall call) {
        // Microphone is requested first and bluetooth second, on API 31+ only. Each request
        // returns false, and the permission callback re-enters this check.
        if (this.getPermissionState("microphone") != PermissionState.GRANTED) {
            this.diagnosticPermissionPending = "microphone";
            this.diagnosticPermissionAt = SystemClock.elapsedRealtime();
            this.reportOperation(call.getMethodName(), "permission", this.diagnosticSequence.incrementAndGet(), SystemClock.elapsedRealtime(), false);
            this.requestPermissionForAlias("microphone", call, "capturePermissions");
            return false;
        }
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            this.getPermissionState("bluetooth") != PermissionState.GRANTED
        ) {
            this.diagnosticPermissionPending = "bluetooth";
            this.diagnosticPermissionAt = SystemClock.elapsedRealtime();
            this.reportOperation(call.getMethodName(), "permission", this.diagnosticSequence.incrementAndGet(), SystemClock.elapsedRealtime(), false);
            this.requestPermissionForAlias("bluetooth", call, "bluetoothPermission");
            return false;
        }
        return true;
    }

    @PermissionCallback
    private void capturePermissions(PluginCall call) {
        this.diagnosticPermissionPending = "none";
        this.reportOperation(call.getMethodName(), "permission_result", this.diagnosticSequence.incrementAndGet(), SystemClock.elapsedRealtime(), false);
        // A denied microphone ends the call. When granted, the recheck may still chain into the
        // bluetooth request.
        if (this.getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject(
                "permission_denied",
                "permission_denied",
                null,
                null
            );
            return;
        }
        if (this.permissions(call)) {
            this.dispatchCapture(call);
        }
    }

    @PermissionCallback
    private void notificationPermission(PluginCall call) {
        this.diagnosticPermissionPending = "notification_resume";
        this.diagnosticPermissionAt = SystemClock.elapsedRealtime();
        this.reportOperation(call.getMethodName(), "notification_resume", this.diagnosticSequence.incrementAndGet(), SystemClock.elapsedRealtime(), false);
        this.pendingNotificationPermission = call;
        // A result that arrives while the activity is not yet resumed is kept in
        // pendingNotificationPermission and applied by handleOnResume instead.
        if (
            this.getActivity().getLifecycle().getCurrentState().isAtLeast(
                Lifecycle.State.RESUMED
            )
        ) {
            this.pendingNotificationPermission = null;
            this.applySessionOptions(call);
        }
    }

    @PermissionCallback
    private void bluetoothPermission(PluginCall call) {
        this.diagnosticPermissionPending = "none";
        this.reportOperation(call.getMethodName(), "permission_result", this.diagnosticSequence.incrementAndGet(), SystemClock.elapsedRealtime(), false);
        // Capture proceeds even if bluetooth was denied.
        this.dispatchCapture(call);
    }

    private void dispatchCapture(PluginCall call) {
        // startCapture and startClone share the permission path, and the callbacks receive the
        // original call, so the method name picks the branch.
        if ("startClone".equals(call.getMethodName())) {
            this.run(
                call,
                () -> {
                    var engine = this.engine();
                    var cloneId = this.id(call, "cloneId");
                    var selection = this.selection(call);
                    return engine.submit(new CloneStartSupplier(engine, selection, cloneId, 1));
                }
            );
            return;
        }
        this.run(
            call,
            () -> {
                var captureId = this.id(call, "captureId");
                var binaryPcm = call.getBoolean("binaryPcm", Boolean.FALSE).booleanValue();
                Integer defaultSampleRate = 16_000;
                // Binary PCM transport only supports 16 kHz capture.
                if (binaryPcm && call.f(defaultSampleRate, "sampleRate").intValue() != 16_000) {
                    throw new IllegalArgumentException();
                }
                var pcmChannel = this.pcmChannel;
                synchronized (pcmChannel) {
                    // The previous capture's routing is dropped before the binary check, so a
                    // rejected start leaves no capture bound and no stale frame queued.
                    pcmChannel.handler.removeCallbacks(pcmChannel.flushRunnable);
                    pcmChannel.pendingFrame = null;
                    pcmChannel.captureId = null;
                    if (binaryPcm && (!pcmChannel.listenerSupported || pcmChannel.binaryListener == null)) {
                        throw new IllegalStateException("native_audio_binary_unavailable");
                    }
                    // Only binary captures are routed through the channel. A JSON capture leaves
                    // captureId null, so its frames go to listeners.
                    pcmChannel.captureId = binaryPcm ? captureId : null;
                }
                var engine = this.engine();
                int sampleRate = call.f(defaultSampleRate, "sampleRate");
                var selection = this.selection(call);
                engine.audioHandler.post(new SessionRunnable(engine, 0));
                return engine.submit(new CaptureStartSupplier(engine, captureId, sampleRate, selection))
                    .whenComplete((value, error) -> {
                        // On a failed start, the routing set above is dropped so later frames with
                        // this id are not held for pairing.
                        if (error != null) {
                            this.pcmChannel.clearCaptureIfMatches(captureId);
                        }
                    });
            }
        );
    }

    private MobileAudioSession engine() {
        // While a release is in flight, no new session may be created in place of the one being
        // closed. Release clears the flag once its future completes, and the next call then builds
        // a fresh session.
        if (this.releasing) {
            throw new IllegalStateException("mobile_audio_session_closed");
        }
        if (this.engine == null) {
            this.engine = new MobileAudioSession(
                this.getContext(),
                this::onEngineEvent
            );
        }
        // Reapplied on every access so a session created after getCapabilities still follows the
        // current diagnostics flag.
        this.engine.failureTrail.enabled = this.audioDiagnosticsEnabled;
        return this.engine;
    }

    private JSObject permissionSnapshot() {
        var permissions = new JSObject();
        permissions.put("permissionPending", this.diagnosticPermissionPending);
        // Age is 0 while nothing is pending. The max guards against a negative difference.
        permissions.put("permissionAgeMs", this.diagnosticPermissionPending.equals("none") ? 0L :
            Math.max(0L, SystemClock.elapsedRealtime() - this.diagnosticPermissionAt));
        permissions.put("microphoneGranted", this.getPermissionState("microphone") == PermissionState.GRANTED);
        permissions.put("bluetoothGranted", Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            this.getPermissionState("bluetooth") == PermissionState.GRANTED);
        permissions.put("notificationGranted", Build.VERSION.SDK_INT < 33 || this.getPermissionState("notifications") == PermissionState.GRANTED);
        return permissions;
    }

    private void reportOperation(String method, String stage, int call, long started, boolean failed) {
        try {
            var engine = this.engine;
            // Reported only when diagnostics are enabled and the tracker's tryRetry accepts.
            // Failures and permission stages pass true. The plugin-level tracker stands in while
            // no session exists.
            var enabled = this.audioDiagnosticsEnabled && (engine == null ? this.permissionDiagnostics : engine.failureTrail)
                .tryRetry(failed || "permission".equals(stage) || "notification_resume".equals(stage));
            if (!enabled) {
                return;
            }
            var permissions = this.permissionSnapshot();
            CompletableFuture<JSObject> future;
            if (engine == null) {
                var initial = new JSObject();
                initial.put("platform", "android");
                initial.put("stage", stage);
                future = CompletableFuture.completedFuture(initial);
            } else {
                future = new CompletableFuture<>();
                engine.audioHandler.post(new DiagnosticTask(engine, future, stage, 20));
            }
            future.thenAccept(value -> {
                    value.put("method", method);
                    value.d(call, "call");
                    value.put("elapsedMs", SystemClock.elapsedRealtime() - started);
                    value.put("failed", failed);
                    value.put("preCleanup", false);
                    Iterator<String> keys = permissions.keys();
                    while (keys.hasNext()) {
                        var key = keys.next();
                        value.e(permissions.opt(key), key);
                    }
                    this.notifyListeners("diagnostic", value);
                }).exceptionally(error -> null);
        } catch (Exception ignored) {
        }
    }

    private void run(
        PluginCall call,
        Supplier<CompletableFuture<JSObject>> operation
    ) {
        // The number is taken before the operation starts and shares its sequence with permission
        // reports, so call numbers follow start order across both.
        var diagnosticCall = this.diagnosticSequence.incrementAndGet();
        var diagnosticStarted = SystemClock.elapsedRealtime();
        try {
            operation.get().whenComplete((value, error) -> {
                if (error == null) {
                    call.resolve(value);
                    this.reportOperation(call.getMethodName(), "returned", diagnosticCall, diagnosticStarted, false);
                    return;
                }
                // Unwrap to the innermost cause, stopping at an error that carries audio diagnostics.
                var cause = error;
                while (cause.getCause() != null &&
                    !(cause instanceof CaptureStateException)) {
                    cause = cause.getCause();
                }
                var code = cause.getMessage();
                // Only messages of the form native_audio_x or mobile_audio_x (lowercase and
                // underscores) become the reject code; anything else, including a null message,
                // becomes native_audio_operation_failed.
                if (code == null || !code.matches("(native_audio|mobile_audio)_[a-z_]+")) {
                    code = "native_audio_operation_failed";
                }
                final var source = cause;
                var details = new JSObject();
                try {
                    // Capture diagnostics are attached only while diagnostics are enabled.
                    JSObject diagnostic = cause instanceof CaptureStateException && this.audioDiagnosticsEnabled ?
                        ((CaptureStateException) cause).details :
                        null;
                    if (source instanceof BackgroundStartDeniedException) {
                        final var denial = (BackgroundStartDeniedException) source;
                        if (this.audioDiagnosticsEnabled) {
                            diagnostic = denial.diagnostics;
                        }
                        // Checking get() before incrementing keeps the counter from climbing on
                        // every later denial. Even under races, at most three rejects over the
                        // plugin's lifetime carry backgroundDenial.
                        if (
                            this.denialDiagnosticCount.get() < 3 &&
                            this.denialDiagnosticCount.incrementAndGet() <= 3
                        ) {
                            final var denialDetails = denial.details;
                            denialDetails.put("method", call.getMethodName());
                            // Writes into the exception's own details object, which is then
                            // attached to the reject.
                            denialDetails.put("permission_pending_at_reject", this.diagnosticPermissionPending);
                            details.e(denialDetails, "backgroundDenial");
                        }
                    }
                    if (diagnostic != null) {
                        diagnostic.put("method", call.getMethodName());
                        diagnostic.d(diagnosticCall, "call");
                        diagnostic.put("elapsedMs", SystemClock.elapsedRealtime() - diagnosticStarted);
                        var snapshot = this.permissionSnapshot();
                        Iterator<String> keys = snapshot.keys();
                        while (keys.hasNext()) {
                            var key = keys.next();
                            diagnostic.e(snapshot.opt(key), key);
                        }
                        details.e(diagnostic, "audioDiagnostic");
                    }
                } catch (Exception ignored) {
                }
                call.reject(code, code, null, details);
                // When a full audio diagnostic is already attached to the reject, no separate
                // "rejected" diagnostic event is sent.
                if (!details.has("audioDiagnostic")) {
                    this.reportOperation(call.getMethodName(), "rejected", diagnosticCall, diagnosticStarted, true);
                }
            });
        } catch (Exception exception) {
            call.reject("native_audio_arguments_invalid", "native_audio_arguments_invalid", null, null);
        }
    }

    private String id(PluginCall call, String key) {
        final var value = call.getString(key, null);
        // Ids must be 1 to 256 characters; a missing, empty or longer id is an argument error.
        if (value == null || value.isEmpty() || value.length() > 256) {
            throw new IllegalArgumentException();
        }
        return value;
    }

    private JSObject selection(PluginCall call) {
        final var value = call.getObject("selection", null);
        if (value == null) {
            throw new IllegalArgumentException();
        }
        return value;
    }

    private void onEngineEvent(String event, JSObject payload) {
        if ("capture".equals(event)) {
            var pcmChannel = this.pcmChannel;
            // Shares the channel lock with dispatchCapture, which resets pendingFrame and
            // captureId, so a frame cannot be paired across two captures.
            synchronized (pcmChannel) {
                var captureId = pcmChannel.captureId;
                if (captureId != null && captureId.equals(payload.getString("captureId", null))) {
                    // Frames of the binary capture are sent in pairs; a sequence gap flushes the held frame first.
                    var held = pcmChannel.pendingFrame;
                    // Worked example: with frame 7 held, frame 8 pairs with it, but frame 9 first
                    // flushes 7 on its own and is then held itself. A missing sequence reads as
                    // -1, so such a frame never pairs with the held one.
                    if (held != null && held.optLong("sequence", -1L) + 1L != payload.optLong("sequence", -1L)) {
                        pcmChannel.flush();
                    }
                    var previous = pcmChannel.pendingFrame;
                    if (previous == null) {
                        pcmChannel.pendingFrame = payload;
                        // A lone frame waits at most 160 ms for a partner; if none arrives,
                        // flushRunnable runs on the channel's handler.
                        pcmChannel.handler.postDelayed(pcmChannel.flushRunnable, 160L);
                    } else {
                        pcmChannel.pendingFrame = null;
                        pcmChannel.handler.removeCallbacks(pcmChannel.flushRunnable);
                        pcmChannel.sendFrames(previous, payload);
                    }
                    // Frames of the bound binary capture never reach notifyListeners. Capture
                    // events with any other or missing captureId fall through to the plain
                    // "capture" event.
                    return;
                }
            }
        }
        this.notifyListeners(event, payload);
    }
}
