/*
 * Dispatcher bundles unrelated callbacks behind one class, and its integer type picks the
 * behavior. c() returns a new empty collection, d(z) runs a one-off startup step chosen by type,
 * and m copies window insets into a view's margins. Most d branches share one guard: they skip the
 * work when x4.a_2.b reports true for the target class, and otherwise run it in a try that passes
 * any Throwable to x4.a_2.a. Types 20 and 21 read report files from the directory given by
 * E3_2.b() and send them on for upload or storage.
 */
package app.events

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.view.View
import android.view.ViewGroup
import app.audio.FlacSink
import app.media.FlacDecoder
import app.recording.RecordingFileFilter
import app.sorting.RecordingComparator
import app.tasks.BackgroundTask
import B5.C3
import B5.D3_2
import B5.E3_2
import M1.h0_2
import Z3.E_2
import Z3.F_2
import Z3.G_2
import Z3.I_2
import Z3.J_2
import Z3.N_2
import Z3.x_2
import s4.H_2
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The type code fixed at construction decides what every overridden method does for this instance.
 */
class Dispatcher(@JvmField val type: Int) : s4.p_2, c6.l_2, M1.m_2, q.a_2 {
    /**
     * Returns a fresh empty container on each call: types 8 to 11 give maps and 12 to 15 give
     * list, set and deque kinds, so type 14 yields a sorted TreeSet; any other type falls back to
     * c6.k(true).
     */
    override fun c(): Any {
        return when (type) {
            8 -> LinkedHashMap<Any, Any>()
            9 -> TreeMap<Any, Any>()
            10 -> ConcurrentHashMap<Any, Any>()
            11 -> ConcurrentSkipListMap<Any, Any>()
            12 -> ArrayList<Any?>()
            13 -> LinkedHashSet<Any?>()
            14 -> TreeSet<Any?>()
            15 -> ArrayDeque<Any?>()
            else -> c6.k(true)
        }
    }

