/*
 * Sends visibility(true) one second after the host is stopped, provided background use is allowed,
 * and sends visibility again when reconcile runs after that call fired. All timing goes through
 * the injected schedule and cancel callbacks, which both receive the same apply Runnable so a
 * pending call can be withdrawn. After close, setAllowed and stopped do nothing and any pending
 * apply is cancelled.
 */
package com.velnenor.ai.audio;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class BackgroundWebViewPolicy {
  private static final long PAUSE_DELAY_MS = 1_000;

  private final BiConsumer<Runnable, Long> schedule;
  private final Consumer<Runnable> cancel;
  private final Consumer<Boolean> visibility;
  /**
   * One shared instance, so cancel matches exactly what schedule queued.
   */
  private final Runnable apply = this::applyVisibility;
  private boolean allowed;
  private boolean stopped;
  private boolean applied;
  private boolean closed;
  private int applyCount;

  public BackgroundWebViewPolicy(
    BiConsumer<Runnable, Long> schedule,
    Consumer<Runnable> cancel,
    Consumer<Boolean> visibility
  ) {
    this.schedule = schedule;
    this.cancel = cancel;
    this.visibility = visibility;
  }

  public void setAllowed(boolean nextAllowed) {
    if (closed || allowed == nextAllowed) return;
    allowed = nextAllowed;
    reconcile();
  }

  public void stopped() {
    if (closed) return;
    stopped = true;
    reconcile();
  }

  public void resumed() {
    stopped = false;
    applied = false;
    cancel.accept(apply);
  }

  /**
   * Example: with allowed set, stopped() queues apply for 1,000 ms; withdrawing permission after
   * it ran clears applied and sends visibility(false), since stopped is still true.
   */
  private void reconcile() {
    cancel.accept(apply);
    if (stopped && allowed) {
      schedule.accept(apply, PAUSE_DELAY_MS);
    } else if (applied) {
      applied = false;
      visibility.accept(!stopped);
    }
  }

  private void applyVisibility() {
    // State is rechecked when the delayed call runs, because it may have changed since it was
    // scheduled.
    if (closed || !stopped || !allowed) return;
    visibility.accept(true);
    applied = true;
    applyCount += 1;
  }

  public boolean isBackground() {
    return stopped;
  }

  public boolean isApplied() {
    return applied;
  }

  public int applyCount() {
    return applyCount;
  }

  public void close() {
    closed = true;
    allowed = false;
    applied = false;
    cancel.accept(apply);
  }
}
