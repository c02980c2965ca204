/*
 * Completion handler for a recovery stage that receives a result report and an error. Variant 0
 * returns a JSObject and never null. On a current generation it disarms the capture gate, records
 * the time and reports ready or failed depending on the error. Any other variant, used by
 * BluetoothRecoveryStep as 1, returns a future. On error it starts phone capture; on success it
 * disarms the gate and arms a 5-second timeout. A stale generation yields an empty result.
 */
package app.audio2;

import android.os.SystemClock;

import app.recovery.RecoveryTimeoutTask;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

public final class RecoveryStageHandler implements BiFunction {
    public final int variant;
    public final MobileAudioSession session;
    public final long generation;

    public RecoveryStageHandler(MobileAudioSession mobileAudioSession, long generation, int variant) {
        this.variant = variant;
        this.session = mobileAudioSession;
        this.generation = generation;
    }

    @Override
    public final Object apply(Object obj, Object obj2) {
        switch (this.variant) {
            case 0: {
                com.getcapacitor.JSObject report = (com.getcapacitor.JSObject) obj;
                Throwable error = (Throwable) obj2;
                MobileAudioSession mobileAudioSession = this.session;
                CaptureState captureState = mobileAudioSession.captureGate;
                // A stale generation gets an empty object and touches no state.
                if (!captureState.matchesEpoch(this.generation)) {
                    return new com.getcapacitor.JSObject();
                }
                // Disarming and stamping elapsed-realtime happen before the outcome is reported,
                // for success and failure alike.
                long now = SystemClock.elapsedRealtime();
                captureState.armed = false;
                captureState.lastSequence = now;
                // A null error means the earlier stage succeeded, which is reported as ready with
                // bluetooth_recovery_fallback.
                if (error == null) {
                    mobileAudioSession.reportState("ready", "bluetooth_recovery_fallback");
                } else {
                    mobileAudioSession.reportState("failed", "interruption_requires_resume");
                }
                // A null report is replaced by an empty object, so callers never see null from
                // this variant.
                if (report == null) {
                    return new com.getcapacitor.JSObject();
                }
                return report;
            }
            default: {
                com.getcapacitor.JSObject report = (com.getcapacitor.JSObject) obj;
                Throwable error = (Throwable) obj2;
                MobileAudioSession mobileAudioSession = this.session;
                CaptureState captureState = mobileAudioSession.captureGate;
                long generation = this.generation;
                CompletableFuture future;
                // This is the same check as in BluetoothRecoveryStep, repeated because capture
                // conditions may have changed while the restart ran.
                if (captureState.matchesEpoch(generation) && mobileAudioSession.canCaptureNow()) {
                    if (error != null) {
                        // The restart failed, so the recovery falls back to phone capture for the
                        // same generation.
                        future = mobileAudioSession.startPhoneCapture(generation);
                    } else {
                        // The restart succeeded. The gate is disarmed and timed, and a timeout is
                        // posted 5000 ms later, as in BluetoothRecoveryStep's Bluetooth branch.
                        long now = SystemClock.elapsedRealtime();
                        CaptureState gate = mobileAudioSession.captureGate;
                        gate.armed = false;
                        gate.lastSequence = now;
                        mobileAudioSession.audioHandler.postDelayed(new RecoveryTimeoutTask(mobileAudioSession, generation), 5000L);
                        // The report is wrapped in a completed future so both branches return the
                        // same type.
                        future = CompletableFuture.completedFuture(report);
                    }
                } else {
                    future = MobileAudioSession.completedEmptyReport();
                }
                return future;
            }
        }
    }
}
