package app.work.dispatch

import timing.Delays
import worker.WorkLog
import kotlin.math.min

/** Logs a failed check for unfinished work and waits before it is retried. */
class UnfinishedWorkCheck(val failure: Throwable?, val retryCount: Long) {
    /**
     * The wait grows by 30 seconds per retry, capped at one hour. For example, 3 retries wait
     * 90000 ms, and 120 or more wait 3600000 ms. Zero retries do not wait, and true is always
     * returned.
     */
    suspend fun check(): Boolean {
        WorkLog.get()
            .error(UnfinishedWorkConfig.logTag, "Cannot check for unfinished work", failure)
        val wait = min(retryCount * 30000, UnfinishedWorkConfig.timeoutMillis)
        Delays.delay(wait)
        return true
    }
}
