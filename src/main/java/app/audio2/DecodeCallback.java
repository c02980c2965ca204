/*
 * Completion handler for the two stages of starting a pending playback. Mode 0 receives the decode
 * result. On success it stores the decoded buffer and calls schedulePlayback; on error it reports
 * and drops the pending entry. Mode 1 runs after the start stage: it builds an
 * AudioPlaybackSession from the decoded data, registers it under the key and starts its thread.
 * Both modes abandon the work if the session is closed, if the entry under the key was replaced or
 * removed, or if the playback was cancelled.
 */
package app.audio2;

import app.util.AudioPlayerHolder;

import java.util.function.BiConsumer;

public final class DecodeCallback implements BiConsumer {
  public final int mode;
  public final MobileAudioSession owner;
  public final PendingPlayback session;
  public final String key;

  /**
   * Argument order alone selects the mode: this constructor gives mode 1, and the key-first one
   * below gives mode 0.
   */
  public DecodeCallback(MobileAudioSession owner, PendingPlayback session, String key) {
    this.mode = 1;
    this.owner = owner;
    this.session = session;
    this.key = key;
  }

  public DecodeCallback(MobileAudioSession owner, String key, PendingPlayback session) {
    this.mode = 0;
    this.owner = owner;
    this.key = key;
    this.session = session;
  }

  @Override
  public final void accept(final Object arg0, final Object arg1) {
    final MobileAudioSession owner = this.owner;
    final PendingPlayback session = this.session;
    final String key = this.key;
    switch (this.mode) {
      case 1:
        {
          final Void value = (Void) arg0;
          final Throwable error = (Throwable) arg1;
          // Cleared before any check, so the pending playback never stays marked as starting after
          // this callback.
          session.starting = false;
          // Returns early while the foreground flag is set, while interrupted, in the background
          // without permission, when closed, or when the entry is stale or cancelled. In each case
          // this callback leaves pendingPlaybacks untouched.
          if (owner.foreground || owner.interrupted || !(owner.appForeground || owner.backgroundAllowed) || owner.closed || owner.pendingPlaybacks.get(key) != session || session.cancelled) {
            return;
          }
          // Removed before the player is built, so a failure below cannot leave a stale pending
          // entry.
          owner.pendingPlaybacks.remove(key);
          try {
            if (error != null) {
              // Turns the stage error into an exception so one catch block handles both failure
              // paths. The catch reports the original error when there is one.
              throw new IllegalStateException("native_audio_service_failed");
            }
            owner.refreshCaptureState();
            final AudioPlaybackSession audioPlaybackSession =
                new AudioPlaybackSession(key,
                    session.decoded,
                    owner.routeManager.enabled,
                    owner.routeManager.findScoEndpoint(),
                    session.volume,
                    session.rate,
                    new AudioPlayerHolder(13, owner, key, false));
            final boolean reportEvents = session.reportEvents;
            // Each field is written under the playback's lock, the same lock that the pause below
            // runs under.
            synchronized (audioPlaybackSession.lock) {
              audioPlaybackSession.reportEvents = reportEvents;
            }
            final long progressIntervalMs = session.progressIntervalMs;
            synchronized (audioPlaybackSession.lock) {
              audioPlaybackSession.progressIntervalMs = progressIntervalMs;
            }
            audioPlaybackSession.setActive(owner.appForeground);
            // A pending autoResume makes the new playback start paused, with its own autoResume
            // cleared.
            if (session.autoResume) {
              synchronized (audioPlaybackSession.lock) {
                audioPlaybackSession.autoResume = false;
                audioPlaybackSession.pause();
              }
            }
            // Registered in playbacks before its thread starts, and the route is reported only
            // after that.
            owner.playbacks.put(key, audioPlaybackSession);
            audioPlaybackSession.thread.start();
            owner.reportRoute();
          } catch (final Exception e) {
            owner.reportFailure("playback", error == null ? e : error);
            owner.reportPlaybackFailure(key);
            owner.releaseIdleSession();
          }
          break;
        }
      default:
        {
          final DecodedBuffer value = (DecodedBuffer) arg0;
          final Throwable error = (Throwable) arg1;
          // Stale or cancelled decode results are dropped without touching the map.
          if (owner.closed || owner.pendingPlaybacks.get(key) != session || session.cancelled) {
            return;
          }
          if (error != null) {
            owner.reportFailure("decode", error);
            owner.pendingPlaybacks.remove(key);
            owner.reportPlaybackFailure(key);
            owner.releaseIdleSession();
            return;
          }
          session.decoded = value;
          owner.schedulePlayback(key, session);
          break;
        }
    }
  }
}
