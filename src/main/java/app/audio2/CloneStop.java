/*
 * Finishes or discards the named clone and returns the result as an already-completed future, or a
 * failed future wrapping the error. With no capture the result is an empty object. The finally
 * block runs on both outcomes: it stops capture when capture holds neither a caller session nor a
 * clone, then releases an idle session.
 */
package app.audio2;

import com.getcapacitor.JSObject;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public final class CloneStop implements Supplier {

  public final MobileAudioSession owner;
  public final String cloneId;
  public final boolean discard;

  public CloneStop(MobileAudioSession owner, String cloneId, boolean discard) {
    this.owner = owner;
    this.cloneId = cloneId;
    this.discard = discard;
  }

  @Override
  public Object get() {
    String resultId = cloneId;
    boolean discardAudio = discard;
    MobileAudioSession session = owner;
    try {
      return CompletableFuture.completedFuture(session.capture == null
          ? new JSObject()
          : session.capture.finishClone(resultId, discardAudio));
    } catch (Exception error) {
      return MobileAudioSession.failedFuture(session.wrapFailure("clone_stop", error));
    } finally {
      if (session.capture != null && !session.capture.hasSession() && !session.capture.isCloning()) {
        session.stopCapture();
      }
      session.releaseIdleSession();
    }
  }
}
