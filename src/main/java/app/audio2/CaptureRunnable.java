/*
 * Runnable posted for one AudioCapture. Its variant picks the action to take on the owning
 * MobileAudioSession, reached through the handler's target. Each variant first checks that the
 * session's current capture is still the one the runnable was built with, so a runnable queued for
 * a replaced capture does nothing. Variant 0 applies the route, falling back to a system route
 * when that fails, then prepares capture and reports the route. Any other variant stops capture
 * and reports failure with interruption_requires_resume.
 */
package app.audio2;

import app.activityresult.MultiplexHandler;

public final class CaptureRunnable implements Runnable {
    public final int variant;
    public final MultiplexHandler handler;
    public final AudioCapture capture;

    public CaptureRunnable(MultiplexHandler multiplexHandler, AudioCapture audioCapture, int variant) {
        this.variant = variant;
        this.handler = multiplexHandler;
        this.capture = audioCapture;
    }

    @Override
    public final void run() {
        switch (this.variant) {
            case 0: {
                MobileAudioSession mobileAudioSession = (MobileAudioSession) this.handler.target;
                // Variant 0 also skips when the session is interrupted.
                if (mobileAudioSession.capture == this.capture && !mobileAudioSession.interrupted) {
                    try {
                        AudioRouteManager routeManager = mobileAudioSession.routeManager;
                        try {
                            routeManager.applyRoute();
                        } catch (IllegalStateException unavailable) {
                            // Route could not be applied; fall back to the system route.
                            com.getcapacitor.JSObject route = new com.getcapacitor.JSObject();
                            route.put("kind", "system");
                            // Only IllegalStateException gets this fallback. Any other exception
                            // from applyRoute goes to the outer catch and fails the capture.
                            routeManager.selectedRoute = route;
                        }
                        // This runs after either outcome, so a fallback system route goes through
                        // the same refresh, prepare and report steps.
                        routeManager.refreshRoute();
                        mobileAudioSession.prepareCapture();
                        mobileAudioSession.reportRoute();
                    } catch (Exception e) {
                        mobileAudioSession.reportFailure("capture_route", e);
                        mobileAudioSession.stopCapture();
                        mobileAudioSession.reportState("failed", "native_audio_capture_failed");
                    }
                }
                return;
            }
            // Variants 1 and default differ only in the stage name they report: capture_read here,
            // capture_silenced below.
            case 1: {
                MobileAudioSession mobileAudioSession = (MobileAudioSession) this.handler.target;
                if (mobileAudioSession.capture == this.capture) {
                    mobileAudioSession.reportStage("capture_read", true);
                    mobileAudioSession.stopCapture();
                    mobileAudioSession.reportState("failed", "interruption_requires_resume");
                }
                return;
            }
            // This covers every variant other than 0 and 1.
            default: {
                MobileAudioSession mobileAudioSession = (MobileAudioSession) this.handler.target;
                if (mobileAudioSession.capture == this.capture) {
                    mobileAudioSession.reportStage("capture_silenced", true);
                    mobileAudioSession.stopCapture();
                    mobileAudioSession.reportState("failed", "interruption_requires_resume");
                }
                return;
            }
        }
    }
}
