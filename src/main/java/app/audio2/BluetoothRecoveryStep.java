/*
 * Function step that decides how to recover capture for one generation after the input route
 * changes; its input is ignored. If the generation is stale or capture is not allowed, it returns
 * an empty report. If capture is still on a Bluetooth SCO or BLE headset device, it arms a
 * 5-second RecoveryTimeoutTask. If capture has dropped to the built-in mic and the remembered
 * capture route is still listed, it reselects that route, restarts capture and hands the outcome
 * to RecoveryStageHandler variant 1. In every other case it resets the capture gate.
 */
package app.audio2;

import android.media.AudioDeviceInfo;
import android.os.SystemClock;

import app.audio.ErrorMapper;
import app.audio.RouteIdPredicate;
import app.recovery.RecoveryTimeoutTask;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public final class BluetoothRecoveryStep implements Function {
    public final MobileAudioSession session;
    public final long generation;

    public BluetoothRecoveryStep(MobileAudioSession mobileAudioSession, long generation) {
        this.session = mobileAudioSession;
        this.generation = generation;
    }

    @Override
    public final Object apply(Object obj) {
        MobileAudioSession mobileAudioSession = this.session;
        CaptureState captureState = mobileAudioSession.captureGate;
        long generation = this.generation;
        // The generation check comes first, so a step left over from an earlier epoch changes
        // nothing.
        if (!captureState.matchesEpoch(generation) || !mobileAudioSession.canCaptureNow()) {
            return MobileAudioSession.completedEmptyReport();
        }
        AudioDeviceInfo routedDevice = mobileAudioSession.capture.routedDevice();
        // AudioDeviceInfo types 7 and 26 are Bluetooth SCO and BLE headset, so this branch runs
        // when the input is no longer on one of them.
        if (routedDevice == null || (routedDevice.getType() != 7 && routedDevice.getType() != 26)) {
            // Type 15 is the built-in mic. Only that case tries to move back to the remembered
            // capture route.
            if (routedDevice != null && routedDevice.getType() == 15) {
                String captureId = captureState.captureId;
                AudioRouteManager audioRouteManager = mobileAudioSession.routeManager;
                if (captureId != null && audioRouteManager.listCandidates().stream().anyMatch(new RouteIdPredicate(captureId, 5))) {
                    CompletableFuture recoveryFuture;
                    try {
                        audioRouteManager.selectCandidate(captureState.captureId);
                        mobileAudioSession.prepareRouteSwitch();
                        recoveryFuture = mobileAudioSession.restartCapture(null);
                    } catch (RuntimeException e) {
                        // A synchronous throw from select, prepare or restart becomes a failed
                        // future, so the handler below still runs and sees the error.
                        recoveryFuture = MobileAudioSession.failedFuture(e);
                    }
                    // handleAsync runs on the session's callback executor for both success and
                    // failure. The future returned by RecoveryStageHandler variant 1 then goes to
                    // ErrorMapper(2) through thenCompose.
                    return recoveryFuture.handleAsync(new RecoveryStageHandler(mobileAudioSession, generation, 1), mobileAudioSession.callbackExecutor).thenCompose(new ErrorMapper(2));
                }
            }
            // The device is neither Bluetooth nor a recoverable built-in mic, so the gate is
            // cleared and the step ends.
            captureState.reset();
            return MobileAudioSession.completedEmptyReport();
        }
        // The device is still Bluetooth. The gate is disarmed, the current elapsed-realtime time
        // is stored in lastSequence, and a timeout for this generation is posted 5000 ms later.
        long now = SystemClock.elapsedRealtime();
        CaptureState gate = mobileAudioSession.captureGate;
        gate.armed = false;
        gate.lastSequence = now;
        mobileAudioSession.audioHandler.postDelayed(new RecoveryTimeoutTask(mobileAudioSession, generation), 5000L);
        return MobileAudioSession.completedEmptyReport();
    }
}
