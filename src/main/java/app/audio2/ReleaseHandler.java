/*
 * Function stage with two modes. Mode 1 checks whether the session may keep audio running. In the
 * foreground, or with background allowed, it refreshes capture state when not interrupted and
 * something is active. Otherwise it stops capture and pauses every playback, then returns an empty
 * JSObject. Other modes discard the incoming report and return the future from reopening capture,
 * for use in a compose step.
 */
package app.audio2;

import com.getcapacitor.JSObject;

import java.util.HashMap;
import java.util.function.Function;

public final class ReleaseHandler implements Function {
  public final int mode;
  public final MobileAudioSession owner;

  public ReleaseHandler(MobileAudioSession owner, int mode) {
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public final Object apply(final Object arg0) {
    final MobileAudioSession owner = this.owner;
    switch (this.mode) {
      case 1:
        {
          final Void report = (Void) arg0;
          final boolean appForeground = owner.appForeground;
          final HashMap<String, AudioPlaybackSession> playback = owner.playbacks;
          if (appForeground || owner.backgroundAllowed) {
            // Refreshes only when there is a capture or at least one playback; with neither,
            // nothing changes.
            if (!owner.interrupted && (owner.capture != null || !playback.isEmpty())) {
              owner.refreshCaptureState();
            }
          } else {
            owner.stopCapture();
            for (AudioPlaybackSession session : playback.values()) {
              session.pause();
            }
          }
          return new JSObject();
        }
      default:
        {
          final JSObject report = (JSObject) arg0;
          return owner.openCapture(null);
        }
    }
  }
}
