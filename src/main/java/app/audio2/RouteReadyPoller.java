/*
 * Polls on the audio handler until the audio route is ready, then completes the given future with
 * a route report. Each run reapplies the route and checks three things: any capture is recording,
 * has read data and is on the selected device; the expected device is selected; and every active
 * playback is routed to the selected device. When all hold, it sends a route event and completes.
 * Otherwise it reposts itself every 40 ms until the deadline and then fails with
 * native_audio_route_not_ready. A closed session or a changed operationCount cancels it.
 */
package app.audio2;

import android.media.AudioDeviceInfo;
import android.os.SystemClock;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

public final class RouteReadyPoller implements Runnable {
    public final MobileAudioSession session;
    public final long generation;
    public final CompletableFuture result;
    public final AudioDeviceInfo expectedDevice;
    public final long deadline;

    public RouteReadyPoller(MobileAudioSession mobileAudioSession, long generation, CompletableFuture result, AudioDeviceInfo expectedDevice, long deadline) {
        this.session = mobileAudioSession;
        this.generation = generation;
        this.result = result;
        this.expectedDevice = expectedDevice;
        this.deadline = deadline;
    }

    @Override
    public final void run() {
        MobileAudioSession mobileAudioSession = this.session;
        // generation is a snapshot of operationCount, so any later operation makes this poll end
        // as cancelled.
        if (!mobileAudioSession.closed && this.generation == mobileAudioSession.operationCount) {
            try {
                mobileAudioSession.routeManager.applyRoute();
            } catch (RuntimeException e) {
                // A failed applyRoute ends polling at once with that exception.
                this.result.completeExceptionally(e);
                return;
            }
            AudioCapture audioCapture = mobileAudioSession.capture;
            AudioDeviceInfo audioDeviceInfo = audioCapture == null ? null : audioCapture.routedDevice();
            AudioCapture currentCapture = mobileAudioSession.capture;
            // Having no capture counts as ready. Otherwise all four conditions must hold; for
            // example, recording with readCount still 0 keeps polling.
            boolean captureReady = currentCapture == null || (currentCapture.recording.get() && mobileAudioSession.capture.readCount > 0L && audioDeviceInfo != null && mobileAudioSession.routeManager.matchesDevice(audioDeviceInfo));
            mobileAudioSession.routeManager.findScoEndpoint();
            AudioDeviceInfo expected = this.expectedDevice;
            // A null expected device skips this check.
            boolean routesReady = expected == null || mobileAudioSession.routeManager.isSelectedDevice(expected);
            for (AudioPlaybackSession audioPlaybackSession : (Collection<AudioPlaybackSession>) mobileAudioSession.playbacks.values()) {
                AudioDeviceInfo playbackDevice = audioPlaybackSession.getRoutedDevice();
                boolean active;
                synchronized (audioPlaybackSession.lock) {
                    // closed and paused are read together under the playback's lock. Closed or
                    // paused playbacks do not block readiness.
                    active = !audioPlaybackSession.closed.get() && !audioPlaybackSession.paused;
                }
                if (active && !mobileAudioSession.routeManager.isSelectedDevice(playbackDevice)) {
                    routesReady = false;
                }
            }
            if (captureReady && routesReady) {
                com.getcapacitor.JSObject report = mobileAudioSession.buildRouteReport();
                mobileAudioSession.sendEvent("route", report);
                if (mobileAudioSession.diagnostics.enabled) {
                    // Diagnostics are added only when enabled, after sendEvent has been called
                    // with the report.
                    report.put("audioDiagnostic", mobileAudioSession.createDiagnosticReport("ready", false));
                }
                this.result.complete(report);
                return;
            }
            // The deadline is on the elapsedRealtime clock. For example, a deadline 200 ms ahead
            // allows about five reposts at 40 ms before failing.
            if (SystemClock.elapsedRealtime() >= this.deadline) {
                this.result.completeExceptionally(mobileAudioSession.createAudioException("native_audio_route_not_ready", "wait_route"));
                return;
            }
            // Reposting this same instance keeps the generation, future and deadline fixed across
            // retries.
            mobileAudioSession.audioHandler.postDelayed(this, 40L);
            return;
        }
        this.result.completeExceptionally(new IllegalStateException("native_audio_route_cancelled"));
    }
}