    /**
     * Runs this type's step only when z is true, except type 18, which stores z itself; each
     * branch returns directly, so one branch runs per call.
     */
    override fun d(z: Boolean) {
        when (type) {
            20 -> {
                if (z) {
                    // The lock on w4.a_2.b and the check of w4.a_2.c make installation happen
                    // once: a repeat call only logs a warning, so the handler is never wrapped
                    // around itself.
                    synchronized(w4.a_2.b) {
                        if (N_2.c()) {
                            l6.a_2.s()
                        }
                        if (w4.a_2.c != null) {
                            Log.w("w4.a", "Already enabled!")
                        } else {
                            // The current default handler is given to the new w4.a_2 before that
                            // handler replaces it as the process-wide default.
                            val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
                            val handler = w4.a_2(previousHandler)
                            w4.a_2.c = handler
                            Thread.setDefaultUncaughtExceptionHandler(handler)
                        }
                    }
                    if (s4.s_2.b(s4.q_2.CrashShield)) {
                        C3.a = true
                        if (N_2.c() && !H_2.B()) {
                            // When E3_2.b() yields null or listFiles returns null, the array is
                            // empty and no request is built.
                            val reportDir = E3_2.b()
                            val reportFiles: Array<File> =
                                if (reportDir == null) arrayOf()
                                else reportDir.listFiles(RecordingFileFilter(6)) ?: arrayOf()
                            val requests = ArrayList<E_2>()
                            for (file in reportFiles) {
                                val instrumentData = D3_2.c(file)
                                // Only reports whose a() returns true become requests; each posts
                                // the report text under crash_shield to the instruments path, so a
                                // base of B gives B/instruments.
                                if (instrumentData.a()) {
                                    val payload = JSONObject()
                                    try {
                                        payload.put("crash_shield", instrumentData.toString())
                                        val url = String.format("%s/instruments", x_2.b())
                                        requests.add(n6.b_2.A(null, url, payload, Z3.d_2(2, instrumentData)))
                                    } catch (e1: JSONException) {
                                        // a report that cannot be serialized is skipped
                                    }
                                }
                            }
                            // The batch is built and sent only if at least one request exists; it
                            // is passed to s4.i_2.i before F_2 runs it on the executor from
                            // x_2.c().
                            if (!requests.isEmpty()) {
                                val batch = G_2(requests)
                                s4.i_2.i(batch)
                                F_2(batch).executeOnExecutor(x_2.c())
                            }
                        }
                        // Set whenever the CrashShield check passes, even when the N_2 or H_2
                        // checks skipped the upload or nothing was sent.
                        x4.a_2.b = true
                    }
                    s4.s_2.b(s4.q_2.ThreadCheck)
                }
                return
            }
            21 -> {
                if (z) {
                    if (N_2.c()) {
                        if (!H_2.B()) {
                            val reportDir = E3_2.b()
                            val listFilesSafely: Array<File> =
                                if (reportDir == null) arrayOf() else reportDir.listFiles(RecordingFileFilter(7)) ?: arrayOf()
                            // Each file becomes a y4.a_2 holding its name, plus the timestamp (0
                            // when absent) and error message read through E3_2.e; entries left
                            // with a null message or timestamp are dropped.
                            val crashLogs = ArrayList<y4.a_2>()
                            for (file in listFilesSafely) {
                                val crashLog = y4.a_2()
                                crashLog.a = file.name
                                val reportJson = E3_2.e(crashLog.a)
                                if (reportJson != null) {
                                    crashLog.c = reportJson.optLong("timestamp", 0L)
                                    crashLog.b =
                                        reportJson.optString("error_message", null)
                                }
                                if (crashLog.b != null && crashLog.c != null) {
                                    crashLogs.add(crashLog)
                                }
                            }
                            crashLogs.sortWith(RecordingComparator(10))
                            val jsonArray = JSONArray()
                            var i = 0
                            // The list is sorted before capping, so the first 1000 in comparator
                            // order are kept: with 1500 logs, entries 0 to 999 go into the array
                            // and the rest are left out.
                            while (i < crashLogs.size && i < 1000) {
                                jsonArray.put(crashLogs[i])
                                i++
                            }
                            // The capped array is stored under error_reports, while the callback
                            // built by Z3.d_2 receives the whole uncapped list.
                            E3_2.f(
                                "error_reports",
                                jsonArray,
                                Z3.d_2(3, crashLogs))
                        }
                    }
                }
                return
            }
            0 -> {
                if (z) {
                    val behavior = J_2.APP_EVENTS
                    try {
                        // Builds a GET request to the cloudbridge_settings path under x_2.b(),
                        // logs it under APP_EVENTS and runs it with d(); a JSONException is logged
                        // rather than thrown.
                        val request = E_2(null, x_2.b() + "/cloudbridge_settings", null, I_2.GET, c4.c_2(0))
                        l6.a_2.p(behavior, "c4.d", " \n\nCreating Graph Request: \n=============\n%s\n\n ", request)
                        request.d()
                    } catch (e1: JSONException) {
                        l6.a_2.p(
                            behavior,
                            "c4.d",
                            " \n\nGraph Request Exception: \n=============\n%s\n\n ",
                            f7.c_2.b(e1))
                    }
                }
                return
            }
            1 -> {
                if (z) {
                    // This block is skipped when x4.a_2.b returns true for h4.c_2, and any
                    // Throwable goes to x4.a_2.a instead of escaping d; branches 3 to 6, 18 and
                    // the default repeat this guard for their own classes.
                    if (!x4.a_2.b(h4.c_2::class.java)) {
                        try {
                            h4.c_2.c = true
                            h4.c_2.d = g4.a_2(x_2.a())
                            h4.c_2.e = "https://www." + x_2.q + "/privacy_sandbox/mobile/register/trigger"
                        } catch (e1: Throwable) {
                            x4.a_2.a(e1, h4.c_2::class.java)
                        }
                    }
                }
                return
            }
            2 -> {
                if (z) {
                    // Unlike the neighbouring branches, this call has no x4.a_2 guard or try.
                    i4.b_2.a()
                }
                return
            }
            3 -> {
                if (z) {
                    if (!x4.a_2.b(j4.b_2::class.java)) {
                        try {
                            j4.b_2.a.set(true)
                        } catch (e1: Throwable) {
                            x4.a_2.a(e1, j4.b_2::class.java)
                        }
                    }
                }
                return
            }
            4 -> {
                if (z) {
                    if (!x4.a_2.b(p4.b_2::class.java)) {
                        try {
                            // The flag is set before p4.b_2.a.b() runs, so it stays true even if
                            // that call throws.
                            p4.b_2.b = true
                            p4.b_2.a.b()
                        } catch (e1: Throwable) {
                            x4.a_2.a(e1, p4.b_2::class.java)
                        }
                    }
                }
                return
            }
            5 -> {
                if (z) {
                    if (!x4.a_2.b(n4.e_2::class.java)) {
                        try {
                            // The work for n4.e_2 is handed to H_2.M as BackgroundTask(11) instead
                            // of running here.
                            H_2.M(BackgroundTask(11))
                        } catch (e1: Throwable) {
                            x4.a_2.a(e1, n4.e_2::class.java)
                        }
                    }
                }
                return
            }
            6 -> {
                if (z) {
                    if (!x4.a_2.b(f4.b_2::class.java)) {
                        try {
                            f4.b_2.b = true
                            f4.b_2.a.a()
                        } catch (e1: Throwable) {
                            x4.a_2.a(e1, f4.b_2::class.java)
                        }
                    }
                }
                return
            }
            18 -> {
                if (z) {
                    // This is the only branch that acts on false: d4.d_2.f follows z, so d(true)
                    // then d(false) leaves it false.
                    if (!x4.a_2.b(d4.d_2::class.java)) {
                        try {
                            d4.d_2.f.set(true)
                        } catch (e1: Throwable) {
                            x4.a_2.a(e1, d4.d_2::class.java)
                        }
                    }
                } else {
                    if (!x4.a_2.b(d4.d_2::class.java)) {
                        try {
                            d4.d_2.f.set(false)
                        } catch (e1: Throwable) {
                            x4.a_2.a(e1, d4.d_2::class.java)
                        }
                    }
                }
                return
            }
            else -> {
                // Any type without its own branch lands here, including 7, 19 and the collection
                // types 8 to 15.
                if (z) {
                    synchronized(v4.c_2::class.java) {
                        if (!x4.a_2.b(v4.c_2::class.java)) {
                            try {
                                // getAndSet(true) returns the old value, so the scheduling below
                                // happens on the first call only; the class lock also serializes
                                // concurrent first calls.
                                if (!v4.c_2.a.getAndSet(true)) {
                                    if (N_2.c()) {
                                        v4.c_2.a()
                                    }
                                    if (!x4.a_2.b(v4.a_2::class.java)) {
                                        try {
                                            // v4.a_2.d starts at once and then reruns 500 ms after
                                            // each run finishes, because a fixed delay counts from
                                            // the end of the previous run.
                                            v4.a_2.b.scheduleWithFixedDelay(
                                                v4.a_2.d, 0L, 500L, TimeUnit.MILLISECONDS)
                                        } catch (e2: Throwable) {
                                            x4.a_2.a(e2, v4.a_2::class.java)
                                        }
                                    }
                                }
                            } catch (e1: Throwable) {
                                x4.a_2.a(e1, v4.c_2::class.java)
                            }
                        }
                    }
                }
                return
            }
        }
    }

    /**
     * Casts the argument to List, so a non-list argument throws ClassCastException; the result is
     * always null.
     */
    override fun apply_2(o: Any?): Any? {
        val list = o as List<*>
        return null
    }

    /**
     * Copies the four sides of insets.a.f(135) into the view's margins (a left, b top, c right, d
     * bottom) and returns h0_2.b; a null view or one without MarginLayoutParams makes the !! or
     * the cast throw.
     */
    override fun m(view: View?, insets: h0_2): h0_2 {
        val safeArea = insets.a.f(135)
        val layoutParams = view!!.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.leftMargin = safeArea.a
        layoutParams.bottomMargin = safeArea.d
        layoutParams.rightMargin = safeArea.c
        layoutParams.topMargin = safeArea.b
        view.layoutParams = layoutParams
        return h0_2.b
    }

}
