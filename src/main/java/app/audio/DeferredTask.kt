/*
 * Runs one of three deferred jobs, chosen by kind: kind 0 hands a plugin call to
 * RecordingStoragePlugin.completeCall, kind 1 drops a frame from a capture's outstanding set, and
 * any other kind updates the session held in m4.c_2.g. The secondary constructor fixes kind at 2
 * and stores the activity name first and the context second, matching the casts in the else
 * branch.
 */
package app.audio

import android.content.Context
import app.audio2.MobileAudioSession
import com.velnenor.ai.RecordingStoragePlugin

class DeferredTask(
    val first: Any,
    val second: Any,
    val time: Long,
    val kind: Int
) : Runnable {

    constructor(context: Context, activityName: String, timestamp: Long) :
        this(activityName, context, timestamp, 2)

    override fun run() {
        when (kind) {
            0 -> RecordingStoragePlugin.completeCall(
                first as RecordingStoragePlugin,
                second as com.getcapacitor.PluginCall,
                time
            )

            1 -> {
                val session = first as MobileAudioSession
                val sessionId = second as String
                val frameId = time
                val capture = session.capture
                if (capture != null) {
                    synchronized(capture.lock) {
                        // Only frames from the capture's current session are removed, so a task
                        // queued for an earlier session does nothing.
                        if (sessionId == capture.sessionId) {
                            capture.outstandingFrames.remove(frameId)
                        }
                    }
                }
            }

            else -> {
                val timestamp = time
                val activityName = first as String
                val appContext = second as Context
                val lastTimestamp = m4.c_2.g?.c as Long?

                if (m4.c_2.g == null) {
                    // No session yet: start a new one
                    m4.c_2.g = m4.m_2(timestamp, null)
                    m4.n_2.b(appContext, activityName, m4.c_2.i)
                } else if (lastTimestamp != null) {
                    val currentDelta = timestamp - lastTimestamp
                    val appConfig = s4.y_2.b(Z3.x_2.b())

                    // The gap limit is the configured seconds, or 60 by default, in milliseconds:
                    // last 10000 and now 75000 gives 65000 > 60000, so the old session is handed
                    // to n_2.d and a new one starts.
                    if (currentDelta > (appConfig?.b ?: 60) * 1000) {
                        m4.n_2.d(activityName, m4.c_2.g, m4.c_2.i)
                        m4.n_2.b(appContext, activityName, m4.c_2.i)
                        m4.c_2.g = m4.m_2(timestamp, null)
                    } else if (currentDelta > 1000L) {
                        // Gaps between 1001 ms and the limit only increment the counter, and gaps
                        // of 1000 ms or less change nothing here.
                        m4.c_2.g?.let { it.a++ }
                    }
                }

                // The timestamp is stored on every path, including a freshly created session, so
                // the next call measures its gap from this one.
                m4.c_2.g?.c = timestamp
                m4.c_2.g?.j()
            }
        }
    }
}
