/*
 * Routes many callback interfaces through one object: target is cast to whatever type each
 * callback expects, and in c, run and s the kind number passed at construction picks the branch.
 * The callbacks answer a web permission request, pass on the latest image from a reader, create
 * instances reflectively, load a tensor file and start per-rule downloads, remove an observer
 * under a lock, apply window insets to the activity, and release recording holds. A method paired
 * with a target of the wrong type fails at its cast with ClassCastException.
 */
package app.audio

import app.media.RecordingJson

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest

import androidx.lifecycle.F_2

import com.velnenor.ai.MainActivity

import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max

import org.json.JSONObject

import app.recording.ExportJob
import app.recording.WavReader
import app.recording.RecordingStore

class Dispatcher(val kind: Int, val target: Any) : M1.m_2, ExportJob, F5.b_2, c6.l_2, com.getcapacitor.n_2,
    g.b_2, m4.k, x1.i_2, F_2, D.X_2 {
    /**
     * Builds a kind-17 dispatcher from a two-argument function; the cast succeeds only if the
     * function is also an s7.k, the type e() later expects as its target.
     */
    constructor(function: Function2<*, *, *>): this(17, function as s7.k)

    /**
     * Answers the stored permission request: when granted, it grants exactly the resources the
     * request asked for; otherwise it denies the request.
     */
    override fun a(granted: Boolean) {
        target as PermissionRequest
        if (granted) {
            target.grant(
                target.resources
            )
        } else {
            target.deny()
        }
    }

    override fun b(imageReader: D.Y_2) {
        target as a5.b_2
        try {
            // r() may return null, in which case nothing is passed on; an IllegalStateException
            // from the reader is logged and swallowed, so this callback never rethrows it.
            val imageProxy: B.V_2? = imageReader.r()
            imageProxy?.let {
                (target.e as Q5.G_2).k(it)
            }
        } catch (e: IllegalStateException ) {
            A5.v0_2.b("ZslControlImpl","Failed to acquire latest image IllegalStateException = ${e.message}")
        }
    }

    /**
     * Kind 6 treats target as a no-argument Constructor and invokes it; every other kind treats
     * target as a Class and creates it through the shared c6.q_2.a instance. Each failure is
     * rethrown as a RuntimeException.
     */
    override fun c(): Any? {
        val b = target
        when(kind) {
            6 -> {
                b as java.lang.reflect.Constructor<*>
                try {
                    return b.newInstance()

                } catch (e: InstantiationException) {
                    throw RuntimeException("Failed to invoke constructor '" + f6.c_2.b(b) + "' with no args", e);
                } catch (e: InvocationTargetException) {
                    // The InvocationTargetException is unwrapped, so the exception thrown inside
                    // the constructor itself becomes the cause.
                    throw RuntimeException("Failed to invoke constructor '" + f6.c_2.b(b) + "' with no args", e.cause);
                } catch (e: IllegalAccessException) {
                    throw RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.13.1). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e)
                }
            }
            else -> {
                b as Class<*>
                try {
                    val unsafe: c6.q_2 =
                        c6.q_2.a
                    return unsafe.a(b)
                } catch (e: Exception) {
                    // Any failure, checked or not, becomes one RuntimeException whose message
                    // names the class.
                    throw RuntimeException(
                        "Unable to create instance of $b. Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                        e
                    )
                }
            }
        }
    }

    /**
     * Reads the whole file into memory, parses it into a name-to-tensor map, renames the keys,
     * builds an n4.b_2 from the result, and then, for every entry of target, either starts a
     * download of its rule file or hands the file straight to a callback.
     */
    override fun d(f: File)
    {
        target as ArrayList<*>
        val tensormap:HashMap<String, n4.a_2>?
        // file layout: 4-byte little-endian header length, JSON header of tensor shapes, then the float data
        tensormap = if (x4.a_2.b(n4.g_2::class.java)) {
            null
        } else try {
            try {
                val input: InputStream = FileInputStream(f)
                val len = input.available()
                val dis = DataInputStream(input)
                val buffer = ByteArray(len)
                dis.readFully(buffer)
                dis.close()
                var offset = 0
                var bytes_to_get = 4
                // Each bounds check yields null instead of throwing, so a file shorter than 4
                // bytes ends with no model.
                if(len < offset+bytes_to_get) null
                else {
                    var wrapped = ByteBuffer.wrap(buffer, offset, bytes_to_get) // big-endian by default
                    wrapped.order(ByteOrder.LITTLE_ENDIAN)
                    // Example: the bytes 0x10 0 0 0 give a header length of 16, so the JSON
                    // occupies bytes 4 to 19 and tensor data starts at offset 20.
                    val header_len = wrapped.getInt()
                    offset = offset+bytes_to_get
                    bytes_to_get = header_len
                    if(len < offset+bytes_to_get) null
                    else{
                        val header_str = String(buffer, offset, bytes_to_get, kotlin.text.Charsets.UTF_8)
                        val json = JSONObject(header_str)
                        val keys_list = json.names()
                        val keys = mutableListOf<String>()
                        for(i in 0 until keys_list.length()) {
                            keys.add(keys_list.getString(i))
                        }
                        var keys_array = keys.toTypedArray()
                        if(keys_list.length() > 1) {
                            // Keys are sorted so tensor blocks are read in ascending name order;
                            // the file must store its blocks in that same order, since the offset
                            // advances key by key.
                            Arrays.sort(keys_array)
                        }
                        var outmap  = hashMapOf<String, n4.a_2>()
                        var truncated = false
                        offset = offset + bytes_to_get
                        for(key in keys_array){
                            if(key != null) {
                                val temp_lst = json.getJSONArray(key)
                                val shape = IntArray(temp_lst.length())
                                var product = 1
                                for (i in 0 until shape.size) {
                                    shape[i] = temp_lst.getInt(i)
                                    product *= shape[i]
                                }
                                // Each element is a 4-byte float: shape [2,3] gives product 6 and
                                // byte_len 24. An empty shape array leaves product at 1, which
                                // reads one float.
                                val byte_len: Int = 4 * product
                                // a tensor running past the end of the file invalidates the whole model
                                if (len < offset + byte_len) {
                                    truncated = true
                                    break
                                }
                                val bytes = buffer.copyOfRange(offset, offset + byte_len)
                                wrapped = ByteBuffer.wrap(bytes)
                                wrapped.order(ByteOrder.LITTLE_ENDIAN)
                                val temp = n4.a_2(shape)
                                // FloatBuffer.get throws if temp.c is shorter than product; that
                                // exception is caught below and makes the whole load null.
                                wrapped.asFloatBuffer().get(temp.c, 0, product)
                                outmap[key] = temp
                                offset = offset + byte_len
                            }
                        }
                        if (truncated) null else outmap
                    }
                }

            } catch (t:Exception) {
                // Any parse or I/O error, including malformed JSON or a missing key array, yields
                // null.
                null

            }
        } catch (t: Throwable) {
            // A Throwable that is not an Exception is first reported to x4.a_2.a against n4.g_2,
            // then also yields null.
            x4.a_2.a(t, n4.g_2::class.java)
            null
        }
        // Keys listed in the translation map are replaced by their mapped name, other keys are
        // kept, and all are kept when there is no translation map; a key mapped to null drops the
        // whole renamed map.
        var renamed:HashMap<String, n4.a_2>? = null;
        if(tensormap!= null){
            val translated = hashMapOf<String, n4.a_2>()
            // The translation map is read from the static n4.b_2.m unless x4.a_2.b returns true
            // for n4.b_2; if reading it fails, the error is reported and loading continues without
            // renaming.
            val nb_con_translations = if (!x4.a_2.b(n4.b_2::class.java)) {
                try {
                    n4.b_2.m
                } catch (t: Throwable) {
                    x4.a_2.a(t, n4.b_2::class.java)
                    null
                }
            } else {
                null
            }
            var complete = true
            for (str in tensormap.entries){
                var oldKey = str.key
                if(nb_con_translations != null && nb_con_translations.containsKey(str.key)) {
                    val mapped = nb_con_translations.get(str.key) as String?
                    if (mapped == null) {
                        complete = false
                        break
                    }
                    oldKey = mapped
                }
                // Example: with translations {"w1" -> "conv.weight"}, key w1 is stored as
                // conv.weight and key b1 stays b1. If two keys end up with the same name, the one
                // put later overwrites the earlier.
                translated.put(oldKey, str.value)
            }
            if (complete) {
                renamed = translated
            }
        }
        var inst: n4.b_2? = null;
        if(renamed != null){
            try {
                // An exception from the constructor leaves inst null, which skips all downloads
                // below.
                inst = n4.b_2(renamed);
            }
            catch(t:Exception){
                inst = null;
            }
        }
        if(inst != null) {
            for (nb in target.iterator()) {
                nb as n4.d_2;
                // Each target element must be an n4.d_2. Its a and d fields build the rule file
                // name: a = "x" and d = 2 give "x_2_rule", which is stored in the n4.g_2.b()
                // directory.
                val file_key = "${nb.a}_${nb.d}_rule"
                // The same object, built from nb, 24 and the model, is handed to the download task
                // or called directly.
                val m4_super = A.f_2(nb, 24, inst!!)
                val system_file = File(n4.g_2.b(), file_key)
                val url = nb.c
                // A download starts only when there is a URL and the file is missing; when url is
                // null, the callback receives the path whether or not the file exists.
                if (url != null && system_file.exists() == false) {
                    val downloadTask =
                        m4.l_2(url, system_file, m4_super)
                    downloadTask.execute();
                }
                else{
                    m4_super.d(system_file);
                }
            }
        }
    }

    /**
     * Removes target from the shared observer list by building a new list and swapping it in, so
     * code iterating the old list sees it unchanged. The lock on y0.m_2.b serialises this
     * read-copy-write. If target is absent, the list is replaced by an equal copy.
     */
    fun e() {
        target as s7.k
        synchronized(y0.m_2.b) {
            val observers = y0.m_2.g as List<*>
            // copy the list without the first occurrence of this observer
            val newList = ArrayList<Any?>(kotlin.collections.D_2.i(observers))
            var found = false
            for (observer in observers) {
                // The match uses equals, so an equal but distinct observer also counts.
                if(!found && observer == target){
                    found = true;
                } else {
                    newList.add(observer)
                }
            }
            y0.m_2.g = newList

        }
    }

    override fun g(obj:Any?) {
        target as o0.T_2
        // Target's value must be a one-argument function; obj is passed to it unchanged.
        val function= target.value as (Any?) -> Unit
        function.invoke(obj)

    }

    override fun k(exception: Exception?) {
        // The caller receives a new RuntimeException that does not carry the original exception as
        // its cause; the original appears only in the log.
        val error = RuntimeException("Failed to authorize")
        (target as x1.h).c(error)
        Log.e(
            "GoogleProvider", "Failed to authorize", exception
        )
    }

    override fun l(ob: Any?) {
        (target as u.u_2).k(ob)
    }

    /**
     * Spacer heights follow the top and bottom bar insets. The view gets the bar insets as margins
     * when its layout params support margins, and as padding otherwise.
     */
    override fun m(
        view: View,
        insets: M1.h0_2
    ): M1.h0_2 {
        val insetsImpl: M1.e0_2 = insets.a

        val systemBars = insetsImpl.f(135)

        val displayCutout = insetsImpl.f(8)
        target as MainActivity
        val mActivity = target

        var paddingBottom = systemBars.d
        // the spacer views follow the top and bottom insets
        if(mActivity.statusBarSpacer?.layoutParams != null && mActivity.statusBarSpacer?.layoutParams!!.height != systemBars.b ) {
            mActivity.statusBarSpacer?.layoutParams!!.height = systemBars.b
            val lp = mActivity.statusBarSpacer?.layoutParams
            // Reassigning the same params object makes the view take up the changed height, which
            // setting the field alone does not do. The height is written only when it differs, so
            // repeated identical insets cause no relayout.
            mActivity.statusBarSpacer?.layoutParams = lp

        }

        if(mActivity.navBarSpacer?.layoutParams != null && mActivity.navBarSpacer?.layoutParams!!.height != systemBars.d ) {
            mActivity.navBarSpacer?.layoutParams!!.height = systemBars.d
            val lp = mActivity.navBarSpacer?.layoutParams
            mActivity.navBarSpacer?.layoutParams = lp

        }

        // Only the bottom edge considers the cutout, taking the larger inset: a bar bottom of 48
        // and a cutout bottom of 80 give 80.
        paddingBottom = max(paddingBottom, displayCutout.d)
        val lp0 = view.layoutParams
        if (lp0 is ViewGroup.MarginLayoutParams) {
            val lp = view.layoutParams as ViewGroup.MarginLayoutParams
            lp.leftMargin =  systemBars.a
            lp.topMargin = systemBars.b
            lp.rightMargin = systemBars.c
            lp.bottomMargin = paddingBottom
            view.layoutParams = lp
        }
        else{
            view.setPadding(
                systemBars.a,
                systemBars.b,
                systemBars.c,
                paddingBottom
            )

        }

        // Returns the shared M1.h0_2.b whatever insets were received.
        return M1.h0_2.b
    }

    @Throws(IOException::class)
    override fun run(): Any? {
        // Kind 3 cancels and stops every job of a RecordingStore at once by setting all its flags;
        // every other kind releases one hold on a recording.
        when(kind) {
            3 -> {
                target as RecordingStore
                target.cancelFlags.values.forEach{
                    (it as AtomicBoolean).set(true)
                }
                target.stopFlags.values.forEach{
                    (it as AtomicBoolean).set(true)
                }
                return null
            }
            else -> {
                target as WavReader
                val activeJobs = target.store
                // A missing count is read as 1, so releasing an untracked key counts as the last
                // hold. A count of 3 stores 2; a count of 1 removes the key.
                val remaining = ((activeJobs.holdCounts.getOrDefault(target.key, 1) as Int) - 1)
                if (remaining > 0) {
                    activeJobs.holdCounts[target.key] = remaining
                } else {
                    activeJobs.holdCounts.remove(target.key)
                    // last holder released: finish a pending delete, or drop the .wav once transcoding is done
                    val directory = target.directory
                    val meta = target.meta
                    val jf = RecordingStore.fileFor(directory, meta, ".json")
                    // Without the .json metadata file nothing more happens, even on the last
                    // release.
                    if (jf.exists()) {
                        val jr = RecordingJson.read(jf)
                        if (RecordingJson.getBoolean(jr, "deleting")) {
                            // A pending delete takes priority over the transcode check.
                            RecordingStore.deleteRecording(directory, jr)
                        } else if ("done" == RecordingJson.getString(jr, "transcode", "")) {
                            // deleteIfExists treats a missing .wav as no error; other I/O errors
                            // propagate, as the @Throws declares.
                            Files.deleteIfExists(
                                RecordingStore.fileFor(directory, meta, ".wav")
                                    .toPath()
                            )
                        }
                    }
                }
                return null

            }
        }
    }

    override fun s(completer: x1.h): Any? {
        // Kind 12 schedules work on target's executor c and returns a fixed label. Every other
        // kind stores the completer in target.c for later completion and returns a label that
        // includes target's toString.
        when(kind) {
            12 -> {
                target as u.j_2
                val runnable = Z3.c_2(target, 24, completer)
                target.c.execute(runnable)
                return "updateSessionConfigAsync"

            }
            else -> {
                target as u.h
                target.c = completer
                return "RequestCompleteListener[" + target.toString() + "]"
            }
        }
    }

}
