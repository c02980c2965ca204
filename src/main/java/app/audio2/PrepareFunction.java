/*
 * Continuation that prepares audio capture for a new capture id and sample rate. It resets the
 * capture position, clears the interrupted flag, applies the route selection from the call,
 * restarts a running recording with the new settings and reopens capture. Any exception clears the
 * capture id, stops capture and returns a failed future instead of throwing.
 */
package app.audio2;

import com.getcapacitor.JSObject;

import java.util.function.Function;

public final class PrepareFunction implements Function {
  public final MobileAudioSession owner;
  public final String source;
  public final int index;
  public final JSObject call;

  public PrepareFunction(MobileAudioSession owner, String source, int index, JSObject call) {
    this.owner = owner;
    this.source = source;
    this.index = index;
    this.call = call;
  }

  @Override
  public final Object apply(final Object arg0) {
    final String source = this.source;
    final int index = this.index;
    final JSObject call = this.call;
    final Void report = (Void) arg0;
    final MobileAudioSession owner = this.owner;
    try {
      final AudioCapture audioCapture = owner.capture;
      // Recording state is read before prepareCapture so that a running recording can be restarted
      // afterwards with the new index and source.
      final boolean capturing = audioCapture != null && audioCapture.recording.get();
      owner.captureId = source;
      owner.sampleRate = index;
      owner.capturePosition = 0L;
      owner.interrupted = false;
      owner.routeManager.applySelection(call);
      owner.prepareCapture();
      if (capturing) {
        owner.capture.startSession(index, 0L, source);
      }
      owner.applyPreferredDevice();
      return owner.openCapture(null);
    } catch (final Exception e) {
      final Throwable error = owner.wrapFailure("capture_prepare", e);
      owner.captureId = null;
      owner.stopCapture();
      // Returned rather than thrown, so the composed chain completes exceptionally with the
      // wrapped error.
      return MobileAudioSession.failedFuture(error);
    }
  }
}
