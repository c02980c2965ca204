/*
 * Bridges Capacitor calls from the web layer to a lazily created MobileAudioEngine and turns each
 * engine future into a resolved or rejected call. Most methods pass a supplier to run, which
 * builds the future and maps failures to a reject code filtered by audioCode, attaching audio or
 * background-denial diagnostics when present. Capture and clone starts first pass microphone and,
 * on Android 12 and later, Bluetooth permission checks. Session options that allow background
 * audio may first prompt for notifications on Android 13 and later, and the options are applied
 * only once the activity is resumed. Lifecycle hooks forward foreground state to the engine and
 * the background WebView policy, while release and destroy tear down the PCM channel, the policy
 * and the engine.
 */
package com.velnenor.ai;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;

import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import com.velnenor.ai.audio.BackgroundWebViewPolicy;
import com.velnenor.ai.audio.MobileAudioDiagnostics;
import com.velnenor.ai.audio.MobileAudioEngine;
import com.velnenor.ai.audio.MobilePcmChannel;

import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * The three aliases declared here are the names that getPermissionState and
 * requestPermissionForAlias use throughout the class.
 */
@CapacitorPlugin(
    name = "MobileAudio",
    permissions = {
        @Permission(alias = "microphone", strings = {android.Manifest.permission.RECORD_AUDIO}),
        @Permission(alias = "bluetooth", strings = {android.Manifest.permission.BLUETOOTH_CONNECT}),
        @Permission(alias = "notifications", strings = {android.Manifest.permission.POST_NOTIFICATIONS}),
    }
)
public class MobileAudioPlugin extends Plugin {
    // Created on demand by engine() and cleared by release completion or destroy; callers copy it
    // into a local before use because it can become null between checks.
    private MobileAudioEngine engine;
    // True while an engine release is in flight, so engine() throws mobile_audio_session_closed
    // instead of building a second engine mid-release.
    private volatile boolean releasing;
    private MobilePcmChannel pcmChannel;
    // Changed only by getCapabilities and false until then; engine() copies it onto each engine's
    // tracker.
    private volatile boolean audioDiagnosticsEnabled;
    private BackgroundWebViewPolicy backgroundWebView;
    // Names the permission currently being requested, or holds "none" or "notification_resume";
    // together with diagnosticPermissionAt it yields permissionAgeMs in permissionSnapshot.
    private volatile String diagnosticPermissionPending = "none";
    private volatile long diagnosticPermissionAt;
    // Limits backgroundDenial details to the first three rejections over the plugin's lifetime.
    private final AtomicInteger denialDiagnosticCount = new AtomicInteger();
    // Holds a session-options call whose notification prompt finished while the activity was not
    // resumed; handleOnResume applies it.
    private PluginCall pendingNotificationPermission;
    // Main-looper handler shared by the PCM channel, the policy's delayed tasks and every
    // setAllowed call, so policy state is touched on one thread.
    private final Handler backgroundMain = new Handler(Looper.getMainLooper());
    // Event-permit tracker that reportOperation uses while no engine exists.
    private final MobileAudioDiagnostics permissionDiagnostics = new MobileAudioDiagnostics();
    // One counter numbers both run operations and permission reports, so diagnostic call numbers
    // are unique across the two.
    private final AtomicInteger diagnosticSequence = new AtomicInteger();

    @Override
    public void load() {
        var webView = this.getBridge().getWebView();
        this.pcmChannel = new MobilePcmChannel(
            webView,
            this.backgroundMain,
            (captureId, sequence) -> {
                var engine = this.engine;
                if (engine != null) {
                    engine.acknowledge(captureId, sequence);
                }
            }
        );
        // The policy receives schedule and cancel hooks on the main handler plus a setter that
        // marks the WebView VISIBLE or INVISIBLE; when to call them is the policy's decision.
        this.backgroundWebView = new BackgroundWebViewPolicy(
            (runnable, delay) -> this.backgroundMain.postDelayed(
                runnable,
                delay
            ),
            this.backgroundMain::removeCallbacks,
            visible -> this.getBridge().getWebView().dispatchWindowVisibilityChanged(visible ? View.VISIBLE : View.INVISIBLE)
        );
    }

    @Override
    public void handleOnPause() {
        // Only an existing engine is told; pausing never creates one.
        var engine = this.engine;
        if (engine != null) {
            engine.foreground(false);
        }
    }

