/*
 * A single callback object that implements a dozen callback interfaces, so one class can be handed
 * to many different APIs. Each callback casts the immutable target and argument fields to the
 * types it needs, and callbacks with several behaviours branch on kind. The secondary constructors
 * fix kind to 9, 11, 8 or 7, which are the branches of s() that read those target and argument
 * types. The fields never change, but several callbacks change the objects they point to, such as
 * the counter array in a(), the futures array in e() and the AtomicReference in s(). Results come
 * back to the caller through return values, completers, latches or streams.
 */
package app.dispatch

import A4.H_2
import A4.z

import A5.L0_2
import A5.f0_2
import A5.v0_2

import A7.A_2
import A7.a0_2
import A7.y_2

import B.h0_2
import B.n0_2
import B.p0_2
import B.q0_2
import B.w_2

import C7.r_2

import D.L_2
import D.M_2
import D.O_2
import D.X_2
import D.Y_2

import I2.o_2
import I2.p_2

import Z3.B_2
import Z3.N_2
import Z3.x_2

import Z4.n_2

import app.recording.h

import android.accounts.Account
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.database.sqlite.SQLiteDatabase
import android.os.BaseBundle
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.util.Pair
import android.view.Surface

import androidx.lifecycle.F_2

import app.webview2.j_2

import com.getcapacitor.JSObject
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.common.api.Scope

import ee.forgr.capacitor_updater.CapgoUpdater

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

import m4.k

import org.json.JSONObject

import s4.v_2

import u.I_2
import u.W_2
import u.q_2

import x1.i_2

/**
 * Shared callback object; [kind] selects which behaviour each callback runs,
 * [target] and [argument] hold the values it works on.
 */
