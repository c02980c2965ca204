/*
 * A single adapter class that plays many unrelated callback and helper roles, picked by an integer
 * kind and an untyped target object chosen at construction. Each interface method casts target to
 * the type it needs, so a method works only on an instance built with the matching constructor or
 * kind. A wrong pairing fails with a ClassCastException at call time. Some methods also switch on
 * kind. The class also holds a Reed-Solomon decoder over a GaloisField target, and a product-list
 * check that stores its result in target for buildProductParams to read later.
 */
package app.activityresult

import app.audio2.AudioCapture
import app.audio2.MobileAudioSession
import app.barcode.BarcodeCallbackAdapter
import app.barcode.BarcodeDecoder
import app.barcode.ErrorAdapter
import app.barcode.ImageScanner
import app.barcode.ResultFunction
import app.barcode.ScanError
import app.billing.ProductEntry
import app.billing.ProductParams
import app.billing.ProductType
import app.camera.CameraFrame
import app.camera.ClosableResource
import app.camera.ResultSink
import app.content.ContentBuilders
import app.content.ContentDelegate
import app.content.ContentResult
import app.content.ViewInsets
import app.events.EventLogger
import app.events.EventSink
import app.fragment.DialogHostFragment
import app.fragment.FragmentRegistry
import app.fragment.PermissionRequest2
import app.futures.ResultCallback
import app.http.HttpCall
import app.http.HttpCallback
import app.http.HttpResponse
import app.http.ThreadFactoryHolder
import app.inject.ContextHolder
import app.inject.Provider
import app.media.Logger3
import app.recording.ExportListener
import app.recording.PlayerTask
import app.recording.RecordingStore
import app.reedsolomon.DecodingException
import app.reedsolomon.GaloisField
import app.reedsolomon.GaloisPoly
import app.rx.ErrorListener
import app.sdk.AppContextHolder
import app.sdk.FeatureFlags
import app.tasks.CancelCallback
import app.tasks.FailureCallback
import app.tasks.SuccessCallback
import app.tasks.TaskRunner
import app.util.ValueConsumer
import app.util.ValueHandler
import app.view.TextViewHelper
import app.view.ViewHelper
import app.webkit.ProxyFactory
import app.webview2.TokenHelper
import com.alipay.sdk.app.AuthTask
import com.getcapacitor.JSObject
import com.google.android.gms.internal.play_billing.s_2
import com.velnenor.ai.RecordingStoragePlugin
import android.content.ClipData
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.Image
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ContentInfo
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.WebView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.work.impl.WorkDatabase
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Objects
import java.util.concurrent.CountDownLatch
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Both fields are public and mutable. setProductList replaces target, and the secondary
 * constructors assign it after delegating, so target can differ from the value first passed here.
 */
