/*
 * Supplier for async tasks whose field types depend on mode. Mode 0 decodes a byte payload with
 * AudioCodec, passing a ClosedOrStoppingCheck for the session and pending playback. Mode 1 starts
 * the service and then composes a PlayRunnable on the callback executor. Other modes take an
 * AudioPlayerHolder as owner: they reopen capture on the given device, switch the playback onto
 * the SCO endpoint and finally clear the foreground flag.
 */
package app.audio2;

import app.media.AudioCodec;
import app.util.AudioPlayerHolder;

import android.media.AudioDeviceInfo;

import com.getcapacitor.JSObject;

import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

public final class TaskSupplier implements Supplier {
  public final int mode;
  /**
   * Typed as Object so one class serves every mode; each mode casts to its own types, and a
   * mismatch fails with ClassCastException.
   */
  public final Object owner;
  public final Object payload;
  public final Object device;

  public TaskSupplier(Object owner, Object payload, Object device, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.payload = payload;
    this.device = device;
  }

  @Override
  public final Object get() {
    final Object owner = this.owner;
    switch (this.mode) {
      case 0:
        {
          final byte[] payload = (byte[]) this.payload;
          final PendingPlayback device = (PendingPlayback) this.device;
          try {
            return AudioCodec.decode(payload, new ClosedOrStoppingCheck((MobileAudioSession) owner, device));
          } catch (final Exception error) {
            // Wrapped so the async stage completes exceptionally with the decode error as its
            // cause.
            throw new CompletionException(error);
          }
        }
      case 1:
        {
          final JSObject payload = (JSObject) this.payload;
          final String device = (String) this.device;
          return ((MobileAudioSession) owner).startService().thenComposeAsync(new PlayRunnable((MobileAudioSession) owner, payload, device, 0), ((MobileAudioSession) owner).callbackExecutor);
        }
      default:
        {
          final AudioPlaybackSession payload = (AudioPlaybackSession) this.payload;
          final AudioDeviceInfo device = (AudioDeviceInfo) this.device;
          final MobileAudioSession value = ((AudioPlayerHolder) owner).session;
          // When the session is interrupted or closed, a completed empty report is returned and
          // the foreground flag is left alone.
          if (value.interrupted || value.closed) {
            return MobileAudioSession.completedEmptyReport();
          }
          // While this flag is set, DecodeCallback mode 1 skips starting new playbacks.
          // CompletionConsumer mode 3 clears it and resumes playbacks whether the chain succeeds
          // or fails.
          value.foreground = true;
          return value.openCapture(device).handleAsync(new ResultPassThrough(value, payload, 1), value.callbackExecutor).whenCompleteAsync(new CompletionConsumer(value, 3), value.callbackExecutor);
        }
    }
  }
}
