/*
 * Packs an integer selector and up to four untyped arguments into one Runnable, so that many
 * unrelated deferred jobs can share a single class. run() switches on kind, casts owner, first,
 * second and third to the types that branch expects, and forwards them to the real handler. The
 * branches notify audio sessions of a work id, release preview surfaces, retry a purchase, process
 * a recording, clean up playback, post PCM bytes to a WebView, run plugin methods, issue
 * reflective billing queries, run event prediction and relay camera capture callbacks. The caller
 * must build the runnable with arguments that match kind, because a wrong type only fails when
 * run() casts it. Any kind other than 0 to 13 is treated as a capture failure.
 */
package app.work.dispatch

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.net.Uri
import android.view.Surface
import androidx.work.impl.WorkDatabase
import appcontext.AppContextHolder
import app.audio2.MobileAudioSession
import app.audio2.PcmWebChannel
import billing.BillingClientProxy
import billing.BillingInvocationHandler
import billing.BillingQueryHelper
import billing.BillingReflection
import billing.SkuType
import capture.CaptureCallbackHolder
import com.appsflyer.internal.AFd1zSDK
import com.appsflyer.internal.AFj1sSDK
import com.getcapacitor.B_2
import com.getcapacitor.C_2
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.d_2
import com.getcapacitor.r_2
import com.velnenor.ai.RecordingStoragePlugin
import app.media.Logger3
import app.media.ProductSession
import crashguard.SafeGuard
import device.DeviceInfo
import ee.forgr.capacitor_updater.CapacitorUpdaterPlugin
import futures.SurfaceRequestHandle
import host.PurchaseHost
import logging.ErrorLog
import message.WebMessage
import ml.PredictionEventType
import ml.PredictionModel
import org.json.JSONObject
import prediction.PredictionEventHandler
import prediction.PredictionSink
import prediction.PredictionUtils
import preview.TextureViewHolder
import app.audio.IapManager
import app.audio.RecordingSession
import state.AudioPlayerHolder
import state.WorkSpecId
import surface.SurfaceListener
import webmessage.ArrayBufferPayload
import webmessage.CallbackHandle
import webmessage.WebViewFeatures
import worker.WorkerConfig
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.Locale
import java.util.Objects

