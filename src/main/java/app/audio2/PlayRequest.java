/*
 * Registers a pending playback for a key and starts preparing it in the background. A request
 * fails with native_audio_playback_busy when 8 players are already active or pending, or when the
 * key is already in use. The new PlaybackState takes the volume, rate, looping and position; a
 * TaskSupplier kind 0 then runs on the executor and PlaybackCompletion handles its result on the
 * callback executor. The returned future completes with an empty report at once, before
 * preparation ends.
 */
package app.audio2;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public final class PlayRequest implements Supplier {

  public final MobileAudioSession owner;
  public final String key;
  public final float volume;
  public final float rate;
  public final boolean looping;
  public final long position;
  public final byte[] pcm;

  public PlayRequest(
    MobileAudioSession owner,
    String key,
    float volume,
    float rate,
    boolean looping,
    long position,
    byte[] pcm
  ) {
    this.owner = owner;
    this.key = key;
    this.volume = volume;
    this.rate = rate;
    this.looping = looping;
    this.position = position;
    this.pcm = pcm;
  }

  @Override
  public Object get() {
    MobileAudioSession session = owner;
    // At most 8 active or pending players, and one per key.
    if (session.playbacks.size() + session.pendingPlaybacks.size() >= 8
      || session.playbacks.containsKey(key)
      || session.pendingPlaybacks.containsKey(key)) {
      return MobileAudioSession.failedFuture(new IllegalStateException("native_audio_playback_busy"));
    }
    PlaybackState state = new PlaybackState();
    state.volume = volume;
    state.rate = rate;
    // The looping flag is stored in waiting and the position in lastChangeTime.
    state.waiting = looping;
    state.lastChangeTime = position;
    // Registered before the async start so that a second request for the same key is rejected
    // while this one is still being prepared.
    session.pendingPlaybacks.put(key, state);
    CompletableFuture.supplyAsync(new TaskSupplier(session, pcm, state, 0), session.executor)
        .whenCompleteAsync(new PlaybackCompletion(session, key, state), session.callbackExecutor);
    return MobileAudioSession.completedEmptyReport();
  }
}
