/*
 * Drives a one-second tick loop. dispatch first hands the tick to onDelay, then schedules it again
 * 1000 ms later while both recording and delayEnabled are true.
 */
package app.audio2;

import app.audio.CallbackDispatcher;
import app.audio.PluginResultConsumer;
import app.audio.TaskRunnable;

public final class RetryScheduler {
    public final PluginResultConsumer scheduler;
    public final CallbackDispatcher onDelay;
    public final CallbackDispatcher onStateChange;
    public boolean recording;
    public boolean delayEnabled;
    public boolean tickScheduled;
    public boolean notifyPending;
    public final TaskRunnable tick = new TaskRunnable(1, this);

    public RetryScheduler(
            PluginResultConsumer scheduler,
            CallbackDispatcher onDelay,
            CallbackDispatcher onStateChange) {
        this.scheduler = scheduler;
        this.onDelay = onDelay;
        this.onStateChange = onStateChange;
    }

    public final void dispatch() {
        TaskRunnable task = this.tick;
        this.onDelay.accept(task);
        if (this.recording && this.delayEnabled) {
            this.scheduler.accept(task, 1000L);
            return;
        }
        // When the tick is not rescheduled, a pending notification is sent once, reporting true
        // when not recording; the flag is cleared before the callback runs.
        if (this.notifyPending) {
            this.notifyPending = false;
            Boolean active = !this.recording;
            this.onStateChange.accept(active);
        }
    }
}
