package app.audio2;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.concurrent.CompletionException;
import java.util.function.BiFunction;

/**
 * Handle-stage function that moves playbacks onto the current SCO endpoint, then passes the
 * earlier result through unchanged. Mode 1 switches one AudioPlaybackSession; other modes switch
 * each element of an ArrayList of them. The second switchDevice argument is true only when the
 * session is neither interrupted nor closed. An incoming error is rethrown wrapped in
 * CompletionException, so switching happens on success and failure alike while the chain still
 * fails.
 */
public final class ResultPassThrough implements BiFunction {
  public final int mode;
  public final MobileAudioSession owner;
  public final Object value;

  public ResultPassThrough(MobileAudioSession owner, Object value, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.value = value;
  }

  @Override
  public final Object apply(final Object arg0, final Object arg1) {
    final MobileAudioSession owner = this.owner;
    switch (this.mode) {
      case 1:
        {
          final AudioPlaybackSession value = (AudioPlaybackSession) this.value;
          final JSObject report = (JSObject) arg0;
          final Throwable error = (Throwable) arg1;
          value.switchDevice(owner.routeManager.findScoEndpoint(), !owner.interrupted && !owner.closed);
          if (error != null) {
            throw new CompletionException(error);
          }
          return report;
        }
      default:
        {
          final ArrayList<?> value = (ArrayList<?>) this.value;
          final JSObject report = (JSObject) arg0;
          final Throwable error = (Throwable) arg1;
          // Elements are cast one at a time, so any element that is not an AudioPlaybackSession
          // throws ClassCastException after the earlier ones have already switched.
          for (Object element : (ArrayList<Object>) value) {
            ((AudioPlaybackSession) element).switchDevice(owner.routeManager.findScoEndpoint(), !owner.interrupted && !owner.closed);
          }
          if (error != null) {
            throw new CompletionException(error);
          }
          return report;
        }
    }
  }
}
