/*
 * Supplies the body of asynchronous MobileAudioSession work, chosen by kind: 0 hands a plugin and
 * session to MobileAudioPlugin.runWithSession, 1 applies a route selection and reopens capture,
 * and any other kind stops the capture named by value. Kind 1 returns a CompletableFuture chain
 * whose later stages run on the session's callbackExecutor, while the stop path finishes at once
 * and returns an already completed future.
 */
package app.audio;

import app.audio2.AudioCapture;
import app.audio2.MobileAudioSession;
import app.audio2.PcmResampler;
import app.audio2.ReleaseHandler;
import app.audio2.ResultPassThrough;
import app.audio2.SessionResultConsumer;

import com.velnenor.ai.MobileAudioPlugin;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public final class PluginTaskSupplier implements Supplier {
    public final int kind;
    public final MobileAudioSession manager;
    public final Object value;

    public PluginTaskSupplier(MobileAudioPlugin plugin, MobileAudioSession manager) {
        this.kind = 0;
        this.value = plugin;
        this.manager = manager;
    }

    /**
     * value is the selection JSObject for kind 1 and the capture id String for the stop kind.
     */
    public PluginTaskSupplier(MobileAudioSession manager, Object value, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.value = value;
    }

    @Override
    public final Object get() {
        switch (kind) {
            case 0:
                return MobileAudioPlugin.runWithSession((MobileAudioPlugin) value, manager);
            case 1:
                com.getcapacitor.JSObject object = (com.getcapacitor.JSObject) value;
                MobileAudioSession session = manager;
                session.foreground = true;
                // Playbacks are copied before pausing, and that same list goes to
                // ResultPassThrough, so the later stage sees exactly those playbacks; pausing runs
                // outside the try, so a failure there escapes get.
                ArrayList<app.audio2.AudioPlaybackSession> toPause = new ArrayList<>(session.playbacks.values());
                for (final app.audio2.AudioPlaybackSession playback : toPause) {
                    playback.pause();
                }
                CompletableFuture continuation;
                try {
                    AudioCapture audioCapture = session.capture;
                    if (audioCapture != null && audioCapture.isCloning()) {
                        session.capture.interruptClone();
                    }

                    session.routeManager.applySelection(object);
                    // When a capture id is set but no capture exists, interrupted is cleared and a
                    // capture is prepared before the device is applied and opened.
                    if (session.captureId != null && session.capture == null) {
                        session.interrupted = false;
                        session.prepareCapture();
                    }

                    session.applyPreferredDevice();
                    CompletableFuture open = session.openCapture(null);
                    continuation = open;
                } catch (Exception error) {
                    continuation = MobileAudioSession.failedFuture(session.wrapFailure("select", error));
                }

                ResultPassThrough restoreHandler = new ResultPassThrough(session, toPause, 0);
                // handleAsync runs on both success and failure, so the paused list always reaches
                // ResultPassThrough.
                return continuation
                        .handleAsync(restoreHandler, session.callbackExecutor)
                        .thenComposeAsync(new ReleaseHandler(session, 0), session.callbackExecutor)
                        .whenCompleteAsync(new SessionResultConsumer(session, 1), session.callbackExecutor);
            default:
                MobileAudioSession activeSession = this.manager;
                String captureId = (String) this.value;
                // value must be non-null: "*" stops whatever capture is active, and otherwise it
                // must equal captureId; for example, "c2" while "c1" is active changes nothing and
                // returns the empty report.
                if ("*".equals(captureId) || captureId.equals(activeSession.captureId)) {
                    // Taken before any state is cleared, so the report describes the capture as it
                    // was when the stop was requested.
                    com.getcapacitor.JSObject reportJson = activeSession.createDiagnosticReport("capture_stop", true);
                    activeSession.captureId = null;
                    AudioCapture capture = activeSession.capture;
                    if (capture != null) {
                        // The session id, pending frames, host link and encoder are all cleared
                        // while holding capture.lock.
                        synchronized (capture.lock) {
                            capture.sessionId = null;
                            capture.outstandingFrames.clear();
                            capture.host.detach(capture);
                            PcmResampler activeCodec = capture.encoder;
                            if (activeCodec != null) {
                                activeCodec.close();
                            }
                            capture.encoder = null;
                        }

                        // A cloning capture is left running, but releaseIdleSession below runs in
                        // either case.
                        if (!activeSession.capture.isCloning()) {
                            activeSession.stopCapture();
                        }
                    }

                    activeSession.releaseIdleSession();

                    com.getcapacitor.JSObject resultJson;
                    if (activeSession.failureTrail.diagnosticsEnabled) {
                        resultJson = new com.getcapacitor.JSObject();
                        resultJson.put("audioDiagnostic", reportJson);
                    } else {
                        resultJson = new com.getcapacitor.JSObject();
                    }
                    return CompletableFuture.completedFuture(resultJson);
                }
                return MobileAudioSession.completedEmptyReport();
        }
    }
}