class MultiplexHandler(@JvmField var kind: Int, @JvmField var target: Any?) : TaskRunner, ResultSink, EventSink,
    SuccessCallback, FailureCallback, CancelCallback, ContentDelegate, Provider, ImageScanner, ValueHandler,
    ExportListener, HttpCallback, Observer<Any?>, ErrorListener {

    /**
     * Kind 21 gets a private SharedPreferences file, kind 12 gets ProductType.DEFAULT, and every
     * other kind gets a one-shot CountDownLatch. onException, onCanceled and onValue with kind 7
     * release that latch, so a waiter unblocks on the first of these.
     */
    constructor(kind: Int) : this(kind, null) {
        when (kind) {
            21 -> { 
                val v0 = AppContextHolder.getApplicationContext()
                this.target = v0.getSharedPreferences("com.facebook.AuthenticationTokenManager.SharedPreferences", Context.MODE_PRIVATE)
            }
            12 -> this.target = ProductType.DEFAULT
            else -> this.target = CountDownLatch(1)
        }
    }

    /**
     * The flag is ignored, and target stays null until something else sets it.
     */
    constructor(kind: Int, flag: Boolean) : this(kind, null)

    constructor(helper: BarcodeDecoder) : this(18, helper)

    constructor(workDatabase: WorkDatabase) : this(16, workDatabase)

    /**
     * On API 30 and above the target is a ViewInsets wrapper, and below that it is a ViewHelper.
     * Both use kind 10, so callers must not depend on which one they get.
     */
    constructor(view: View) : this(10, null) {
        if (Build.VERSION.SDK_INT >= 30) {
            val insetsDispatchListener = ViewInsets(view)
            insetsDispatchListener.view = view
            this.target = insetsDispatchListener
        } else {
            this.target = ViewHelper(view)
        }
    }

    constructor(context: Context) : this(EventLogger(context, null))

    constructor(loggerImpl: EventLogger) : this(24, loggerImpl)

    constructor(view: TextView) : this(27, TextViewHelper(view))

    /**
     * With zero core threads and a SynchronousQueue, each task either reuses an idle thread or
     * starts a new one, up to Integer.MAX_VALUE. Idle threads end after 60 seconds.
     */
    constructor(threadFactory: ThreadFactoryHolder) : this(11, ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue<Runnable>(), threadFactory))

    /**
     * Kind 9 holds a ContentInfo builder, which build, setExtras, setLinkUri and setFlags all cast
     * to.
     */
    constructor(data: ClipData, source: Int) : this(9, ContentBuilders.newBuilder(data, source))

    override fun dispatch(value: Any?) {
        (this.target as ValueConsumer).accept(value)
    }

    /**
     * Runs only when the observed owner is non-null, and only for dialog-style fragments. The
     * fragment's view must not already sit in a container, because it is moved into the dialog as
     * its content view. A fragment that is not showing a dialog is left untouched.
     */
    override fun onChanged(value: Any?) {
        val owner = value as LifecycleOwner?
        if (owner != null) {
            val dialogFragment = this.target as DialogHostFragment
            if (dialogFragment.showsDialog) {
                val view3 = dialogFragment.requireView()
                if (view3.parent != null) {
                    throw IllegalStateException("DialogFragment can not be attached to a container view")
                }
                if (dialogFragment.dialog != null) {
                    if (FragmentRegistry.isLoggingEnabled(3)) {
                        Log.d("FragmentManager", "DialogFragment " + this + " setting the content view on " + dialogFragment.dialog)
                    }
                    dialogFragment.dialog.setContentView(view3)
                }
            }
        }
    }

    /**
     * Rejects the pending plugin call and clears it, so a later response cannot resolve the same
     * call again.
     */
    override fun onFailure(call: HttpCall, e: IOException) {
        val token = this.target as TokenHelper
        token.call.reject("Cannot get access_token", null, e, null)
        token.call = null
    }

    /**
     * The status check comes first, so a non-2xx reply takes the same reject path as a parse
     * error. A missing access_token, refresh_token or id_token key makes getString throw, which is
     * caught below. In that case the tokens are not saved and the call is rejected.
     */
    override fun onResponse(call: HttpCall, response: HttpResponse) {
        val token = this.target as TokenHelper
        try {
            if (!response.isSuccessful()) {
                throw IOException("Unexpected code " + response)
            }

            val body = response.body
            Objects.requireNonNull(body)
            val string = body.string()
            val jsonObject = JSONTokener(string).nextValue() as JSONObject

            val accessToken = jsonObject.getString("access_token")
            val refreshToken = jsonObject.getString("refresh_token")
            val idToken = jsonObject.getString("id_token")
            token.saveTokens(idToken, refreshToken, accessToken)

            // The resolved object nests the result under "result", next to a fixed provider
            // string.
            val result = JSObject()
            result.put("accessToken", TokenHelper.accessTokenObject(accessToken))
            result.put("profile", TokenHelper.profileFromIdToken(idToken))
            result.put("idToken", idToken)

            val reply = JSObject()
            reply.put("provider", "apple")
            reply.put("result", result)

            token.call.resolve(reply)
            token.call = null
        } catch (e2: Exception) {
            val appBasePlugin = token.call
            appBasePlugin.reject("Cannot get access_token", null, e2, null)
            token.call = null
        } finally {
            response.close()
        }
    }

    /**
     * Kind 2 treats any failure as a reason to close its resource. All other kinds pass the
     * throwable to a ResultCallback.
     */
    override fun onFailure(ex: Throwable) {
        when (this.kind) {
            2 -> {
                val closableResource = this.target as ClosableResource
                closableResource.close()
            }
            else -> {
                val exceptionHandler = this.target as ResultCallback<Any?>
                exceptionHandler.setException(ex)
            }
        }
    }

    override fun onException(e: Exception) {
        (this.target as CountDownLatch).countDown()
    }

    /**
     * Kind 2 discards the value. Kind 7 only releases the latch. Other kinds complete a
     * ResultCallback, and if set throws, that throwable is sent to setException instead.
     */
    override fun onValue(value: Any?) {
        when (this.kind) {
            2 -> {
                val v = value as Void?
            }
            7 -> {
                val latch = this.target as CountDownLatch
                latch.countDown()
            }
            else -> {
                val holderCallback = this.target as ResultCallback<Any?>
                try {
                    holderCallback.set(value)
                } catch (e: Throwable) {
                    holderCallback.setException(e)
                }
            }
        }
    }

    /**
     * Keys and values come from the same map, so index i in both arrays refers to the same
     * permission. Each Boolean becomes the platform grant codes: true gives 0 (granted) and false
     * gives -1 (denied). For example, {CAMERA=true, MIC=false} yields [0, -1].
     */
    override fun onPermissionResult(response: Any?) {
        val mutableMap = response as Map<*, *>?
        val array = (mutableMap!!.keys as Collection<String>).toTypedArray() // Convert Set to array of Strings
        val list = ArrayList(mutableMap.values)
        val iArr = IntArray(list.size)
        for (i in 0 until list.size) {
            iArr[i] = if (list[i] as Boolean) 0 else -1
        }

        val fragmentManager = this.target as FragmentRegistry
        // pollFirst removes the oldest pending request. Results are therefore matched to requests
        // in launch order, and an empty queue only logs a warning.
        val permissionRequest = fragmentManager.launchedFragments.pollFirst() as PermissionRequest2?

        if (permissionRequest == null) {
            Log.w("FragmentManager", "No permissions were requested for $this")
            return
        }
        val str = permissionRequest.who
        // The fragment is looked up again by its who key, because the one that made the request
        // may have been destroyed in the meantime.
        val fragment = fragmentManager.fragmentStore.findFragmentByWho(str)
        if (fragment == null) {
            Log.w("FragmentManager", "Permission request result delivered for unknown Fragment $str")
            return
        }
        fragment.onRequestPermissionsResult(permissionRequest.requestCode, array, iArr)
    }

    override fun runAuthTask() {
        val authTask = this.target as AuthTask
        AuthTask.a(authTask)
    }

    /**
     * A failure to read rotation skips decoding and goes straight to the error callback.
     */
    override fun scan(imageProxy: CameraFrame, imageBitmap: Bitmap, onSuccess: ResultFunction, onError: ResultFunction) {
        var failure: Exception? = null
        var rotation = 0
        try {
            rotation = imageProxy.imageInfo.rotationDegrees()
        } catch (e: Exception) {
            failure = e
        }
        if (failure == null) {
            val decoder = this.target as BarcodeDecoder
            try {
                var bitmap = imageBitmap
                // Only quarter turns swap the axes, so only they are rotated. A 640x480 frame at
                // 90 degrees becomes 480x640 before its pixels are read. Rotations of 0 and 180
                // are passed through unrotated.
                if (rotation == 90 || rotation == 270) {
                    val matrix = Matrix()
                    matrix.postRotate(rotation.toFloat())
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                }
                val width = bitmap.width
                val height = bitmap.height
                // The pixel array holds one ARGB int per pixel, row by row with stride equal to
                // width. 480x640 needs 307200 entries.
                val pixels = IntArray(width * height)
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
                // After decode starts, results come back through the adapters. The early return
                // keeps the library-error callback below from also firing.
                decoder.decode(pixels, width, height, BarcodeCallbackAdapter(9, onSuccess), ErrorAdapter(onError, 1))
                return
            } catch (e: Exception) {
                failure = e
            }
        }
        // Any exception from rotation, bitmap creation or decode ends here. It is logged when it
        // has a message and reported as ZXING_LIBRARY_ERROR.
        val message = failure?.message
        if (message != null) {
            Log.e("OSBARCZXingWrapper", message)
        }
        onError.invoke(ScanError.ZXING_LIBRARY_ERROR)
    }

    override fun build(): ContentResult {
        return ContentResult(ProductParams((this.target as ContentInfo.Builder).build()))
    }

    override fun supportedFeatures(): Array<String> {
        return (this.target as WebViewProviderFactoryBoundaryInterface).supportedFeatures
    }

    /**
     * The factory's raw WebView provider is wrapped in a proxy for the boundary interface.
     * getStatics wraps the factory's statics object the same way.
     */
    override fun createWebView(view: WebView): WebViewProviderBoundaryInterface {
        return ProxyFactory.createProxy(WebViewProviderBoundaryInterface::class.java,
            (this.target as WebViewProviderFactoryBoundaryInterface).createWebView(view)) as WebViewProviderBoundaryInterface
    }

    override fun setExtras(bundle: Bundle?) {
        ContentBuilders.setExtras(this.target as ContentInfo.Builder, bundle)
    }

    override fun onCanceled() {
        (this.target as CountDownLatch).countDown()
    }

    /**
     * Returns the package name of the held context, and turns a null name into a
     * NullPointerException.
     */
    override fun get(): Any {
        val packageName = ((this.target as ContextHolder).context as Context).packageName
        if (packageName == null) {
            throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
        }
        return packageName
    }

    override fun getStatics(): StaticsBoundaryInterface {
        return ProxyFactory.createProxy(StaticsBoundaryInterface::class.java,
            (this.target as WebViewProviderFactoryBoundaryInterface).statics) as StaticsBoundaryInterface
    }

    override fun setLinkUri(uri: Uri?) {
        ContentBuilders.setLinkUri(this.target as ContentInfo.Builder, uri)
    }

    /**
     * Posts the player task to the player's handler, so the task runs on that handler's thread and
     * not on the caller's.
     */
    override fun onCompleted() {
        val player = RecordingStoragePlugin.getPlayer(this.target as RecordingStoragePlugin)
        player.handler.post(PlayerTask(player, 1))
    }

    override fun setFlags(flags: Int) {
        ContentBuilders.setFlags(this.target as ContentInfo.Builder, flags)
    }

    /**
     * Valid only after setProductList has stored a list in target. Otherwise target is null and
     * this throws.
     */
    fun buildProductParams(): ProductParams {
        if (this.target as s_2? == null) {
            throw IllegalArgumentException("Product list must be set to a non empty list.")
        }
        return ProductParams(this)
    }

    // Reed-Solomon error correction: fixes the received codewords in place using twoS check symbols.
    @Throws(DecodingException::class)
    fun decode(received: IntArray, twoS: Int) {
        // Coefficients are ordered highest degree first, so leading zeros can be trimmed without
        // changing the polynomial. An all-zero array becomes the single coefficient 0. The
        // original array is still the one corrected at the end.
        var coefficients = received
        if (received.isEmpty()) {
            throw IllegalArgumentException()
        }
        val length = received.size
        if (length > 1 && received[0] == 0) {
            var firstNonZero = 1
            while (firstNonZero < length && received[firstNonZero] == 0) {
                firstNonZero++
            }
            if (firstNonZero == length) {
                coefficients = intArrayOf(0)
            } else {
                val trimmedLength = length - firstNonZero
                coefficients = IntArray(trimmedLength)
                System.arraycopy(received, firstNonZero, coefficients, 0, trimmedLength)
            }
        }
        val syndromeCoefficients = IntArray(twoS)
        var noError = true
        val field = this.target as GaloisField
        for (i in 0 until twoS) {
            // Syndrome i is the received polynomial evaluated at the (generatorBase + i)th power
            // of the field generator. A point of 0 gives the constant term, which is the last
            // coefficient. A point of 1 makes every power equal 1, so the sum is a plain XOR,
            // since field addition is XOR. Any other point is evaluated with Horner's rule.
            val point = field.expTable[field.generatorBase + i]
            val value: Int
            if (point == 0) {
                value = coefficients[coefficients.size - 1]
            } else if (point == 1) {
                var sum = 0
                for (coefficient in coefficients) {
                    sum = sum xor coefficient
                }
                value = sum
            } else {
                var result = coefficients[0]
                for (j in 1 until coefficients.size) {
                    result = field.multiply(point, result) xor coefficients[j]
                }
                value = result
            }
            // Syndromes are stored in reverse so that S0 is the constant term of the syndrome
            // polynomial. If every syndrome is zero, the codeword is taken as error-free and left
            // unchanged.
            syndromeCoefficients[twoS - 1 - i] = value
            if (value != 0) {
                noError = false
            }
        }
        if (noError) {
            return
        }

        // Euclidean algorithm for the error locator and evaluator polynomials
        var rLast = GaloisPoly(field, syndromeCoefficients)
        // The run starts from x^twoS and the syndrome polynomial, with the higher-degree one as
        // the dividend.
        var r = field.buildMonomial(twoS, 1)
        if (r.degree() >= rLast.degree()) {
            val temp = r
            r = rLast
            rLast = temp
        }
        val zero = field.zero
        var tLast = zero
        var t = field.one
        // Division stops once the remainder's degree falls below twoS/2. With twoS = 4, at most 2
        // errors can be located, and the loop ends when r has degree 1 or less.
        while (r.degree() >= twoS / 2) {
            if (r.isZero()) {
                throw DecodingException("r_{i-1} was zero")
            }
            val dltInverse = field.inverse(r.coefficient(r.degree()))
            var q = zero
            // Long division: each pass removes rLast's leading term using a scaled shift of r and
            // adds that monomial to the quotient q.
            while (rLast.degree() >= r.degree() && !rLast.isZero()) {
                val degreeDiff = rLast.degree() - r.degree()
                val scale = field.multiply(rLast.coefficient(rLast.degree()), dltInverse)
                q = q.addOrSubtract(field.buildMonomial(degreeDiff, scale))
                rLast = rLast.addOrSubtract(r.multiplyByMonomial(degreeDiff, scale))
            }
            // t follows the Euclidean coefficient sequence (new t = q*t + previous t). When the
            // loop ends, t is the error locator before normalisation and r is the error evaluator.
            val newT = q.multiply(t).addOrSubtract(tLast)
            if (rLast.degree() >= r.degree()) {
                throw IllegalStateException("Division algorithm failed to reduce polynomial?")
            }
            val temp = rLast
            rLast = r
            r = temp
            tLast = t
            t = newT
        }
        // Scaling by the inverse of t(0) makes sigma(0) equal 1. If t(0) is 0, that scaling is
        // impossible.
        val sigmaTildeAtZero = t.coefficient(0)
        if (sigmaTildeAtZero == 0) {
            throw DecodingException("sigmaTilde(0) was zero")
        }
        val inverse = field.inverse(sigmaTildeAtZero)
        val sigma = t.multiplyScalar(inverse)
        val omega = r.multiplyScalar(inverse)

        // Error locations are the inverses of the roots of sigma
        val numErrors = sigma.degree()
        val errorLocations: IntArray
        // A degree-1 locator 1 + X*x has root 1/X, so its linear coefficient is the error location
        // itself and no search is needed.
        if (numErrors == 1) {
            errorLocations = intArrayOf(sigma.coefficient(1))
        } else {
            errorLocations = IntArray(numErrors)
            var found = 0
            var candidate = 1
            // Brute-force root search over every nonzero field element. Each root's inverse is an
            // error location. Finding fewer roots than the degree means the errors exceed what can
            // be corrected.
            while (candidate < field.size && found < numErrors) {
                if (sigma.evaluateAt(candidate) == 0) {
                    errorLocations[found] = field.inverse(candidate)
                    found++
                }
                candidate++
            }
            if (found != numErrors) {
                throw DecodingException("Error locator degree does not match number of roots")
            }
        }

        // Forney's formula for the error magnitudes
        val errorCount = errorLocations.size
        val errorMagnitudes = IntArray(errorCount)
        for (i in 0 until errorCount) {
            val xiInverse = field.inverse(errorLocations[i])
            var denominator = 1
            for (j in 0 until errorCount) {
                if (i != j) {
                    val term = field.multiply(errorLocations[j], xiInverse)
                    // Adds 1 to the term, because field addition is XOR with 1: an even term gets
                    // its low bit set and an odd term has it cleared. The product of these values
                    // over j ≠ i is the Forney denominator.
                    denominator = field.multiply(denominator, if ((term and 1) == 0) term or 1 else term and 1.inv())
                }
            }
            val magnitude = field.multiply(omega.evaluateAt(xiInverse), field.inverse(denominator))
            errorMagnitudes[i] = magnitude
            // For a generator base other than 0, the magnitude is multiplied once more by the
            // inverse location, as Forney's formula requires for that base.
            if (field.generatorBase != 0) {
                errorMagnitudes[i] = field.multiply(magnitude, xiInverse)
            }
        }

        for (i in errorLocations.indices) {
            val lastIndex = received.size - 1
            val location = errorLocations[i]
            if (location == 0) {
                throw IllegalArgumentException()
            }
            // The log of a location is its power of x, counted from the end of the array. In a
            // 10-symbol block, a location whose log is 3 patches index 9 - 3 = 6.
            val position = lastIndex - field.logTable[location]
            if (position < 0) {
                throw DecodingException("Bad error location")
            }
            received[position] = received[position] xor errorMagnitudes[i]
        }
    }

    /**
     * Only logs the error. Nothing is rethrown and no callback receives it.
     */
    override fun onError(e: Throwable) {
        Logger3.error("ObserverToConsumerAdapter", "Unexpected error in Observable", e)
    }

    /**
     * These three accessors read from an image plane held in target and add no logic of their own.
     */
    fun buffer(): ByteBuffer {
        return (this.target as Image.Plane).buffer
    }

    fun pixelStride(): Int {
        return (this.target as Image.Plane).pixelStride
    }

    fun rowStride(): Int {
        return (this.target as Image.Plane).rowStride
    }

    /**
     * A confirmed prompt returns value to the page. Otherwise the prompt is cancelled and value is
     * ignored.
     */
    fun resolvePrompt(value: String?, confirmed: Boolean) {
        val promptResult = this.target as JsPromptResult
        if (confirmed) {
            promptResult.confirm(value)
            return
        }
        promptResult.cancel()
    }

    /**
     * When the feature flag is off, the event is dropped silently.
     */
    fun logEvent(bundle: Bundle?, eventName: String?) {
        if (FeatureFlags.isEnabled()) {
            (this.target as EventLogger).log(bundle, eventName)
        }
    }

    /**
     * Clears the store's active capture only if it is still this exact instance. The check and the
     * clear happen under the store's lock, so a newer capture set by another thread is not
     * cleared.
     */
    fun releaseCapture(capture: AudioCapture?) {
        val store = RecordingStore.getInstance((this.target as MobileAudioSession).context)
        synchronized(store) {
            if (store.activeCapture === capture) {
                store.activeCapture = null
            }
        }
    }

    /**
     * A "play_pass_subs" entry may sit alongside any one other product type. For example, subs,
     * subs and play_pass_subs are accepted, but inapp together with subs is rejected. The accepted
     * list replaces target, and buildProductParams reads it from there.
     */
    fun setProductList(list: List<*>?) {
        if (list == null || list.isEmpty()) {
            throw IllegalArgumentException("Product list cannot be empty.")
        }
        val set = HashSet<Any?>()
        for (product in list as List<ProductEntry>) {
            if ("play_pass_subs" != product.productType) {
                set.add(product.productType)
            }
        }
        if (set.size > 1) {
            throw IllegalArgumentException("All products should be of the same product type.")
        }
        this.target = s_2.n(list)
    }
}