/** Runs one of several deferred tasks, chosen by [kind], on the given arguments. */
class DispatchRunnable(
    val owner: Any?,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int
) : Runnable {
    /**
     * Each call runs exactly one branch. Because nothing follows the when, an early return inside
     * a branch only ends that branch's work.
     */
    override fun run() {
        when (kind) {
            // Every session in the list is given the work id before FailureTrail.reschedule runs
            // with the config, the database and the same list.
            0 -> {
                val sessions = owner as List<AudioSession2>
                val workId = first as WorkSpecId
                val skippedSessions = second as WorkerConfig
                val workDatabase = third as WorkDatabase
                for (session in sessions) {
                    session.onWorkIdAvailable(workId.id)
                }
                FailureTrail.reschedule(skippedSessions, workDatabase, sessions)
            }
            1 -> {
                val recorderSurface = owner as TextureViewHolder
                val requestedSurface = first as Surface
                val completer = second as SurfaceRequestHandle<Surface>
                val surface = third as SurfaceListener
                // The holder's resource handle is released and cleared first, and then the
                // captured surface itself is released.
                Logger3.log("TextureViewImpl", "Safe to release surface.")
                if (recorderSurface.resourceHandle != null) {
                    recorderSurface.resourceHandle!!.release()
                    recorderSurface.resourceHandle = null
                }
                requestedSurface.release()
                // The request and listener fields are cleared only if they still hold the same
                // objects (by ===) that this task captured. A newer request or listener installed
                // after scheduling is left in place.
                if (recorderSurface.surfaceRequest === completer) {
                    recorderSurface.surfaceRequest = null
                }
                if (recorderSurface.surfaceListener === surface) {
                    recorderSurface.surfaceListener = null
                }
            }
            2 -> {
                val manager = owner as IapManager
                val callback = first as ProductSession
                val productId = second as PurchaseHost
                val params = third as JSObject
                // The retry goes ahead only if the manager's pending callback is still this exact
                // session object; if another purchase has replaced it, the task does nothing. For
                // example, if a later purchase has set pendingCallback to a different session,
                // this branch makes no call at all. The productId, basePlanId, orderNo and region
                // values come from params through optString, and true is passed as the third
                // argument.
                if (manager.pendingCallback === callback) {
                    val oid = params.optString("productId")
                    manager.directPurchase(
                        productId,
                        oid,
                        true,
                        params.optString("basePlanId"),
                        params.optString("orderNo"),
                        params.optString("region"),
                        callback
                    )
                }
            }
            3 -> {
                val target = owner as RecordingStoragePlugin
                val sourceUri = first as Uri
                val session = second as RecordingSession
                val call = third as PluginCall
                RecordingStoragePlugin.processRecordingUri(target, sourceUri, session, call)
            }
            4 -> {
                val errorHolder = owner as AudioPlayerHolder
                val nativeId = first as String
                val session = errorHolder.audioSession as MobileAudioSession
                // Only the exact string "failed" triggers a failure report. Its message is the
                // errorCode from second, or "native_audio_playback_failed" when that key is
                // absent. With any other value the report is skipped, but the named playback is
                // still removed and releaseIdleSession still runs afterward.
                if (nativeId == "failed") {
                    val errorActual = second as JSObject
                    session.reportFailure(
                        "playback",
                        IllegalStateException(errorActual.getString("errorCode", "native_audio_playback_failed"))
                    )
                }
                val name = third as String
                session.playbacks.remove(name)
                session.releaseIdleSession()
            }
            5 -> {
                val bridge = owner as PcmWebChannel
                val plugin = first as CallbackHandle
                val workId = second as String
                val handle = third as ByteBuffer
                // The check and the post happen under the channel's monitor, so they are atomic
                // with respect to other code that synchronizes on the same channel. Bytes are
                // posted only if the channel's callback is still this handle and activeCaptureId
                // still equals the captured id; otherwise the buffer is dropped without notice.
                synchronized(bridge) {
                    if (bridge.callback === plugin && workId == bridge.activeCaptureId) {
                        // The whole backing array is sent, regardless of the buffer's position and
                        // limit. A direct or read-only buffer has no accessible array and throws
                        // here.
                        val bytes = handle.array()
                        Objects.requireNonNull(bytes, "ArrayBuffer must be non-null")
                        // When the WebView lacks array-buffer message support, this throws while
                        // the lock is still held, and nothing is posted.
                        if (!WebViewFeatures.arrayBufferFeature.isSupported()) {
                            throw UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK")
                        }
                        val payload = ArrayBufferPayload(bytes)
                        val message = WebMessage(0, payload)
                        plugin.webView.postMessageWithPayload(message)
                    }
                }
            }
            6 -> {
                val filePath = third as AFd1zSDK
                // This branch only reorders the captured arguments for the static call, passing
                // the instance first and then the context, the runnable and the AFd1zSDK value.
                AFj1sSDK.b(owner as AFj1sSDK, first as Context, second as Runnable, filePath)
            }
            7 -> {
                val name = owner as d_2
                val call = first as B_2
                val handle = second as String
                val router = third as PluginCall
                // If router.f is true after the call returns, the PluginCall is stored in name.v
                // under router.c. A C_2 or r_2 is only logged. Any other Exception is logged and
                // then rethrown wrapped in RuntimeException, so it escapes run().
                try {
                    call.a(router, handle)
                    if (router.f) {
                        name.v[router.c] = router
                    }
                } catch (e: C_2) {
                    ErrorLog.error("Unable to execute plugin method", e)
                } catch (e: r_2) {
                    ErrorLog.error("Unable to execute plugin method", e)
                } catch (e: Exception) {
                    ErrorLog.error("Serious error executing plugin", e)
                    throw RuntimeException(e)
                }
            }
            8 -> {
                val name = owner as CapacitorUpdaterPlugin
                val call = first as String
                val handle = second as PluginCall
                // The nullable cast means a null third argument is accepted and passed through
                // unchanged.
                val result = third as Boolean?
                CapacitorUpdaterPlugin.q(name, call, handle, result)
            }
            9 -> {
                val filePath = owner as BillingClientProxy
                val metadata = first as Runnable
                val isReady = second as SkuType
                val target = third as ArrayList<*>
                // Nothing runs while SafeGuard reports the proxy class as disabled.
                if (SafeGuard.isDisabled(BillingClientProxy::class.java)) {
                    return
                }
                try {
                    // A dynamic proxy implementing interfaceClass is built, and its invocations go
                    // to BillingInvocationHandler together with the runnable. The query helper
                    // then builds the argument from the sku type and the list, and
                    // BillingReflection invokes queryMethod on clientClass with that argument and
                    // the proxy.
                    val error = Proxy.newProxyInstance(
                        filePath.interfaceClass.classLoader,
                        arrayOf(filePath.interfaceClass),
                        BillingInvocationHandler(filePath, metadata)
                    )
                    val httpUrl = filePath.queryHelper.query(isReady, target)
                    val queryHelper = filePath.clientClass
                    val destination = filePath.queryMethod
                    // The receiver is null either when the proxy object itself is disabled or when
                    // reading instance throws. In the second case the error first goes to
                    // SafeGuard.handleError, and invoke still runs with a null receiver.
                    BillingReflection.invoke(if (SafeGuard.isDisabled(filePath)) {
                        null
                    } else {
                        try {
                            filePath.instance
                        } catch (t: Throwable) {
                            SafeGuard.handleError(t, filePath)
                            null
                        }
                    }, queryHelper, destination, httpUrl, error)
                } catch (t: Throwable) {
                    // Any Throwable from this step, including one from creating the proxy, is
                    // reported against the class and not rethrown.
                    SafeGuard.handleError(t, BillingClientProxy::class.java)
                }
            }
            10 -> {
                val filePath = owner as BillingQueryHelper
                val metadata = first as Runnable
                val isReady = second as SkuType
                val target = third as ArrayList<*>
                // This branch follows the same steps as kind 9 with three differences: the
                // runnable is wrapped in a one-element array for the handler, productQueryMethod
                // is used, and a null from queryProducts ends the branch without invoking
                // anything.
                if (!SafeGuard.isDisabled(BillingQueryHelper::class.java)) {
                    try {
                        val error = Proxy.newProxyInstance(
                            filePath.interfaceClass.classLoader,
                            arrayOf(filePath.interfaceClass),
                            BillingInvocationHandler(filePath, arrayOf(metadata))
                        )
                        val httpUrl = filePath.queryProducts(isReady, target)
                        if (httpUrl == null) {
                            return
                        }
                        val queryHelper = filePath.clientClass
                        val destination = filePath.productQueryMethod
                        BillingReflection.invoke(if (SafeGuard.isDisabled(filePath)) {
                            null
                        } else {
                            try {
                                filePath.instance
                            } catch (t: Throwable) {
                                SafeGuard.handleError(t, filePath)
                                null
                            }
                        }, queryHelper, destination, httpUrl, error)
                    } catch (t: Throwable) {
                        SafeGuard.handleError(t, BillingQueryHelper::class.java)
                    }
                }
            }
            11 -> {
                val eventName = owner as JSONObject
                val config = first as String
                val number = second as PredictionEventHandler
                val name = third as String
                // The country code is lowercased with the default locale and then used both to
                // compute features from the JSON object and to build text together with the event
                // string and the handler's labels. Prediction runs only when the features are
                // non-null. Exceptions are caught by the inner handler and ignored, so only other
                // Throwables reach SafeGuard.handleError.
                if (SafeGuard.isDisabled(PredictionEventHandler::class.java)) {
                    return
                }
                try {
                    try {
                        val uri = DeviceInfo.countryCode(AppContextHolder.get()).lowercase(Locale.getDefault())
                        val target = PredictionUtils.computeFeatures(uri, eventName)
                        val context = PredictionUtils.buildText(config, number.labels, uri)
                        if (target != null) {
                            val httpUrl = PredictionModel.predict(PredictionEventType.MTML_APP_EVENT_PREDICTION, arrayOf(target), arrayOf(context))
                            if (httpUrl != null) {
                                // Only the first predicted label is used. It is recorded against
                                // name even when it is "other", but logging is skipped for
                                // "other".
                                val event = httpUrl[0]
                                PredictionSink.record(name, event)
                                if (event == "other") {
                                    return
                                }
                                val mobileDataMonitor = PredictionEventHandler.seenEvents
                                PredictionUtils.logPrediction(event, config, target)
                            }
                        }
                    } catch (igonre: Exception) {
                    }
                } catch (t: Throwable) {
                    SafeGuard.handleError(t, PredictionEventHandler::class.java)
                }
            }
            12 -> {
                // Kinds 12 and 13 and every other value replay camera callbacks on the holder's
                // callback, on whichever thread runs this task.
                val bridge = (owner as CaptureCallbackHolder).callback as CameraCaptureSession.CaptureCallback
                bridge.onCaptureCompleted(
                    first as CameraCaptureSession,
                    second as CaptureRequest,
                    third as TotalCaptureResult
                )
            }
            13 -> {
                val plugin = (owner as CaptureCallbackHolder).callback as CameraCaptureSession.CaptureCallback
                plugin.onCaptureProgressed(
                    first as CameraCaptureSession,
                    second as CaptureRequest,
                    third as CaptureResult
                )
            }
            else -> {
                // Any kind outside 0 to 13, negative values included, ends up here as
                // onCaptureFailed.
                val context = (owner as CaptureCallbackHolder).callback as CameraCaptureSession.CaptureCallback
                context.onCaptureFailed(
                    first as CameraCaptureSession,
                    second as CaptureRequest,
                    third as CaptureFailure
                )
            }
        }
    }
}
