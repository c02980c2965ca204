/*
 * The shutdown path stops capture, closes each player, flags pending players as stopped,
 * unregisters the device callback, releases an idle session and stops the executor before
 * completing the future. After either outcome it attaches a CompletionConsumer to the operation
 * chain. The snapshot path starts from the capture stats, or an empty object when there is no
 * capture, and adds platform, audio mode, routing and policy fields.
 */
package app.audio2;

import android.media.AudioDeviceInfo;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;

/*
 * Kind 0 shuts the session down; any other kind completes with a
 * diagnostics snapshot.
 */
public final class PlaybackTask implements Runnable {

  public final MobileAudioSession owner;
  public final CompletableFuture future;
  public final int kind;

  public PlaybackTask(MobileAudioSession owner, CompletableFuture future, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.future = future;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        MobileAudioSession session = owner;

        try {
          ++session.operationCount;
          session.captureId = null;
          session.backgroundAllowed = false;
          session.stopCapture();
          for (AudioPlaybackSession playback : session.playbacks.values()) {
            playback.close();
          }
          session.playbacks.clear();
          for (PlaybackState pending : session.pendingPlaybacks.values()) {
            // Pending players have no session object yet, so they are only flagged as stopped.
            pending.stopped = true;
          }
          session.pendingPlaybacks.clear();
          session.routeManager.audioManager.unregisterAudioDeviceCallback(session.deviceCallback);
          session.releaseIdleSession();
          // shutdownNow also interrupts tasks that are already running on the executor.
          session.executor.shutdownNow();
          /*
           * Resolves only after resources are closed; a failed close fails
           * the call instead.
           */
          future.complete(new JSObject());
        } catch (Exception error) {
          // Any exception partway through skips the remaining teardown steps and fails the call.
          future.completeExceptionally(error);
        }
        // Attached after both success and failure.
        session.operationChain.whenComplete(new CompletionConsumer(session, 0));
        return;
      }
      default: {
        MobileAudioSession session = owner;
        JSObject snapshot;
        if (session.capture == null) {
          snapshot = new JSObject();
        } else {
          snapshot = session.capture.stats();
        }
        JSONArray outputTypes = new JSArray();
        for (AudioPlaybackSession playback : session.playbacks.values()) {
          // Players with no routed device add nothing, so this array can be shorter than
          // player_count.
          AudioDeviceInfo device = playback.getRoutedDevice();
          if (device != null) {
            outputTypes.put(device.getType());
          }
        }
        AudioDeviceInfo activeInput;

        if (session.capture == null) {
          activeInput = null;
        } else {
          activeInput = session.capture.routedDevice();
        }
        snapshot.put("sdk", Build.VERSION.SDK_INT);
        snapshot.put("audio_mode", session.routeManager.audioManager.getMode());
        snapshot.put("model", Build.MODEL);
        snapshot.put("os_version", Build.VERSION.RELEASE);
        snapshot.put("app_version", "2.8.0");
        // -1 when there is no capture or it is not recording.
        snapshot.put("actual_input_type", activeInput == null ? -1 : activeInput.getType());
        snapshot.put("actual_output_types", outputTypes);
        snapshot.put("focused", session.focused);
        snapshot.put("interrupted", session.interrupted);
        snapshot.put("background_allowed", session.backgroundAllowed);
        snapshot.put("player_count", session.playbacks.size());
        snapshot.put("capture_active", session.capture != null && session.capture.recording.get());
        future.complete(snapshot);
        return;
      }
    }
  }

}
