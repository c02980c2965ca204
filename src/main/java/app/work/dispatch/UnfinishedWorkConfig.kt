/*
 * Holds the log tag and one-hour delay cap for unfinished-work retries.
 */
package app.work.dispatch

import worker.WorkLog
import java.util.concurrent.TimeUnit

object UnfinishedWorkConfig {

    val logTag: String = WorkLog.tagWithPrefix("UnfinishedWorkListener")

    val timeoutMillis: Long = TimeUnit.HOURS.toMillis(1)
}
