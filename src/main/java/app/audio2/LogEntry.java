/*
 * Immutable diagnostics record of a numeric code, an elapsedRealtime timestamp and a message, as
 * RecoveryTracker stores it.
 */
package app.audio2;

public final class LogEntry {
  public final int code;
  public final long timestamp;
  public final String message;

  public LogEntry(int code, long timestamp, String message) {
    this.message = message;
    this.timestamp = timestamp;
    this.code = code;
  }
}