class MultiTaskAdapter(
    val target: Any?,
    val kind: Int,
    val argument: Any?
) : g.b_2, i_2, X_2, p0_2, U4.b_2, T4.g_2, h, B_2, F5.c_2, F_2, k, G.a_2 {

    /**
     * Sets kind 9, so s() sends the L.c_2 processor a renderer-init task built from this spec.
     */
    constructor(processor: L.c_2, spec: w_2) : this(processor, 9, spec) {
        val map = Collections.emptyMap<Any, Any>()
    }

    /**
     * Sets kind 11, the M.e_2 counterpart of the kind 9 path in s().
     */
    constructor(processor: M.e_2, spec: w_2) : this(processor, 11, spec) {
        val map = Collections.emptyMap<Any, Any>()
    }

    /**
     * Sets kind 8, so s() runs the block on this executor; the cast throws ClassCastException when
     * the block is not an s7.k.
     */
    constructor(executor: Executor, block: Function0<*>) : this(executor, 8, block as s7.k)

    /**
     * Sets kind 7, so s() launches the block as a producer in a scope built from this context.
     */
    constructor(context: CoroutineContext, block: Function2<*, *, *>) : this(context, 7, block as k7.i_2) {
        val start = y_2.DEFAULT
    }

    // Loads events up to the configured limit, then attaches their stored metadata.
    override fun apply_2(o: Any?): Any? {
        // The caller must pass an open SQLiteDatabase; config.b is the most events one call
        // gathers.
        val database = o as SQLiteDatabase
        val store = target as T4.i_2
        val config = store.d
        val limit = config.b
        val eventContext = argument as M4.i_2
        // The first query uses the caller's own priority and may fill the whole limit.
        val list = store.j(database, eventContext, limit)
        // Each other priority is queried only for the slots still free. For example, with a limit
        // of 200 and 150 rows from the first query, the next priority is asked for at most 50, and
        // the loop stops once the list reaches 200.
        for (priority in J4.c_2.values()) {
            // Skips the priority that the first query already covered.
            if (priority != eventContext.c) {
                val size = list.size
                val remaining = config.b - size
                if (remaining <= 0) {
                    break
                }
                // The copied context keeps fields a and b from the original, so only the priority
                // differs.
                val contextBuilder = M4.i_2.a()
                contextBuilder.x(eventContext.a)
                // A null priority throws before it reaches the builder.
                if (priority == null) {
                    throw NullPointerException("Null priority")
                }
                contextBuilder.d = priority
                contextBuilder.b = eventContext.b
                list.addAll(store.j(database, contextBuilder.d(), remaining))
            }
        }
        // Maps each event id to its metadata. The HashSet drops a name/value pair that repeats
        // exactly.
        val map = HashMap<Long, MutableSet<T4.h>>()
        // Builds the selection text from the ids. For ids 3 and 7 it gives "event_id IN (3,7)",
        // with commas only between ids.
        val selection = StringBuilder("event_id IN (")
        for (index in 0 until list.size) {
            selection.append((list[index] as T4.b_2).a)
            if (index < list.size - 1) {
                selection.append(',')
            }
        }
        val where = selection.append(')')
        // No selection arguments are bound, because the numeric ids are written straight into the
        // clause.
        val cursor = database.query(
            "event_metadata", arrayOf("event_id", "name", "value"), where.toString(),
            null, null, null, null
        )
        // The finally block closes the cursor even when reading a row throws.
        try {
            while (cursor.moveToNext()) {
                val eventId = cursor.getLong(0)
                // Creates the set for an event id the first time that id appears.
                var set = map[eventId]
                if (set == null) {
                    set = HashSet()
                    map[eventId] = set
                }
                set.add(T4.h(cursor.getString(1), cursor.getString(2)))
            }
        } finally {
            cursor.close()
        }
        // A list iterator lets each event be replaced in place, which keeps the list order.
        val iterator = list.listIterator()
        while (iterator.hasNext()) {
            val event = iterator.next() as T4.b_2
            // Events that have no metadata rows stay as they are.
            if (!map.containsKey(event.a)) {
                continue
            }
            // Rebuilds the event payload with every stored name/value pair, then stores a new
            // T4.b_2 that keeps the original id and b.
            val eventBuilder = event.c.c()
            val eventId = event.a
            for (metadata in map[eventId]!!) {
                eventBuilder.d(metadata.a, metadata.b)
            }
            val updated = eventBuilder.g()
            iterator.set(T4.b_2(eventId, event.b, updated))
        }
        return list
    }

    override fun apply(o: Any?): R5.a_2 {
        when (kind) {
            25 -> {
                // For kind 25 the input value is ignored. The session's a() and the argument's a()
                // run before the session's k() result is returned.
                val ignored = o as Void?
                val session = target as I_2
                session.a()
                (argument as n0_2).a()
                return session.k()
            }
            else -> {
                // In the other branch, o holds one getSurface result per surface, and a null entry
                // stands for a surface that did not resolve.
                val surfaces = o as List<Any?>
                val session = target as W_2
                v0_2.a("SyncCaptureSessionBase", "[$session] getSurface done with results: $surfaces")
                val result: G.k
                // With no surfaces at all, the result is a G.k that carries the
                // IllegalArgumentException.
                if (surfaces.isEmpty()) {
                    val error = IllegalArgumentException("Unable to open capture session without surfaces")
                    result = G.k(1, error)
                } else if (surfaces.contains(null)) {
                    val index = surfaces.indexOf(null)
                    val deferrable = (argument as ArrayList<*>)[index] as M_2?
                    val closed = L_2("Surface closed", deferrable)
                    result = G.k(1, closed)
                } else {
                    // When every surface is present, the whole list goes on to G.i_2.c.
                    result = G.i_2.c(surfaces)
                }
                return result
            }
        }
    }

    // Writes one peak-amplitude byte (0-255) for every 1600 16-bit little-endian PCM samples.
    @Throws(IOException::class)
    override fun a(length: Int, bytes: ByteArray) {
        // Every sample takes two bytes, so an odd length is rejected before anything is read.
        if (length % 2 != 0) {
            throw IOException("recording_pcm_invalid")
        }
        var index = 0
        while (index < length) {
            // state[0] holds the running peak and state[1] counts the samples in the current
            // block. Both live in the shared array, so a block can span several calls.
            val state = target as IntArray
            // Joins the low byte and the high byte, then makes the value signed through toShort,
            // which gives -32768..32767. The absolute value is taken after widening to Int, so
            // -32768 becomes 32768.
            val peak = Math.max(state[0], Math.abs((bytes[index].toInt() and 0xff or ((bytes[index + 1].toInt() and 0xff) shl 8)).toShort().toInt()))
            state[0] = peak
            state[1]++
            if (state[1] == 1600) {
                val level = Math.min(255, Math.round(peak * 255.0F / 32768.0F))
                (argument as FileOutputStream).write(level)
                // Resets both counters so the next block starts fresh.
                state[1] = 0
                state[0] = 0
            }
            index += 2
        }
    }

    override fun b(proxy: Y_2?) {
        when (kind) {
            // The incoming proxy is not passed on. Both branches give the stored target to the X_2
            // held in argument and differ only in how target is cast.
            4 -> {
                val reader = target as h0_2
                (argument as X_2).b(reader)
                return
            }
            else -> {
                val reader = target as m6.c_2
                (argument as X_2).b(reader)
                return
            }
        }
    }

    override fun c(info: B.k) {
        val processor = target as L.c_2
        var format = N.f_2.DEFAULT
        // YUV is chosen only when the request's c.a() and info.d are both true. In every other
        // case the format is DEFAULT.
        if ((argument as q0_2).c.a() && info.d) {
            format = N.f_2.YUV
        }
        val renderer = processor.a
        N.i_2.d(renderer.a, true)
        N.i_2.c(renderer.c)
        // The renderer's format is changed and k(m) is called only when the format actually
        // changes, so repeating the same format does no extra work.
        if (renderer.l != format) {
            renderer.l = format
            renderer.k(renderer.m)
        }
    }

    override fun d(file: File) {
        val slave = target as n4.d_2
        // Both g and f are set before callback h runs, so the callback can read both. A null h
        // means only the fields are stored.
        slave.g = argument as n4.b_2?
        slave.f = file
        val callback = slave.h
        callback?.run()
    }

    override fun e(o: Any?) {
        val result = o as Z4.a_2
        val provider = target as j_2
        val pendingIntent = result.f
        val completer = argument as x1.h
        // A pending intent means the user has to authorize. The completer is parked in the first
        // free slot of provider.f, and that slot's index is added to the request code, so a result
        // for base plus 2 maps back to slot 2.
        if (pendingIntent != null) {
            var index = 0
            val futures = provider.f
            while (true) {
                if (index >= futures.size) {
                    index = -1
                    break
                }
                if (futures[index] == null) {
                    break
                }
                index++
            }
            // When every slot is taken, the completer fails at once and no UI is started.
            if (index == -1) {
                completer.c(RuntimeException("Cannot find index for future"))
                Log.e("GoogleProvider", "Cannot find index for future. Too many login requests??")
                return
            }
            futures[index] = completer
            try {
                provider.a.startIntentSenderForResult(pendingIntent.intentSender, 583892990 + index, null, 0, 0, 0, null)
                return
            } catch (e: IntentSender.SendIntentException) {
                Log.e("GoogleProvider", "Couldn't start Authorization UI: " + e.localizedMessage)
                completer.c(e)
                return
            }
        }
        // Without a pending intent, mode 1 needs result.b and mode 2 needs result.a. Any other
        // mode skips the check before the completer succeeds with the result.
        val mode = provider.i
        if (mode == 1) {
            if (result.b == null) {
                completer.c(RuntimeException("getAccessToken() is null"))
                return
            }
        } else if (mode == 2 && result.a == null) {
            completer.c(RuntimeException("getAccessToken() is null"))
            return
        }
        completer.b(result)
    }

    override fun f(): Any? {
        when (kind) {
            14 -> {
                val store = (target as S4.j_2).c as T4.i_2
                val ids = argument as Iterable<*>
                // An empty id list skips the DELETE, so no statement runs with an empty "in" list.
                if (ids.iterator().hasNext()) {
                    val sql = "DELETE FROM events WHERE _id in " + T4.i_2.o(ids)
                    store.d().compileStatement(sql).execute()
                }
                return null
            }
            else -> {
                val uploader = target as S4.j_2
                // Each entry maps a key string to a count, and each is recorded through l() with
                // the INVALID_PAYLOD reason.
                for (entry in (argument as HashMap<*, *>).entries) {
                    val count = (entry.value as Int).toLong()
                    val reason = P4.c_2.INVALID_PAYLOD
                    val key = entry.key as String
                    (uploader.i as T4.i_2).l(count, reason, key)
                }
                return null
            }
        }
    }

    override fun g(o: Any?) {
        // The pair's first value must be a Number, passed on as the result code, and its second
        // value is an Intent or null. The request code comes from a1.H_2.b(1).
        val pair = o as Pair<*, *>
        val manager = target as R2.c_2
        val launcherHolder = argument as H_2
        val callbackManager = manager.c as s4.h
        val requestCode = a1.H_2.b(1)
        val first = pair.first
        callbackManager.a(requestCode, (first as Number).toInt(), pair.second as Intent?)
        // After the result is delivered, the stored launcher gets b() and the holder is cleared,
        // so it is not used twice.
        val launcher = launcherHolder.b as g.h?
        launcher?.b()
        launcherHolder.b = null
    }

    override fun h(json: JSONObject?, response: Z3.H_2) {
        val error = response.c
        // If the response has an error, only a log entry is written and the profile is left
        // unchanged. Without an error, json must not be null, or the !! throws.
        if (error != null) {
            Log.e("FacebookProvider", "Error fetching profile", error.i)
        } else {
            // Missing fields are stored as empty strings. imageURL is set only when both picture
            // and picture.data exist.
            val id = json!!.optString("id", "")
            val profile = target as JSObject
            profile.put("userID", id)
            profile.put("email", json.optString("email", ""))
            profile.put("name", json.optString("name", ""))
            val picture = json.optJSONObject("picture")
            if (picture != null) {
                val pictureData = picture.optJSONObject("data")
                if (pictureData != null) {
                    profile.put("imageURL", pictureData.optString("url", ""))
                }
            }
        }
        (argument as CountDownLatch).countDown()
    }

    fun initSdkIfEnabled() {
        val appId = argument as String
        // When x4.a_2.b reports the class, the whole method does nothing. Throwables thrown inside
        // are handed to x4.a_2.a together with the class involved.
        if (!x4.a_2.b(d4.d_2::class.java)) {
            val settings = target as v_2?
            try {
                var enabled = false
                // Both conditions must hold: settings exist with g set, and N_2.g.a() reports true
                // after N_2.a.e() has run.
                val settingsFlag = if (settings != null && settings.g) 1 else 0
                val sdk = x_2.a
                val settingsManager = N_2.a
                if (!x4.a_2.b(N_2::class.java)) {
                    try {
                        N_2.a.e()
                        enabled = N_2.g.a()
                    } catch (e: Throwable) {
                        x4.a_2.a(e, N_2::class.java)
                    }
                }
                if (settingsFlag != 0 && enabled) {
                    val manager = d4.d_2.a
                    if (x4.a_2.b(manager)) {
                        return
                    }
                    try {
                        // The static flag d4.d_2.h makes the a4.u_2 task run once while the flag
                        // stays set, and setting it first stops a later call from starting it
                        // again.
                        if (d4.d_2.h) {
                            return
                        }
                        d4.d_2.h = true
                        x_2.c().execute(a4.u_2(appId, 1))
                        return
                    } catch (e: Throwable) {
                        x4.a_2.a(e, manager)
                        return
                    }
                }
                return
            } catch (e: Throwable) {
                x4.a_2.a(e, d4.d_2::class.java)
            }
        }
    }

    override fun l(o: Any?) {
        val id = argument as String?
        val list = o as List<*>?
        CapgoUpdater.b(target as CapgoUpdater, id, list)
    }

    override fun s(completer: x1.h): Any? {
        when (kind) {
            3 -> {
                val cameraX = target as B.u_2
                // The timestamp is taken before scheduling, so it includes any time spent waiting
                // in the executor queue.
                val elapsedRealtime = SystemClock.elapsedRealtime()
                val context = argument as Context?
                val executor = cameraX.d
                executor.execute(B.t_2(cameraX, context, executor, 1, completer, elapsedRealtime))
                return "CameraX initInternal"
            }
            5 -> {
                val request = target as q0_2
                (argument as AtomicReference<Any?>).set(completer)
                return "SurfaceRequest-surface-recreation(" + request.hashCode() + ")"
            }
            7 -> {
                val jobKey = A7.v_2.b
                val context = target as CoroutineContext
                val job = context[jobKey] as a0_2?
                completer.a(MultiTaskRunnable(14, job), I2.k.INSTANCE)
                val scope = A_2.a(context)
                val block = argument as k7.i_2
                val producer = p_2(block as Function2<*, *, *>, completer, null)
                return A_2.n(scope, null, y_2.DEFAULT, producer, 1)
            }
            8 -> {
                // The flag is shared by the cancel listener and the task, so a cancellation can be
                // seen by the running block.
                val cancelled = AtomicBoolean(false)
                completer.a(o_2(cancelled, 1), I2.k.INSTANCE)
                val block = argument as s7.k
                val task = A4.b_2(cancelled, completer, block as Function0<*>)
                (target as Executor).execute(task)
                return Unit
            }
            9 -> {
                val processor = target as L.c_2
                // Kinds 9 and 11 do the same work for two processor types. Each submits an A4.b_2
                // that will complete the completer.
                val map = Collections.emptyMap<Any, Any>()
                val spec = argument as w_2
                processor.b(A4.b_2(processor, spec, completer), S4.a_2(16))
                return "Init GlRenderer"
            }
            11 -> {
                val processor = target as M.e_2
                val map = Collections.emptyMap<Any, Any>()
                val spec = argument as w_2
                processor.b(A4.b_2(processor, spec, completer), S4.a_2(16))
                return "Init GlRenderer"
            }
            12 -> {
                val provider = target as Q.d_2
                val cameraX = argument as B.u_2
                // The chain is built while holding the lock on provider.a. It runs CameraX init
                // after provider.c's future, and R2.e_2 then settles the completer.
                synchronized(provider.a as Any) {
                    val initFuture = G.d_2.c(provider.c)
                    val initTask = r_2(6, cameraX)
                    val transform = z(10, initTask)
                    val executor = L0_2.a()
                    val initialized = G.i_2.f(initFuture, transform, executor)
                    val callback = R2.e_2(completer, 8, cameraX)
                    val callbackExecutor = L0_2.a()
                    initialized.a(G.h(initialized, 0, callback), callbackExecutor)
                }
                return "ProcessCameraProvider-initializeCameraX"
            }
            13 -> {
                val view = target as R.t_2
                v0_2.a("TextureViewImpl", "Surface set on Preview.")
                val request = view.h
                val executor = L0_2.a()
                val listener = C.d_2(3, completer)
                val surface = argument as Surface?
                request.a(surface, executor, listener)
                return "provideSurface[request=" + view.h + " surface=" + surface + "]"
            }
            19 -> {
                val client = J7.y_2()
                val requestBuilder = f0_2(5)
                // Sends a GET for the token taken from argument, and O_2 turns the HTTP response
                // into the completer's result.
                requestBuilder.z("https://www.googleapis.com/oauth2/v3/tokeninfo?access_token=" + (argument as String?))
                requestBuilder.s("GET", null)
                client.a(requestBuilder.i()).e(O_2(completer))
                return "AccessTokenIsValidOperationTag"
            }
            20 -> {
                val provider = target as j_2
                val length = provider.e.size
                val scopes = ArrayList<Scope>(length)
                // Wraps each scope name in a Scope. The request is rejected when the list is
                // empty.
                for (scopeName in provider.e) {
                    scopes.add(Scope(1, scopeName))
                }
                g5.t_2.a("requestedScopes cannot be null or empty", !scopes.isEmpty())
                val serverClientId: String?
                val offlineAccess: Boolean
                val forceRefresh: Boolean
                // Only mode 2 asks for offline access. It uses the server client id in provider.d
                // and takes forceRefresh from argument. Other modes send no client id and no
                // refresh flag.
                if (provider.i == 2) {
                    serverClientId = provider.d
                    forceRefresh = argument as Boolean
                    g5.t_2.f(serverClientId)
                    offlineAccess = true
                } else {
                    serverClientId = null
                    offlineAccess = false
                    forceRefresh = false
                }
                val request = AuthorizationRequest(
                    scopes, serverClientId, offlineAccess, false, null, null, null,
                    forceRefresh, null, false
                )
                val context = provider.b
                g5.t_2.f(context)
                val options = n_2()
                val client = v5.a_2(context, options)
                val requestedScopes = request.a
                g5.t_2.a("requestedScopes cannot be null or empty", requestedScopes != null && !requestedScopes.isEmpty())
                val extras: BaseBundle? = request.i
                var bundle: Bundle?
                if (extras != null) {
                    bundle = null
                    for (key in extras.keySet()) {
                        val value = extras.getString(key)
                        val parameters = q_2.m(6)
                        val count = parameters.size
                        var index = 0
                        while (true) {
                            val parameter: Int
                            if (index < count) {
                                parameter = parameters[index]
                                if (!A5.W_2.b(parameter).equals(key)) {
                                    index++
                                    continue
                                }
                            } else {
                                parameter = 0
                            }
                            if (value != null && parameter != 0) {
                                if (bundle == null) {
                                    bundle = Bundle()
                                }
                                bundle.putString(A5.W_2.b(parameter), value)
                            }
                            break
                        }
                    }
                } else {
                    bundle = null
                }
                var hostedDomain = request.f
                if (hostedDomain != null) {
                    g5.t_2.d(hostedDomain)
                } else {
                    hostedDomain = null
                }
                val account = request.e
                val selectedAccount: Account? = if (account != null) account else null
                val idTokenRequested = request.d
                val requestClientId = request.b
                var idToken: Boolean
                var clientId: String?
                if (idTokenRequested && requestClientId != null) {
                    clientId = requestClientId
                    idToken = true
                } else {
                    clientId = null
                    idToken = false
                }
                var offline: Boolean
                var forceCode: Boolean
                // The offline path also needs request.b. If the id-token path already chose a
                // client id, it must be the same one; it then takes the force-code flag from
                // request.h.
                if (request.c && requestClientId != null) {
                    g5.t_2.a("two different server client ids provided", clientId == null || clientId == requestClientId)
                    forceCode = request.h
                    clientId = requestClientId
                    offline = true
                } else {
                    offline = false
                    forceCode = false
                }
                val sessionId = client.k
                val optOut = request.j
                val finalRequest = AuthorizationRequest(
                    requestedScopes, clientId, offline, idToken, selectedAccount, hostedDomain, sessionId, forceCode, bundle,
                    optOut
                )
                val callBuilder = f5.k.b()
                callBuilder.a = arrayOf<d5.c_2>(v5.e_2.b)
                callBuilder.d = R2.v_2(client, 21, finalRequest)
                callBuilder.b = false
                callBuilder.c = 1534
                val task = client.b(0, callBuilder.a())
                // A new adapter handles success, and its e() reads the provider and the completer.
                // Y6.z receives the completer as well.
                val listener = MultiTaskAdapter(provider, 21, completer)
                task.f(F5.f_2.a, listener)
                task.d(Y6.z(5, completer))
                return "GetAccessTokenOperationTag"
            }
            else -> {
                val control = target as Q3.f_2
                val zoomState = argument as H.b_2?
                val task = h2.e_2(control, completer, zoomState, 5)
                (control.c as F.k).execute(task)
                return "setZoomRatio"
            }
        }
    }
}
