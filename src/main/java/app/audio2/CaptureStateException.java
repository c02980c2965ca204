/*
 * An IllegalStateException whose message is an error code and which also carries a JSObject of
 * capture-state details for the caller.
 */
package app.audio2;

import com.getcapacitor.JSObject;

/**
 * Failure carrying a caller-visible capture-state snapshot.
 */
public final class CaptureStateException extends IllegalStateException {
  public final JSObject details;

  public CaptureStateException(String code, JSObject details) {
    super(code);
    this.details = details;
  }
}
