/*
 * Posts delayed runnables on a handler, keyed by a work id token, and keeps each pending runnable
 * in a map so that it can be cancelled by that token. The lock guards only the map, while posting
 * and removing callbacks happen outside it.
 */
package app.scheduling

import app.activityresult.ResultDispatchTask
import workimpl.WorkHandler
import app.work.dispatch.WorkIdHolder

import java.io.Serializable
import java.util.LinkedHashMap

class TokenRunnableScheduler {
    var lock: Any? = null
    var pendingRunnables: Serializable? = null
    var handlerHolder: Any? = null
    var delayMillis: Long = 0L
    var host: Any? = null

    fun schedule(token: WorkIdHolder) {
        val task = ResultDispatchTask(this, 12, token)
        // The entry is stored before the runnable is posted, so a cancel that arrives right after
        // posting still finds it.
        synchronized(lock!!) {
            val old = (pendingRunnables as LinkedHashMap<Any?, Any?>).put(token, task)
        }
        val handlerHolder = handlerHolder as WorkHandler
        handlerHolder.handler.postDelayed(task, delayMillis)
    }

    fun cancel(token: WorkIdHolder) {
        var old: Any? = null
        val lk = lock!!
        synchronized(lk) {
            old = (pendingRunnables as LinkedHashMap<Any?, Any?>).remove(token) as Runnable?
        }
        if (old != null) {
            val handlerHolder = handlerHolder as WorkHandler
            handlerHolder.handler.removeCallbacks(old as Runnable)
        }
    }
}
