/*
 * Starts a clone recording in two stages chosen by kind. Kind 0 runs after a void stage: it clears
 * the interrupted flag, applies the requested route, prepares capture and the preferred device,
 * then opens capture and chains kind 1 and a TaskCompletion on the callback executor. Kind 1
 * checks that the capture it remembered is still the session's and is recording, starts the clone
 * on it, and passes the open result through. A failure in kind 0 stops capture only when it holds
 * neither a caller session nor a clone, and then releases an idle session.
 */
package app.audio2;

import app.audio.TaskCompletion;
import com.getcapacitor.JSObject;

import java.util.concurrent.CompletionException;
import java.util.function.Function;

public final class CloneStart implements Function {

  public final int kind;
  public final MobileAudioSession owner;

  /**
   * Holds the request JSObject for kind 0 and the target AudioCapture for kind 1.
   */
  public final Object capture;
  public final String cloneIdArg;

  public CloneStart(MobileAudioSession owner, Object capture, String cloneIdArg, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.capture = capture;
    this.cloneIdArg = cloneIdArg;
  }

  @Override
  public Object apply(Object value) {
    switch (kind) {
      case 0: {
        JSObject request = (JSObject) capture;
        String cloneId = cloneIdArg;
        Void ignored = (Void) value;
        MobileAudioSession session = owner;
        try {
          session.interrupted = false;
          session.routeManager.applySelection(request);
          session.prepareCapture();
          session.applyPreferredDevice();
          // Taken before openCapture so kind 1 can detect that the capture was replaced in the
          // meantime.
          AudioCapture target = session.capture;
          return session.openCapture(null)
              .thenApplyAsync(new CloneStart(session, target, cloneId, 1), session.callbackExecutor)
              .whenCompleteAsync(new TaskCompletion(session, 2, target), session.callbackExecutor);
        } catch (Exception error) {
          Throwable failure = session.wrapFailure("clone_start", error);
          // Capture still in use by a caller session or a clone is left running.
          if (session.capture != null && !session.capture.hasSession() && !session.capture.isCloning()) {
            session.stopCapture();
          }
          session.releaseIdleSession();
          return MobileAudioSession.failedFuture(failure);
        }
      }
      default: {
        String cloneIdResult = cloneIdArg;
        JSObject result = (JSObject) value;
        MobileAudioSession session = owner;
        AudioCapture target = (AudioCapture) capture;
        // Fails when another capture has taken over or recording has stopped since the open began.
        if (session.capture != target || !target.recording.get()) {
          throw new IllegalStateException("native_audio_capture_failed");
        }
        try {
          target.startClone(cloneIdResult);
          return result;
        } catch (Exception error) {
          // Wrapping in CompletionException makes the stage fail with the wrapped cause.
          throw new CompletionException(session.wrapFailure("clone_start", error));
        }
      }
    }
  }
}
