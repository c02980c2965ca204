/*
 * Keeps the native audio state behind the plugin: one capture, a map of playbacks and a map of
 * pending playbacks, the audio-focus request, the selected route, and a failure trail used for
 * diagnostics. The constructor starts a dedicated handler thread and registers a device callback
 * on it, so device and focus callbacks arrive on that thread, while future completions continue on
 * callbackExecutor. configureSession is the gate that much of the work passes through. It refuses
 * when the session is closed, interrupted, or backgrounded without permission; otherwise it sets
 * the audio mode and route, rebuilds playback tracks whose voice-call setting no longer matches,
 * and requests focus. Failures become coded exceptions and diagnostic events, and results reach
 * the plugin through sendEvent, which stays silent once closed.
 */
package app.audio2;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.velnenor.ai.MobileAudioPlugin;
import com.velnenor.ai.audio.MobileAudioService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import app.audio.DeviceChangeCallback;
import app.audio.Dispatcher;
import app.activityresult.MultiplexHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MobileAudioSession {
    /**
     * Window, in elapsedRealtime milliseconds, that openCapture gives the route poller; a call
     * made at 10 000 ms gets a deadline of 14 000 ms.
     */
    private static final long CAPTURE_CONFIRM_TIMEOUT_MS = 4000L;
    public final Context context;
    public final Dispatcher pluginHandle;
    public final HandlerThread audioThread;
    public final Handler audioHandler;
    public final DispatchExecutor callbackExecutor;
    public final AudioRouteManager routeManager;
    public final DeviceChangeCallback deviceCallback;
    /**
     * Together with appForeground, decides whether work may go on: canCaptureNow, schedulePlayback
     * and configureSession each need one of the two to be true.
     */
    public boolean backgroundAllowed;
    /**
     * Forces duplex handling in configureSession even with no active capture, and marks a service
     * start as voice.
     */
    public boolean duplex;
    /**
     * While set, schedulePlayback leaves pending playbacks unscheduled.
     */
    public boolean phoneCall;
    /**
     * Set only after a granted requestAudioFocus in configureSession; cleared when a new focus
     * request is built or the idle session is released.
     */
    public boolean focused;
    public boolean interrupted;
    public int focusChange;
    /**
     * Last raw result of requestAudioFocus, -1 until the first request, and echoed in diagnostics.
     */
    public int focusResult = -1;
    public AudioCapture capture;
    /**
     * Non-null while a capture is owned; it keeps refreshCaptureState in duplex and is passed to
     * startSession when a new capture is built.
     */
    public String captureId;
    /**
     * Sequence reached by the last cleanly stopped capture, so a recreated capture resumes
     * numbering from there.
     */
    public long capturePosition;
    public int sampleRate = 16000;
    /**
     * Raw maps keyed by playback id: playbacks holds AudioPlaybackSession values and
     * pendingPlaybacks holds PlaybackState values, as the casts in the loops below assume.
     */
    public final HashMap playbacks = new HashMap();
    public final HashMap pendingPlaybacks = new HashMap();
    /**
     * When its enabled flag is off, diagnostic reports come back empty and failures stay plain
     * IllegalStateExceptions.
     */
    public final RecoveryTracker failureTrail = new RecoveryTracker();
    public AudioFocusRequest focusRequest;
    public boolean focusGain;
    /**
     * Bumped whenever the focus request is replaced or released; each AudioFocusListener is built
     * with the value current at its creation.
     */
    public long focusGeneration;
    public final CaptureState captureGate;
    public final ExecutorService executor;
    public volatile boolean closed;
    /**
     * Tail of the queue serialized by chainOperation; it starts already completed, so the first
     * operation runs at once.
     */
    public CompletableFuture operationChain;
    /**
     * Counter from which openCapture takes each poll token.
     */
    public long operationCount;
    /**
     * For this field and lifecycleStartMs, -1 means no start time is recorded, and reports then
     * show an age of -1.
     */
    public long focusStartMs;
    public boolean appForeground;
    public long lifecycleStartMs;

    public MobileAudioSession(Context context, Dispatcher dispatcher) {
        CaptureState captureState = new CaptureState();
        captureState.lastSequence = -1L;
        this.captureGate = captureState;
        // Single-threaded, so tasks submitted here run one at a time in submission order.
        this.executor = Executors.newSingleThreadExecutor();
        this.operationChain = CompletableFuture.completedFuture(null);
        this.focusStartMs = -1L;
        this.appForeground = true;
        this.lifecycleStartMs = -1L;
        // Keeps the application context rather than the caller's, which may be shorter-lived.
        this.context = context.getApplicationContext();
        this.pluginHandle = dispatcher;
        HandlerThread thread = new HandlerThread("MobileAudioControl");
        this.audioThread = thread;
        // getLooper returns null for a thread that was never started, so the thread is started
        // before the handler is built.
        thread.start();
        this.audioHandler = new Handler(thread.getLooper());
        this.callbackExecutor = new DispatchExecutor(1, this);
        this.routeManager = new AudioRouteManager(context);
        this.deviceCallback = new DeviceChangeCallback(1, this);
        // Registered last, after every field the callback can reach has been assigned; device
        // callbacks then arrive on the audio handler thread.
        routeManager.audioManager.registerAudioDeviceCallback(deviceCallback, audioHandler);
    }

    /**
     * Re-applies the route and preferred devices unless the session is interrupted, then publishes
     * a route event. Any runtime failure becomes a failed state event with
     * native_audio_route_not_ready instead of propagating, and a closed session does nothing.
     */
    public static void ensureRouteReady(MobileAudioSession session) {
        if (session.closed) {
            return;
        }
        try {
            if (!session.interrupted) {
                AudioRouteManager rm = session.routeManager;
                try {
                    // If the stored selection no longer resolves to a candidate, the selection
                    // falls back to the system route before it is applied.
                    rm.getSelectedCandidate();
                } catch (IllegalStateException unused) {
                    JSObject selectJson = new JSObject();
                    selectJson.put("kind", "system");
                    rm.selection = selectJson;
                }
                rm.applyRoute();
                session.applyPreferredDevice();
            }
            // The route report goes out even while interrupted, when the routing steps are
            // skipped.
            session.reportRoute();
        } catch (RuntimeException e) {
            session.reportState("failed", "native_audio_route_not_ready");
        }
    }

    /**
     * Used where an operation is skipped, so callers still get a completed future holding an empty
     * report.
     */
    public static CompletableFuture completedEmptyReport() {
        return CompletableFuture.completedFuture(new JSObject());
    }

    /**
     * Lets a synchronous failure flow through the same async handler chain as later failures.
     */
    public static CompletableFuture failedFuture(Throwable cause) {
        CompletableFuture f = new CompletableFuture();
        f.completeExceptionally(cause);
        return f;
    }

    // The poller completes the returned future; each attempt gets a new token and a deadline.
    public final CompletableFuture openCapture(AudioDeviceInfo confirmationDevice) {
        CompletableFuture await = new CompletableFuture();
        long token = ++operationCount;
        long deadline = SystemClock.elapsedRealtime() + CAPTURE_CONFIRM_TIMEOUT_MS;
        (new RouteReadyPoller(this, token, await, confirmationDevice, deadline)).run();
        return await;
    }

    /**
     * Pins the capture and every playback to their preferred devices. An existing capture is first
     * confirmed or rebuilt through prepareCapture; if that fails, the capture is stopped and
     * native_audio_capture_failed is thrown, wrapping the coded cause. A false result from
     * setPreferredDevice raises native_audio_select_failed.
     */
    public final void applyPreferredDevice() {
        AudioDeviceInfo inputDevice;
        AudioDeviceInfo outputDevice;
        if (capture != null) {
            try {
                prepareCapture();
            } catch (Exception e) {
                Throwable wrapped = wrapFailure("capture_route", e);
                stopCapture();
                throw new IllegalStateException("native_audio_capture_failed", wrapped);
            }
            inputDevice = routeManager.resolvePreferredOutput(capture.routedDevice());
            // With source 6 the recorder is pinned to the device resolved from its current
            // routing; otherwise it is pinned to the selected candidate's device, or to none when
            // no candidate is selected.
            if (capture.audioSource == 6) {
                outputDevice = inputDevice;
            } else {
                RouteCandidate candidate = routeManager.getSelectedCandidate();
                outputDevice = candidate == null ? null : candidate.sourceDevice;
            }
            if (!capture.audioRecord.setPreferredDevice(outputDevice)) {
                throw new IllegalStateException("native_audio_select_failed");
            }
        }

        // Every playback gets the endpoint from findScoEndpoint, whether or not a capture exists.
        inputDevice = routeManager.findScoEndpoint();
        for (AudioPlaybackSession playback : (Collection<AudioPlaybackSession>) playbacks.values()) {
            playback.selectDevice(inputDevice);
        }
    }

    /**
     * Snapshot of the flags that decide background handling, plus a diagnostic tagged
     * background_<branch>. configureSession throws it when the app is backgrounded without
     * permission; branch configure gives the stage background_configure.
     */
    public final BranchReport buildBranchReport(String branch) {
        JSObject data = new JSObject();
        data.put("branch", branch);
        data.put("foreground", appForeground);
        data.put("background_allowed", backgroundAllowed);
        data.put("duplex", duplex);
        AudioCapture capture = this.capture;
        data.put("capture_active", capture != null && capture.recording.get());
        data.put("focused", focused);
        data.put("interrupted", interrupted);
        data.put("lifecycle_age_ms", lifecycleStartMs < 0L ? -1L : SystemClock.elapsedRealtime() - lifecycleStartMs);
        JSObject diagnostic = createDiagnosticReport("background_" + branch, true);
        return new BranchReport(data, diagnostic);
    }

    public final boolean canCaptureNow() {
        // Capture is allowed only when the session is open, focused, uninterrupted and owned, and
        // the capture is recording without cloning, in the foreground or with background allowed,
        // and not on the phone route.
        if (closed || interrupted || !focused || captureId == null) {
            return false;
        }
        AudioCapture capture = this.capture;
        return capture != null && capture.recording.get() && !capture.isCloning() && (appForeground || backgroundAllowed)
                && !"phone".equals(routeManager.selection.getString("kind", null));
    }

    /**
     * Starts the service and hands the playback to a DecodeCallback on callbackExecutor.
     * playback.interrupted acts as an already-scheduled mark, set before the async start, so a
     * second call for the same state returns early. No timer, a phone call, an interrupted
     * session, or a backgrounded app without permission also leave it unscheduled.
     */
    public final void schedulePlayback(String playbackId, PlaybackState playback) {
        if (playback.interrupted
                || playback.timer == null
                || phoneCall
                || interrupted
                || !appForeground && !backgroundAllowed) {
            return;
        }
        playback.interrupted = true;
        startService().whenCompleteAsync(new DecodeCallback(this, playback, playbackId), callbackExecutor);
    }

    public final void resumePlaybacks() {
        // Iterates over a snapshot of the entries, so changes to pendingPlaybacks made while
        // scheduling cannot invalidate the loop.
        for (Map.Entry<String, PlaybackState> entry
                : new ArrayList<Map.Entry<String, PlaybackState>>(pendingPlaybacks.entrySet())) {
            schedulePlayback(entry.getKey(), entry.getValue());
        }
    }

    public final void stopCapture() {
        if (capture == null) {
            return;
        }
        // Built while the capture is still attached, so the report records the meters from before
        // the stop.
        JSObject report = createDiagnosticReport("capture_stop", true);
        AudioCapture current = capture;
        // Detached before closing, so the field is already null even if close throws.
        capture = null;
        try {
            current.interruptClone();
            current.close();
        } catch (RuntimeException e) {
            // With the trail disabled the original exception escapes unchanged. Otherwise the
            // message is kept as the code if it looks like native_audio_<words>, e.g.
            // native_audio_busy, while a message like boom becomes native_audio_operation_failed.
            if (!failureTrail.enabled) {
                throw e;
            }
            String code = e.getMessage();
            if (code == null || !code.matches("native_audio_[a-z_]+")) {
                code = "native_audio_operation_failed";
            }
            report.put("exceptionType", RecoveryTracker.exceptionName(e));
            throw new AudioFailureException(code, report);
        }
        // Reached only on a clean close; prepareCapture hands this sequence to startSession so
        // numbering resumes.
        synchronized (current.lock) {
            capturePosition = current.sequence;
        }
    }

    public final void refreshCaptureState() {
        // The session counts as capture-active when a capture is owned, or when the current
        // capture still has a session or a running clone.
        configureSession(captureId != null || capture != null && (capture.hasSession() || capture.isCloning()));
    }

    public final void configureSession(boolean activeCapture) {
        if (closed) {
            throw new IllegalStateException("mobile_audio_session_closed");
        }
        if (interrupted) {
            throw createAudioException("native_audio_interrupted", "configure_guard");
        }
        if (!appForeground && !backgroundAllowed) {
            throw buildBranchReport("configure");
        }
        // Duplex is needed for an explicit duplex request or an active capture; it selects mode 3
        // and voice-call tracks, otherwise mode 0 and ordinary tracks.
        boolean requiresDuplex = duplex || activeCapture;
        AudioRouteManager routeManager = this.routeManager;
        // Routing is reapplied only when it was never started, when the duplex flag changed, or
        // when the audio manager's current mode differs from the expected one.
        if (!routeManager.started
                || routeManager.enabled != requiresDuplex
                || routeManager.audioManager.getMode() != (requiresDuplex ? 3 : 0)) {
            routeManager.enabled = requiresDuplex;
            routeManager.started = true;
            routeManager.audioManager.setMode(requiresDuplex ? 3 : 0);
            routeManager.applyRoute();
        }

        for (AudioPlaybackSession playback : (Collection<AudioPlaybackSession>) playbacks.values()) {
            // Looked up after any route change above, so each playback sees the current endpoint.
            AudioDeviceInfo outputDevice = routeManager.findScoEndpoint();
            synchronized (playback.lock) {
                if (playback.closed.get()) {
                    continue;
                }
                // A track already in the right mode only needs its device reselected; any other
                // track is recreated at its current position.
                if (playback.voiceCall == requiresDuplex) {
                    playback.selectDevice(outputDevice);
                    continue;
                }
                // Resume point in frames, taken as the played time converted to frames and capped
                // at the total. 16-bit stereo PCM of 400 000 bytes has 100 000 frames; 1.5 s at 48
                // 000 Hz is 72 000 frames, so the track resumes at 72 000.
                long frames = Math.min(
                        playback.config.pcmData.length / (playback.config.channelCount * 2),
                        (long) (playback.getPositionSeconds() * playback.config.sampleRate));
                playback.track.pause();
                playback.track.flush();
                playback.track.release();
                playback.baseFrames = frames;
                // Head-position tracking restarts at zero for the new track.
                playback.lastHeadPosition = 0L;
                playback.wrapCount = 0L;
                // Byte offset of the resume frame with 2 bytes per sample: 72 000 frames × 2
                // channels × 2 = 288 000.
                playback.bufferedFrames = (int) frames * playback.config.channelCount * 2;
                try {
                    playback.track = playback.createTrack(requiresDuplex);
                    playback.voiceCall = requiresDuplex;
                    playback.selectDevice(outputDevice);
                    playback.applyVolumeAndSpeed(playback.volume, playback.speed);
                    // A paused playback gets its new track but stays stopped.
                    if (!playback.paused) {
                        playback.track.play();
                    }
                } catch (RuntimeException e) {
                    playback.finish("failed", "native_audio_playback_failed");
                    throw e;
                }
            }
        }

        // A new request is built when none exists or its gain type no longer matches the duplex
        // need. The old request is abandoned first and the generation is bumped, so the listener
        // created here carries the new value.
        if (focusRequest == null || focusGain != requiresDuplex) {
            long generation = ++focusGeneration;
            if (focusRequest != null) {
                routeManager.audioManager.abandonAudioFocusRequest(focusRequest);
            }
            focused = false;
            focusGain = requiresDuplex;
            focusRequest = new AudioFocusRequest.Builder(1)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(requiresDuplex ? 2 : 1)
                            .setContentType(1)
                            .build())
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(new AudioFocusListener(this, generation), audioHandler)
                    .build();
        }
        // Focus is requested only when it is not held; a result other than 1 (granted) throws
        // native_audio_interrupted with focused still false, so the next call asks again.
        if (!focused) {
            focusResult = routeManager.audioManager.requestAudioFocus(focusRequest);
            failureTrail.addEvent(focusResult, "focus_request");
            if (focusResult != 1) {
                throw createAudioException("native_audio_interrupted", "focus_request");
            }
            focused = true;
            // A granted request also clears the interrupted flag.
            interrupted = false;
        }
    }

    /**
     * Sends a failed diagnostic unless the trail's tryRetry denies it. An AudioFailureException
     * root reuses its attached details; any other root gets a fresh report. Exceptions raised
     * while reporting are swallowed and never reach the caller.
     */
    public final void reportFailure(String stage, Throwable failure) {
        try {
            if (!failureTrail.tryRetry(true)) {
                return;
            }
            Throwable root = failure;
            // Walks to the innermost cause; a RuntimeException wrapping
            // IllegalStateException(mobile_audio_session_closed) yields failureCode
            // mobile_audio_session_closed.
            while (root.getCause() != null) {
                root = root.getCause();
            }
            String message = root.getMessage();
            if (message == null || !message.matches("(native_audio|mobile_audio)_[a-z_]+")) {
                message = "native_audio_operation_failed";
            }
            JSObject report = root instanceof AudioFailureException
                    ? ((AudioFailureException) root).details
                    : createDiagnosticReport(stage, true);
            report.put("failed", true);
            report.put("failureCode", message);
            report.put("exceptionType", RecoveryTracker.exceptionName(root));
            sendEvent("diagnostic", report);
        } catch (Exception ignored) {
        }
    }

    public final void reportStage(String stage, boolean failed) {
        try {
            // tryRetry is told whether this stage is a failure and decides whether the event is
            // sent.
            if (!failureTrail.tryRetry(failed)) {
                return;
            }
            JSObject report = createDiagnosticReport(stage, true);
            report.put("failed", failed);
            sendEvent("diagnostic", report);
        } catch (Exception ignored) {
        }
    }

    /**
     * Records the stage and returns the exception without throwing it. With the trail enabled it
     * is an AudioFailureException carrying a diagnostic; otherwise it is a plain
     * IllegalStateException with the code.
     */
    public final IllegalStateException createAudioException(String code, String stage) {
        failureTrail.addEvent(0, stage);
        return failureTrail.enabled
                ? new AudioFailureException(code, createDiagnosticReport(stage, true))
                : new IllegalStateException(code);
    }

    /**
     * Returns an empty object when the trail is disabled. Otherwise it adds session flags, capture
     * meters, device lists and route-match details; an exception part-way keeps the fields added
     * so far, so a report can be partial.
     */
    public final JSObject createDiagnosticReport(String stage, boolean preCleanup) {
        JSObject diagnostics = new JSObject();
        if (!failureTrail.enabled) {
            return diagnostics;
        }
        try {
            // Without a capture the meters are empty, so the meter fields fall back to their
            // defaults, e.g. reads 0 and lastFrameAgeMs -1.
            JSONObject meters = capture == null ? new JSObject() : capture.stats();
            AudioDeviceInfo inputRoute = capture == null ? null : capture.routedDevice();
            long now = SystemClock.elapsedRealtime();
            diagnostics.put("platform", "android");
            diagnostics.put("stage", stage);
            diagnostics.put("at", now);
            diagnostics.put("preCleanup", preCleanup);
            diagnostics.put("foreground", appForeground);
            diagnostics.put("backgroundAllowed", backgroundAllowed);
            diagnostics.put("focused", focused);
            diagnostics.put("interrupted", interrupted);
            diagnostics.put("duplex", duplex);
            diagnostics.put("owner", captureId != null);
            diagnostics.put("capture", capture != null && capture.recording.get());
            diagnostics.put("clone", capture != null && capture.isCloning());
            diagnostics.put("playbacks", playbacks.size());
            diagnostics.put("pendingPlaybacks", pendingPlaybacks.size());
            diagnostics.put("focusResult", focusResult);
            diagnostics.put("focusChange", focusChange);
            diagnostics.put("focusAgeMs", focusStartMs < 0L ? -1L : now - focusStartMs);
            diagnostics.put("lifecycleAgeMs", lifecycleStartMs < 0L ? -1L : now - lifecycleStartMs);
            diagnostics.put("audioMode", routeManager.audioManager.getMode());
            diagnostics.put("inputType", inputRoute == null ? -1 : inputRoute.getType());
            diagnostics.put("sdk", Build.VERSION.SDK_INT);
            diagnostics.put("serviceActive", MobileAudioService.active);
            diagnostics.put("reads", meters.optLong("capture_reads", 0L));
            diagnostics.put("frames", meters.optLong("capture_sequence", 0L));
            diagnostics.put("outstanding", meters.optLong("outstanding_frames", 0L));
            diagnostics.put("dropped", meters.optLong("dropped_frames", 0L));
            diagnostics.put("nonSilent", meters.optLong("non_silent", 0L));
            diagnostics.put("lastFrameAgeMs", meters.optLong("last_frame_at", -1L) < 0L
                    ? -1L : now - meters.optLong("last_frame_at", -1L));
            diagnostics.put("readFailure", meters.optString("read_failure", "none"));
            diagnostics.put("readResult", meters.optInt("read_result", 0));
            diagnostics.put("sampleRate", meters.optInt("capture_sample_rate", 0));
            diagnostics.put("trail", failureTrail.toJson());
            // deniedCount is read while holding the trail's monitor.
            synchronized (failureTrail) {
                diagnostics.put("suppressed", failureTrail.deniedCount);
            }

            JSONArray inputs = new JSArray();
            JSONArray outputs = new JSArray();
            // Types of input (1) and output (2) devices, each list capped at 8 entries.
            for (AudioDeviceInfo device : routeManager.audioManager.getDevices(1)) {
                if (inputs.length() < 8) {
                    inputs.put(device.getType());
                }
            }
            for (AudioDeviceInfo device : routeManager.audioManager.getDevices(2)) {
                if (outputs.length() < 8) {
                    outputs.put(device.getType());
                }
            }
            diagnostics.put("inputs", inputs);
            diagnostics.put("outputs", outputs);
            diagnostics.put("selection", routeManager.selection.optString("kind", "system"));

            JSONArray actualOutputs = new JSArray();
            // Types of the devices the playbacks are actually routed to; playbacks with no routed
            // device are skipped, and the list is capped at 8.
            for (AudioPlaybackSession playback : (Collection<AudioPlaybackSession>) playbacks.values()) {
                AudioDeviceInfo outputDevice = playback.getRoutedDevice();
                if (outputDevice != null && actualOutputs.length() < 8) {
                    actualOutputs.put(outputDevice.getType());
                }
            }
            diagnostics.put("actualOutputs", actualOutputs);

            // Failure to resolve the selected candidate is recorded as selectedAvailable false
            // rather than failing the report.
            try {
                RouteCandidate candidate = routeManager.getSelectedCandidate();
                AudioDeviceInfo desiredInput = candidate == null ? null : candidate.sourceDevice;
                AudioDeviceInfo desiredOutput = routeManager.findScoEndpoint();
                diagnostics.put("desiredInputType", desiredInput == null ? -1 : desiredInput.getType());
                diagnostics.put("desiredOutputType", desiredOutput == null ? -1 : desiredOutput.getType());
                diagnostics.put("inputMatches", routeManager.matchesDevice(inputRoute));
                diagnostics.put("selectedAvailable", true);
            } catch (RuntimeException ignored) {
                diagnostics.put("selectedAvailable", false);
            }
        } catch (Exception ignored) {
        }
        return diagnostics;
    }

    public final void sendEvent(String kind, JSObject detail) {
        if (!closed) {
            // Forwards to the plugin object held by the dispatcher; events raised after close are
            // dropped.
            MobileAudioPlugin.onEngineEvent((MobileAudioPlugin) pluginHandle.target, kind, detail);
        }
    }

    /**
     * Ensures a capture is recording with the source that fits the preferred device. A missing
     * capture, a stopped one, or one on another source is stopped and replaced with a new capture
     * that is pinned and started. stage tracks the last step reached, so a failure is wrapped as
     * capture_prepare, capture_create or capture_start.
     */
    public final void prepareCapture() throws Exception {
        String stage = "capture_prepare";
        try {
            failureTrail.addEvent(0, stage);
            configureSession(true);
            int routeType;
            AudioDeviceInfo preferredOutput = routeManager.resolvePreferredOutput(capture == null ? null : capture.routedDevice());
            int deviceType = preferredOutput == null ? -1 : preferredOutput.getType();
            // Wired, SCO, USB and BLE headset inputs use source 6, everything else source 7.
            switch (deviceType) {
                case 3:
                    routeType = 6;
                    break;
                case 7:
                case 11:
                case 22:
                case 26:
                    routeType = 6;
                    break;
                default:
                    routeType = 7;
                    break;
            }
            // A capture already recording on the right source is kept as is.
            if (!(capture != null && capture.recording.get() && capture.audioSource == routeType)) {
                stopCapture();
                stage = "capture_create";
                failureTrail.addEvent(0, stage);
                capture = new AudioCapture(new MultiplexHandler(22, this), routeType);
                // A capture created while the app is in the background starts with running false.
                capture.running = appForeground;
                // Source 6 uses the preferred device; otherwise, or when no preferred device was
                // found, the selected candidate's device is used.
                AudioDeviceInfo routeDevice = routeType == 6 ? preferredOutput : null;
                if (routeDevice == null) {
                    RouteCandidate candidate = routeManager.getSelectedCandidate();
                    routeDevice = candidate != null ? candidate.sourceDevice : null;
                }
                if (!capture.audioRecord.setPreferredDevice(routeDevice)) {
                    throw new IllegalStateException("native_audio_select_failed");
                }
                // Only an owned capture starts a session, continuing from the saved
                // capturePosition.
                if (captureId != null) {
                    capture.startSession(sampleRate, capturePosition, captureId);
                }
                stage = "capture_start";
                failureTrail.addEvent(0, stage);
                capture.startCapture();
            }
        } catch (Exception e) {
            throw (Exception) wrapFailure(stage, e);
        }
    }

    /**
     * Switches to the phone route and opens a capture for the given epoch. A stale epoch, or a
     * state where capture is not allowed, returns an empty report at once. Synchronous failures
     * become a failed future, so RecoveryStageHandler handles them on callbackExecutor just like
     * async ones.
     */
    public final CompletableFuture startPhoneCapture(long epoch) {
        if (!captureGate.matchesEpoch(epoch) || !canCaptureNow()) {
            return completedEmptyReport();
        }
        CompletableFuture opened;
        try {
            AudioRouteManager rm = routeManager;
            JSObject selectJson = new JSObject();
            selectJson.put("kind", "phone");
            rm.applySelection(selectJson);
            applyPreferredDevice();
            opened = openCapture(null);
        } catch (RuntimeException e) {
            opened = failedFuture(e);
        }
        return opened.handleAsync(new RecoveryStageHandler(this, epoch, 0), callbackExecutor);
    }

    /**
     * Finds the innermost cause, stopping early at an AudioFailureException. The failure is
     * returned unchanged when the trail is disabled or the root is an AudioFailureException or
     * BranchReport. Otherwise a coded AudioFailureException with a stage diagnostic is built;
     * IllegalStateException(native_audio_select_failed) at capture_create keeps that code.
     */
    public final Throwable wrapFailure(String stage, Throwable failure) {
        Throwable root = failure;
        while (root.getCause() != null && !(root instanceof AudioFailureException)) {
            root = root.getCause();
        }
        if (!failureTrail.enabled || root instanceof AudioFailureException || root instanceof BranchReport) {
            return failure;
        }
        String code = root.getMessage();
        if (code == null || !code.matches("(native_audio|mobile_audio)_[a-z_]+")) {
            code = "native_audio_operation_failed";
        }
        JSObject report = createDiagnosticReport(stage, true);
        report.put("exceptionType", RecoveryTracker.exceptionName(root));
        return new AudioFailureException(code, report);
    }

    /**
     * Tears down only when nothing is capturing, no playback exists or waits, and background work
     * is not allowed. It abandons focus, stops routing, and posts a stop command to the service
     * handler without waiting on the future.
     */
    public final void releaseIdleSession() {
        if (capture != null || !playbacks.isEmpty() || !pendingPlaybacks.isEmpty() || backgroundAllowed) {
            return;
        }
        if (focusRequest != null) {
            routeManager.audioManager.abandonAudioFocusRequest(focusRequest);
        }
        // Bumped even when no request exists, so any listener built before the release carries an
        // older generation.
        focusGeneration++;
        focusRequest = null;
        focused = false;
        routeManager.stopRouting();
        CompletableFuture stopped = new CompletableFuture();
        MobileAudioService.handler.post(new ServiceCommand(context, false, stopped, false));
    }

    public final void reportPlaybackFailure(String playbackId) {
        JSObject report = new JSObject();
        report.put("playbackId", playbackId);
        report.put("state", "failed");
        // The failure event always reports position 0.
        report.put("positionSeconds", 0);
        report.put("errorCode", "native_audio_playback_failed");
        sendEvent("playback", report);
    }

    public final void reportRoute() {
        sendEvent("route", buildRouteReport());
        // On SDK 31 and later a DeviceRoute step is queued through chainOperation after the route
        // event.
        if (Build.VERSION.SDK_INT >= 31) {
            chainOperation(new DeviceRoute(this, 1));
        }
    }

    /**
     * Serializes operations. Each supplier starts on callbackExecutor only after the previous tail
     * completes, because handle runs on both normal and exceptional completion. The caller still
     * gets the result with its own error, while the stored tail is passed through a handler.
     * synchronized keeps two callers from chaining onto the same tail.
     */
    public final synchronized CompletableFuture chainOperation(Supplier supplier) {
        CompletableFuture result = operationChain
                .handle(new VoidErrorIgnorer(0))
                .thenComposeAsync(new SafeStageSupplier(this, supplier), callbackExecutor);
        operationChain = result.handle(new VoidErrorIgnorer(1));
        return result;
    }

    public final CompletableFuture startService() {
        // Background mode follows backgroundAllowed, and voice mode is on for duplex or an owned
        // capture; the service completes f, and the returned future continues on callbackExecutor
        // through RethrowOnError.
        int reason = backgroundAllowed ? 1 : 0;
        failureTrail.addEvent(reason, "service");
        boolean background = backgroundAllowed;
        boolean voice = duplex || captureId != null;
        CompletableFuture f = new CompletableFuture();
        MobileAudioService.handler.post(new ServiceCommand(context, background, f, voice));
        return f.handleAsync(new RethrowOnError(this), callbackExecutor);
    }

    /**
     * The capture route goes under inputs, and playback routes go under outputs, de-duplicated by
     * device id so two playbacks on device 5 give one entry. Each call increments the route
     * manager's revision counter.
     */
    public final JSObject buildRouteReport() {
        ArrayList<AudioDeviceInfo> playbackRoutes = new ArrayList<>();
        for (AudioPlaybackSession playback : (Collection<AudioPlaybackSession>) playbacks.values()) {
            playbackRoutes.add(playback.getRoutedDevice());
        }
        AudioDeviceInfo captureRoute = capture == null ? null : capture.routedDevice();
        AudioRouteManager routeManager = this.routeManager;
        JSONArray merged = new JSArray();
        JSONArray outputs = new JSArray();
        if (captureRoute != null) {
            merged.put(routeManager.describeDevice(captureRoute, AudioRouteManager.deviceKey(captureRoute)));
        }

        HashSet seen = new HashSet();
        for (AudioDeviceInfo playbackRoute : playbackRoutes) {
            if (playbackRoute != null && seen.add(playbackRoute.getId())) {
                outputs.put(routeManager.describeDevice(playbackRoute, AudioRouteManager.deviceKey(playbackRoute)));
            }
        }
        JSObject report = new JSObject();
        report.put("revision", ++routeManager.timestamp);
        report.put("selection", routeManager.selection);
        report.put("inputs", merged);
        report.put("outputs", outputs);
        return report;
    }

    /**
     * Records the state in the trail and sends a diagnostic, marked failed unless the state is
     * ready. It then emits a state event carrying the owning captureId and errorCode when they are
     * set.
     */
    public final void reportState(String state, String errorCode) {
        failureTrail.addEvent(0, state);
        reportStage(state, !"ready".equals(state));
        JSObject report = new JSObject();
        report.put("state", state);
        String activeCaptureId = captureId;
        if (activeCaptureId != null) {
            report.put("captureId", activeCaptureId);
        }
        if (errorCode != null) {
            report.put("errorCode", errorCode);
        }
        sendEvent("state", report);
    }
}