    @Override
    public void handleOnResume() {
        this.backgroundWebView.resumed();
        var engine = this.engine;
        if (engine != null) {
            engine.foreground(true);
        }
        // The field is cleared before applying, so a later resume cannot apply the same call
        // twice.
        var pending = this.pendingNotificationPermission;
        if (pending != null) {
            this.pendingNotificationPermission = null;
            this.applySessionOptions(pending);
        }
    }

    @Override
    public void handleOnStop() {
        this.backgroundWebView.stopped();
    }

    @Override
    public void handleOnDestroy() {
        // Teardown runs channel, then policy, then engine; the engine is nulled at once, so a
        // later plugin call would build a fresh one through engine().
        this.pcmChannel.close();
        // Once closed, handleOnStop and both option paths no longer dispatch.
        this.backgroundWebView.close();
        var engine = this.engine;
        if (engine != null) {
            // Detached right away; the release result future is not awaited on destroy.
            engine.release();
            this.engine = null;
        }
    }

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        // Read on every call with false as the default, so a call that omits diagnostics turns
        // them off for both trackers.
        this.audioDiagnosticsEnabled = call.getBoolean(
            "diagnostics",
            Boolean.FALSE
        );
        this.permissionDiagnostics.enabled = this.audioDiagnosticsEnabled;
        var engine = this.engine;
        if (engine != null) {
            engine.diagnostic.enabled = this.audioDiagnosticsEnabled;
        }
        var value = new JSObject();
        value.put("audioDiagnostics", this.audioDiagnosticsEnabled);
        value.put("protocolVersion", 1);
        value.put("sessionOptions", true);
        value.put("backgroundWebView", true);
        // Unlike the other flags, binary PCM support depends on what the channel reports.
        value.put("binaryPcm", this.pcmChannel.supported());
        value.put("playbackProgressControl", true);
        call.resolve(value);
    }

    @PluginMethod
    public void getDevices(PluginCall call) {
        this.run(
            call,
            () -> {
                // Creates the engine if none exists yet.
                return this.engine().devices();
            }
        );
    }

    @PluginMethod
    public void getDiagnostics(PluginCall call) {
        this.run(
            call,
            () -> {
                return this.engine().diagnostics();
            }
        );
    }

    @PluginMethod
    public void setSessionOptions(PluginCall call) {
        var mode = call.getString("mode", "");
        // The prompt is shown only when the state is still PROMPT; a granted or denied
        // notification permission goes straight to applySessionOptions. Example: API 33, mode
        // "duplex", backgroundAllowed true, state PROMPT gives a request; mode "record" skips it
        // and is rejected later.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            call.getBoolean(
                "backgroundAllowed",
                Boolean.FALSE
            ) &&
            ("duplex".equals(mode) || "playback".equals(mode)) &&
            this.getPermissionState("notifications") == PermissionState.PROMPT
        ) {
            this.diagnosticPermissionPending = "notifications";
            this.diagnosticPermissionAt = SystemClock.elapsedRealtime();
            // The stage "permission" makes reportOperation ask permitEvent with true even though
            // failed is false.
            this.reportOperation(
                call.getMethodName(),
                "permission",
                this.diagnosticSequence.incrementAndGet(),
                SystemClock.elapsedRealtime(),
                false
            );
            this.requestPermissionForAlias("notifications", call, "notificationPermission");
            return;
        }
        this.applySessionOptions(call);
    }

    private void applySessionOptions(PluginCall call) {
        // The mode is checked again here because the deferred path reaches this method without
        // passing through setSessionOptions; an invalid mode throws with no message, so run
        // rejects with native_audio_arguments_invalid.
        this.diagnosticPermissionPending = "none";
        this.run(
            call,
            () -> {
                var mode = call.getString("mode", "");
                if (!"duplex".equals(mode) && !"playback".equals(mode)) {
                    throw new IllegalArgumentException();
                }
                boolean backgroundAllowed = call.getBoolean(
                    "backgroundAllowed",
                    Boolean.FALSE
                );
                var engine = this.engine();
                // The call resolves only after the posted setAllowed has run on the main thread;
                // if the engine's policy future fails, the background policy is left unchanged.
                return engine.policy("duplex".equals(mode), backgroundAllowed).thenCompose(value -> {
                    var future = new CompletableFuture<JSObject>();
                    this.backgroundMain.post(() -> {
                        this.backgroundWebView.setAllowed(backgroundAllowed);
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
                // A missing volume or rate comes back as null, whose unboxing throws inside the
                // supplier, so run rejects with native_audio_arguments_invalid.
                float volume = call.getFloat("volume");
                float rate = call.getFloat("rate");
                return engine.playback(playbackId, "options", volume, rate);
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
                return engine.inspect(audio);
            }
        );
    }

    // Oversized text is refused before decoding; malformed Base64 makes decode throw
    // IllegalArgumentException, which also becomes an arguments error.
    private byte[] asset(PluginCall call) {
        var source = call.getString("audioDataBase64", null);
        if (source == null || source.length() > 22_369_624) {
            throw new IllegalArgumentException();
        }
        return Base64.decode(source, Base64.DEFAULT);
    }

    @PluginMethod
    public void startCapture(PluginCall call) {
        // When a permission is requested the call is parked and continued from a permission
        // callback instead of here.
        if (this.permissions(call)) {
            this.dispatchCapture(call);
        }
    }

    @PluginMethod
    public void startClone(PluginCall call) {
        // Shares the capture path; dispatchCapture tells the two apart by method name.
        if (this.permissions(call)) {
            this.dispatchCapture(call);
        }
    }

    @PluginMethod
    public void acknowledgeCapture(PluginCall call) {
        // Never creates an engine: with none, the call still resolves. A missing sequence is
        // passed on as -1, and a bad captureId is rejected.
        try {
            var engine = this.engine;
            if (engine != null) {
                var captureId = this.id(call, "captureId");
                long sequence = call.getData().optLong("sequence", -1L);
                engine.acknowledge(captureId, sequence);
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
                // The channel routing is dropped before engine() runs, so it is removed even when
                // the session is closing and the call is rejected.
                this.pcmChannel.stop(captureId);
                return this.engine().stopCapture(captureId);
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
                // The discard flag defaults to false.
                boolean discard = call.getBoolean("discard", Boolean.FALSE);
                return engine.stopClone(cloneId, discard);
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
                return engine.select(selection);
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
                boolean progressEvents = call.getBoolean("progressEvents", Boolean.TRUE);
                // Clamped to 50 through 1000 ms: 10 becomes 50, 5000 becomes 1000, and an absent
                // value gives 50.
                long progressInterval = Math.max(
                    50,
                    Math.min(
                        1000,
                        call.getInt(
                            "progressIntervalMs",
                            50
                        )
                    )
                );
                return engine.play(playbackId, audio, volume, rate, progressEvents, progressInterval);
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
                // Pause, resume and stop pass a neutral 1.0 volume and rate; the action string
                // selects what the engine does.
                return engine.playback(playbackId, "pause", 1.0F, 1.0F);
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
                return engine.playback(playbackId, "resume", 1.0F, 1.0F);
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
                return engine.playback(playbackId, "stop", 1.0F, 1.0F);
            }
        );
    }

    @PluginMethod
    public void resumeAfterBroadcastPicker(PluginCall call) {
        // Resolves immediately with no other effect.
        call.resolve();
    }

    @PluginMethod
    public void release(PluginCall call) {
        // The channel is stopped and background permission withdrawn even when no engine exists.
        this.pcmChannel.stop("*");
        // The policy state is only touched on the main handler. After destroy it is closed, so
        // nothing is dispatched.
        this.backgroundMain.post(() -> this.backgroundWebView.setAllowed(false));
        var engine = this.engine;
        if (engine == null) {
            call.resolve();
            return;
        }
        // Set before run so concurrent calls through engine() fail; the supplier uses the captured
        // engine because engine() would now throw.
        this.releasing = true;
        this.run(
            call,
            () -> {
                // Engine and flag are cleared whether the release succeeds or fails.
                return engine.release().whenComplete((ignored, ignoredError) -> {
                    this.engine = null;
                    this.releasing = false;
                });
            }
        );
    }

    // Returns true only when the microphone and, on Android 12 and later, Bluetooth are granted.
    // Example: microphone granted and Bluetooth not granted on API 31 leads to a Bluetooth request
    // and false.
    private boolean permissions(PluginCall call) {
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
        this.dispatchCapture(call);
    }

    private void dispatchCapture(PluginCall call) {
        // The clone path neither reads binaryPcm nor touches the PCM channel.
        if ("startClone".equals(call.getMethodName())) {
            this.run(
                call,
                () -> {
                    var engine = this.engine();
                    var cloneId = this.id(call, "cloneId");
                    var selection = this.selection(call);
                    return engine.startClone(cloneId, selection);
                }
            );
            return;
        }
        this.run(
            call,
            () -> {
                var captureId = this.id(call, "captureId");
                boolean binaryPcm = call.getBoolean("binaryPcm", Boolean.FALSE);
                Integer defaultSampleRate = 16_000;
                // Binary PCM transport only supports 16 kHz capture.
                if (binaryPcm && call.getInt("sampleRate", defaultSampleRate) != 16_000) {
                    throw new IllegalArgumentException();
                }
                // The previous capture's routing is dropped before the binary check, so a rejected
                // start leaves no capture bound and no stale frame queued. Only binary captures are
                // routed through the channel; a JSON capture's frames go to listeners.
                this.pcmChannel.start(captureId, binaryPcm);
                var engine = this.engine();
                int sampleRate = call.getInt("sampleRate", defaultSampleRate);
                var selection = this.selection(call);
                // A failed start unbinds the routing opened above, so no binary capture stays
                // bound to an id the engine never started.
                return engine.startCapture(captureId, sampleRate, selection)
                    .whenComplete((value, error) -> {
                        if (error != null) {
                            this.pcmChannel.stop(captureId);
                        }
                    });
            }
        );
    }

    // Throws while releasing with a message that audioCode keeps, so the call is rejected as
    // mobile_audio_session_closed; the diagnostics flag is reapplied on every access.
    private MobileAudioEngine engine() {
        if (this.releasing) {
            throw new IllegalStateException("mobile_audio_session_closed");
        }
        if (this.engine == null) {
            this.engine = new MobileAudioEngine(
                this.getContext(),
                this::onEngineEvent
            );
        }
        this.engine.diagnostic.enabled = this.audioDiagnosticsEnabled;
        return this.engine;
    }

    private JSObject permissionSnapshot() {
        var permissions = new JSObject();
        permissions.put("permissionPending", this.diagnosticPermissionPending);
        // Age is 0 while nothing is pending and clamped at 0 otherwise.
        permissions.put("permissionAgeMs", this.diagnosticPermissionPending.equals("none") ? 0L :
            Math.max(0L, SystemClock.elapsedRealtime() - this.diagnosticPermissionAt));
        permissions.put("microphoneGranted", this.getPermissionState("microphone") == PermissionState.GRANTED);
        // Bluetooth and notifications count as granted below the API levels where these checks
        // apply.
        permissions.put("bluetoothGranted", Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            this.getPermissionState("bluetooth") == PermissionState.GRANTED);
        permissions.put("notificationGranted", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || this.getPermissionState("notifications") == PermissionState.GRANTED);
        return permissions;
    }

    private void reportOperation(String method, String stage, int call, long started, boolean failed) {
        // Reporting must never break the call path, so synchronous errors and failed futures are
        // both swallowed.
        try {
            var engine = this.engine;
            // Reported only when diagnostics are enabled and the tracker's permitEvent accepts.
            // Failures and permission stages pass true. The plugin-level tracker stands in while
            // no session exists.
            var enabled = this.audioDiagnosticsEnabled && (engine == null ? this.permissionDiagnostics : engine.diagnostic)
                .permitEvent(failed || "permission".equals(stage) || "notification_resume".equals(stage));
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
                future = engine.operationDiagnostic(stage);
            }
            future.thenAccept(value -> {
                    value.put("method", method);
                    value.put("call", call);
                    value.put("elapsedMs", SystemClock.elapsedRealtime() - started);
                    value.put("failed", failed);
                    value.put("preCleanup", false);
                    // Permission keys are copied last and overwrite any same-named keys from the
                    // engine's value.
                    Iterator<String> keys = permissions.keys();
                    while (keys.hasNext()) {
                        var key = keys.next();
                        value.put(key, permissions.opt(key));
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
        // Number and start time are taken before the supplier runs, so elapsedMs includes argument
        // parsing.
        var diagnosticCall = this.diagnosticSequence.incrementAndGet();
        var diagnosticStarted = SystemClock.elapsedRealtime();
        try {
            operation.get().whenComplete((value, error) -> {
                if (error == null) {
                    // Resolution comes before the report, so a diagnostic cannot delay the reply.
                    call.resolve(value);
                    this.reportOperation(call.getMethodName(), "returned", diagnosticCall, diagnosticStarted, false);
                    return;
                }
                // Unwrap to the innermost cause, stopping at an error that carries audio diagnostics.
                var cause = error;
                while (cause.getCause() != null &&
                    !(cause instanceof MobileAudioDiagnostics.Failure)) {
                    cause = cause.getCause();
                }
                var code = audioCode(cause.getMessage(), "native_audio_operation_failed");
                var details = new JSObject();
                try {
                    JSObject diagnostic = cause instanceof MobileAudioDiagnostics.Failure && this.audioDiagnosticsEnabled ?
                        ((MobileAudioDiagnostics.Failure) cause).snapshot :
                        null;
                    if (cause instanceof MobileAudioEngine.BackgroundStartDenied) {
                        final var denial = (MobileAudioEngine.BackgroundStartDenied) cause;
                        if (this.audioDiagnosticsEnabled) {
                            diagnostic = denial.audioDiagnostic;
                        }
                        // The cheap get check stops the counter from growing after three;
                        // incrementAndGet still caps the count under races. Example: at 2, two
                        // threads both pass get, receive 3 and 4, and only the first attaches
                        // details.
                        if (
                            this.denialDiagnosticCount.get() < 3 &&
                            this.denialDiagnosticCount.incrementAndGet() <= 3
                        ) {
                            // The denial's own object is edited in place and attached.
                            final var denialDetails = denial.diagnostic;
                            denialDetails.put("method", call.getMethodName());
                            denialDetails.put("permission_pending_at_reject", this.diagnosticPermissionPending);
                            details.put("backgroundDenial", denialDetails);
                        }
                    }
                    if (diagnostic != null) {
                        diagnostic.put("method", call.getMethodName());
                        diagnostic.put("call", diagnosticCall);
                        diagnostic.put("elapsedMs", SystemClock.elapsedRealtime() - diagnosticStarted);
                        var snapshot = this.permissionSnapshot();
                        Iterator<String> keys = snapshot.keys();
                        while (keys.hasNext()) {
                            var key = keys.next();
                            diagnostic.put(key, snapshot.opt(key));
                        }
                        details.put("audioDiagnostic", diagnostic);
                    }
                } catch (Exception ignored) {
                }
                // The code doubles as the message; details may be empty.
                call.reject(code, code, null, details);
                // A reject carrying an audio diagnostic is not reported again as a separate
                // diagnostic event.
                if (!details.has("audioDiagnostic")) {
                    this.reportOperation(call.getMethodName(), "rejected", diagnosticCall, diagnosticStarted, true);
                }
            });
        } catch (Exception exception) {
            // An argument error carries no code of its own; a thrown native_audio_x or
            // mobile_audio_x code, such as a closed session's, is kept.
            var code = audioCode(exception.getMessage(), "native_audio_arguments_invalid");
            call.reject(code, code, null, null);
        }
    }

    /**
     * Only messages of the form native_audio_x or mobile_audio_x (lowercase and underscores) are
     * reject codes; anything else, including a null message, gives the fallback.
     */
    private static String audioCode(String message, String fallback) {
        // Example: "mobile_audio_session_closed" is kept, while "Timeout" or "native_audio_Bad"
        // (uppercase) give the fallback.
        return message != null && message.matches("(native_audio|mobile_audio)_[a-z_]+") ? message : fallback;
    }

    // Ids must be 1 to 256 characters; anything else throws without a message, which run turns
    // into native_audio_arguments_invalid.
    private String id(PluginCall call, String key) {
        final var value = call.getString(key, null);
        if (value == null || value.isEmpty() || value.length() > 256) {
            throw new IllegalArgumentException();
        }
        return value;
    }

    // Only presence is checked; the object's contents are passed to the engine unchanged.
    private JSObject selection(PluginCall call) {
        final var value = call.getObject("selection", null);
        if (value == null) {
            throw new IllegalArgumentException();
        }
        return value;
    }

    // Receives every engine event; apart from bound binary capture frames, each is forwarded to
    // listeners under its engine event name.
    private void onEngineEvent(String event, JSObject payload) {
        // Frames of the bound binary capture go to the channel, sent in pairs, and never reach
        // notifyListeners. Capture events with any other or missing captureId fall through to the
        // plain "capture" event.
        if ("capture".equals(event) && this.pcmChannel.emit(payload)) {
            return;
        }
        this.notifyListeners(event, payload);
    }
}
