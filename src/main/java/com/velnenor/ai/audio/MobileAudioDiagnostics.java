package com.velnenor.ai.audio;

import android.os.SystemClock;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayDeque;

/**
 * Bounded event trail and per-minute event rate limiting.
 */
public final class MobileAudioDiagnostics {
  /** Exception carrying a diagnostics snapshot taken at the failure point. */
  public static final class Failure extends IllegalStateException {
    public final JSObject snapshot;

    Failure(String code, JSObject snapshot) {
      super(code);
      this.snapshot = snapshot;
    }
  }

  private static final class Entry {
    final String stage;
    final long at;
    final int code;

    Entry(String stage, long at, int code) {
      this.stage = stage;
      this.at = at;
      this.code = code;
    }
  }

  /**
   * Bounded to eight entries by note(). The oldest entries are dropped first.
   */
  private final ArrayDeque<Entry> trail = new ArrayDeque<>();
  public volatile boolean enabled;
  private int sent;
  private int importantSent;
  private int suppressed;
  /**
   * -1 never equals a real minute, so the first call always starts a fresh window.
   */
  private long minute = -1;

  /** Recorded only while enabled; keeps the last eight entries. */
  public synchronized void note(String stage, int code) {
    if (!enabled) return;
    trail.addLast(new Entry(stage, SystemClock.elapsedRealtime(), code));
    while (trail.size() > 8) trail.removeFirst();
  }

  /** Oldest entry first; ages are elapsed-realtime deltas clamped to one day. */
  public synchronized JSArray trail() {
    JSArray entries = new JSArray();
    long now = SystemClock.elapsedRealtime();
    for (Entry entry : trail) {
      entries.put(new JSArray()
        .put(entry.stage)
        .put(Math.max(0L, Math.min(86_400_000L, now - entry.at)))
        .put(entry.code));
    }
    return entries;
  }

  /** Per minute, allows up to eight important events and four other events. */
  public synchronized boolean permitEvent(boolean important) {
    // Windows follow elapsed realtime, not wall clock. For example, 125,000 ms falls in minute 2.
    long current = SystemClock.elapsedRealtime() / 60_000L;
    if (minute != current) {
      minute = current;
      sent = 0;
      importantSent = 0;
    }
    // While disabled, every event is refused and nothing is counted as suppressed.
    if (!enabled || (important ? importantSent >= 8 : sent >= 4)) {
      if (enabled) suppressed += 1;
      return false;
    }
    if (important) importantSent += 1;
    else sent += 1;
    return true;
  }

  public synchronized int suppressed() {
    return suppressed;
  }

  /** Maps an exception to a fixed set of type names; messages are never reported. */
  public static String exceptionType(Throwable error) {
    if (error instanceof SecurityException) return "SecurityException";
    if (error instanceof IllegalArgumentException) return "IllegalArgumentException";
    // Matched by simple name so the class is never referenced directly. It is checked before
    // IllegalStateException because it is a subclass of it.
    if (error != null && "ForegroundServiceStartNotAllowedException".equals(error.getClass().getSimpleName())) {
      return "ForegroundServiceStartNotAllowedException";
    }
    if (error instanceof IllegalStateException) return "IllegalStateException";
    return "other";
  }
}
