/*
 * Completion callback for the session's futures, with its behaviour chosen by mode. Modes 1 and 3
 * clear the session's foreground flag and resume playbacks whatever the outcome. Mode 2 turns the
 * outcome of reopening capture into a "ready" or "failed" state report. Any other mode posts
 * QuitRunnable mode 1 to the audio handler, which quits the audio thread.
 */
package app.audio2;

import com.getcapacitor.JSObject;

import java.util.function.BiConsumer;

public final class CompletionConsumer implements BiConsumer {
  public final int mode;
  public final MobileAudioSession owner;

  public CompletionConsumer(MobileAudioSession owner, int mode) {
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public final void accept(final Object arg0, final Object arg1) {
    final MobileAudioSession owner = this.owner;
    switch (this.mode) {
      case 1:
        {
          final JSObject report = (JSObject) arg0;
          final Throwable error = (Throwable) arg1;
          owner.foreground = false;
          owner.resumePlaybacks();
          break;
        }
      case 2:
        {
          final JSObject report = (JSObject) arg0;
          final Throwable error = (Throwable) arg1;
          // Only the error decides the state; the report value is not read.
          owner.reportState(error == null ? "ready" : "failed", error == null ? null : "interruption_requires_resume");
          break;
        }
      case 3:
        {
          final JSObject report = (JSObject) arg0;
          final Throwable error = (Throwable) arg1;
          owner.foreground = false;
          owner.resumePlaybacks();
          break;
        }
      default:
        {
          // The default mode expects a Void result and posts the quit whether or not an error
          // arrived.
          final Void value = (Void) arg0;
          final Throwable error = (Throwable) arg1;
          owner.audioHandler.post(new QuitRunnable(owner, 1));
          break;
        }
    }
  }
}
