/*
 * Reacts to Android audio focus changes for one MobileAudioSession. A gain (1,
 * AudioManager.AUDIOFOCUS_GAIN) resumes capture and playback that an earlier loss interrupted. Any
 * other value stops capture, pauses every playback, stops routing and reports the session as
 * interrupted. Each listener keeps the focus generation it was built for, and callbacks are
 * dropped once the session's focusGeneration moves on or the session is closed.
 */
package app.audio2;

import android.media.AudioManager;
import android.os.SystemClock;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
  public final MobileAudioSession owner;
  /**
   * Checked against session.focusGeneration on each callback, so a listener from an older request
   * cannot change the session.
   */
  public final long generation;

  public AudioFocusListener(MobileAudioSession owner, long generation) {
    this.owner = owner;
    this.generation = generation;
  }

  @Override
  public final void onAudioFocusChange(final int changed) {
    final MobileAudioSession session = this.owner;
    // Ignore callbacks that belong to an older focus request.
    if (this.generation != session.focusGeneration || session.closed) {
      return;
    }
    session.focusChange = changed;
    session.focusStartMs = SystemClock.elapsedRealtime();
    session.failureTrail.record(changed, "focus_change");
    // The second argument is true for every change except a gain.
    session.reportStage("focus_change", changed != 1);
    if (changed != 1) {
      final CaptureState gate = session.captureGate;
      // operationCount advances only when the gate was armed, but the gate is reset either way.
      if (gate.armed) {
        session.operationCount += 1L;
      }
      gate.reset();
    }
    if (changed == 1) {
      session.focused = true;
      if (session.interrupted) {
        session.interrupted = false;
        // In the background without permission the resume is skipped. interrupted is already
        // cleared by then, so a later gain will not retry it.
        if (!session.appForeground && !session.backgroundAllowed) {
          return;
        }
        try {
          // With a capture id set, capture is prepared again; otherwise only the capture state is
          // refreshed.
          if (session.captureId != null) {
            session.prepareCapture();
          } else {
            session.refreshCaptureState();
          }
          session.applyPreferredDevice();
          for (AudioPlaybackSession audioPlaybackSession : session.playbacks.values()) {
            audioPlaybackSession.resume();
          }
          session.resumePlaybacks();
          // Once capture reopens, CompletionConsumer mode 2 reports "ready" or "failed" on the
          // callback executor.
          session.openCapture(null).whenCompleteAsync(new CompletionConsumer(session, 2), session.callbackExecutor);
        } catch (final Exception e) {
          session.reportState("failed", "interruption_requires_resume");
        }
      }
    } else {
      session.focused = false;
      session.interrupted = true;
      // Every loss advances operationCount, in addition to the bump above for an armed gate.
      session.operationCount += 1L;
      session.stopCapture();
      for (AudioPlaybackSession audioPlaybackSession2 : session.playbacks.values()) {
        audioPlaybackSession2.pause();
      }
      session.routeManager.stopRouting();
      session.reportState("interrupted", null);
      // -1 is AudioManager.AUDIOFOCUS_LOSS. Only this loss also reports failed with
      // "interruption_requires_resume"; transient losses stay "interrupted".
      if (changed == -1) {
        session.reportState("failed", "interruption_requires_resume");
      }
    }
  }
}
