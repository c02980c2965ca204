/*
 * Remembers the last non-null route as the target and decides what to do when the route drops
 * while avHealthy is true. On a drop it sets pending and returns RETRY the first time and FALLBACK
 * if a retry was already made; the caller reports the outcome through completed(now). generation
 * advances on each reset, so current() can tell whether an earlier recovery is still the active
 * one.
 */
package com.velnenor.ai.audio;

final class BluetoothRouteRecovery {
  static final long STABLE_MS = 5_000;

  enum Action {
    NONE,
    RETRY,
    FALLBACK
  }

  private String target;
  private boolean attempted;
  private boolean pending;
  private long generation;
  private long stableSince = -1;

  String target() {
    return target;
  }

  long generation() {
    return generation;
  }

  boolean pending() {
    return pending;
  }

  void reset() {
    target = null;
    attempted = false;
    pending = false;
    stableSince = -1;
    generation += 1;
  }

  boolean current(long expectedGeneration) {
    return generation == expectedGeneration && pending;
  }

  void completed(long now) {
    pending = false;
    stableSince = now;
  }

  /**
   * Example: after RETRY and completed(0), seeing the target at 3,000 leaves attempted set, so a
   * drop at 4,000 returns FALLBACK; seeing it at 6,000 instead clears attempted, and a later drop
   * returns RETRY.
   */
  Action observe(String current, boolean avHealthy, boolean replayable, long now) {
    if (!avHealthy || pending) {
      return Action.NONE;
    }
    if (current != null) {
      // The route must stay the target for 5 s after completed() before another retry is allowed;
      // leaving the target ends that stretch.
      if (!current.equals(target)) {
        stableSince = -1;
      }
      if (
        attempted &&
        stableSince >= 0 &&
        now - stableSince >= STABLE_MS &&
        current.equals(target)
      ) {
        attempted = false;
      }
      if (!attempted) {
        target = current;
      }
      return Action.NONE;
    }
    stableSince = -1;
    if (target == null) {
      return Action.NONE;
    }
    // With nothing replayable the target is cleared, so later drops return NONE until a new route
    // is observed.
    if (!replayable) {
      reset();
      return Action.NONE;
    }
    pending = true;
    if (attempted) {
      return Action.FALLBACK;
    }
    attempted = true;
    return Action.RETRY;
  }
}
