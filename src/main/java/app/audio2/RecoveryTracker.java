/*
 * Events are recorded only while enabled, and only the 8 newest are kept. tryRetry budgets per
 * elapsedRealtime minute: up to 8 dead-object retries and 4 other retries per bucket, with denials
 * counted while enabled. Each method touching the counters or events is synchronized on the
 * tracker.
 */
package app.audio2;

import android.os.SystemClock;

import com.getcapacitor.JSArray;

import java.util.ArrayDeque;

/**
 * Bounded recovery diagnostics and a per-minute retry budget.
 */
public final class RecoveryTracker {

  public volatile boolean enabled;
  public final ArrayDeque<LogEntry> events = new ArrayDeque<>();
  public long minuteBucket = -1;
  public int shortRetries;
  public int longRetries;
  public int deniedCount;

  public static String exceptionName(Throwable error) {
    if (error instanceof SecurityException) {
      return "SecurityException";
    }
    if (error instanceof IllegalArgumentException) {
      return "IllegalArgumentException";
    }
    // Matched by simple name so no direct reference to the class is needed; it is checked before
    // IllegalStateException, its superclass.
    if (error.getClass().getSimpleName().equals("ForegroundServiceStartNotAllowedException")) {
      return "ForegroundServiceStartNotAllowedException";
    }
    if (error instanceof IllegalStateException) {
      return "IllegalStateException";
    }
    return "other";
  }

  public synchronized void addEvent(int functionCode, String structuralCode) {
    if (!enabled) {
      return;
    }
    events.addLast(new LogEntry(functionCode, SystemClock.elapsedRealtime(), structuralCode));
    while (events.size() > 8) {
      events.removeFirst();
    }
  }

  public synchronized boolean tryRetry(boolean deadObject) {
    // The minute bucket is elapsed time / 60000, e.g. 125000 ms is bucket 2; both counters reset
    // when the bucket changes, even while disabled.
    long bucket = SystemClock.elapsedRealtime() / 60_000;
    if (minuteBucket != bucket) {
      minuteBucket = bucket;
      shortRetries = 0;
      longRetries = 0;
    }
    // When disabled every request is denied and nothing is counted.
    boolean allowed = enabled
        && (deadObject ? longRetries < 8 : shortRetries < 4);
    if (allowed) {
      if (deadObject) {
        longRetries++;
      } else {
        shortRetries++;
      }
    } else if (enabled) {
      deniedCount++;
    }
    return allowed;
  }

  public synchronized JSArray toJson() {
    JSArray result = new JSArray();
    long now = SystemClock.elapsedRealtime();
    for (LogEntry event : events) {
      // Each entry is a [message, age in ms, code] triple.
      result.put(new JSArray()
          .put(event.message)
          .put(Math.max(0L, Math.min(86_400_000L, now - event.timestamp)))
          .put(event.code));
    }
    return result;
  }
}
