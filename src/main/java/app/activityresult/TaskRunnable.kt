/*
 * Runs one deferred action, chosen by the integer kind, on three captured values: target, first
 * and second. Each branch casts those values to the types it expects. The secondary constructors
 * fix the kind for their callers: 9 and 11 for processor output jobs, 14 for transport scheduling
 * (which also keeps a callback), and 5 for a cancellable block. For every other kind, the caller
 * passes values through the primary constructor, and these must match the casts in the chosen
 * branch, or run throws. Kinds 0 to 28 each have their own branch, and any other value runs the
 * CapgoUpdater branch.
 */
package app.activityresult

import app.auth.AuthException
import app.auth.AuthServiceException
import app.billing.PurchaseClient
import app.billing.PurchaseParams
import app.bridge.WebBridge
import app.camera.OutputSpec
import app.camera.SurfaceRequest
import app.common.ScheduleCallback
import app.concurrent.Completer
import app.concurrent.CompleterFuture
import app.core.StateObserver
import app.core.SwitchTask
import app.data.Payload
import app.effects.EffectProcessor
import app.emoji.FontInitTask
import app.emoji.font.FontLoader
import app.emoji.font.LoaderCallback
import app.functions.TaskBlock
import app.media.AppLog
import app.media.FontRequests
import app.media.LoadListener
import app.media.WorkSpecs
import app.messaging.MessageRouter
import app.payments.PaymentController
import app.preview.SurfacePreview
import app.processing.ConfigBuilder
import app.processing.DefaultProcessor
import app.transport.TransportContext
import app.transport.TransportEvent
import app.transport.decorating.DecoratingBackend
import app.transport.persistence.EventStore
import app.transport.scheduling.EventScheduler
import app.ui.HostActivity
import app.work.dispatch.ExecutionListener
import app.work.dispatch.WorkDispatcher
import app.work.dispatch.WorkRunner
import app.work.dispatch.WorkToken
import app.work.logging.WorkLogger
import app.work.runtime.RuntimeExtras
import app.work.state.DispatcherRef
import app.work.state.StateHolder
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.ValueCallback
import com.appsflyer.internal.AFa1ySDK
import com.appsflyer.internal.AFd1wSDK
import com.appsflyer.internal.AFi1aSDK
import com.appsflyer.internal.AFj1sSDK
import com.capacitorjs.plugins.statusbar.StatusBarPlugin
import com.getcapacitor.cordova.MockCordovaWebViewImpl
import com.velnenor.ai.AlipayPlugin
import com.velnenor.ai.VelneNorCapPlugin
import ee.forgr.capacitor_updater.CapacitorUpdaterPlugin
import ee.forgr.capacitor_updater.CapgoUpdater
import java.util.ArrayList
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

// Runs one of several deferred actions, selected by [kind], on the three captured values.
public class TaskRunnable(
    public val target: Any?,
    public val first: Any?,
    public val second: Any?,
    public val kind: Int
) : Runnable {

    /**
     * Kind 9 runs spec through the processor's delegate and settles the completer with null, or
     * with the RuntimeException that process threw.
     */
    public constructor(processor: DefaultProcessor, spec: OutputSpec, completer: Completer) :
        this(processor, spec, completer, 9)

    /**
     * Same as the kind 9 constructor, but for EffectProcessor, run as kind 11.
     */
    public constructor(processor: EffectProcessor, spec: OutputSpec, completer: Completer) :
        this(processor, spec, completer, 11)

    /**
     * The scheduler, the context and the event are captured for kind 14, and the callback is kept
     * to hear how scheduling ended.
     */
    public constructor(
        scheduler: EventScheduler,
        transportContext: TransportContext,
        callback: ScheduleCallback,
        event: TransportEvent
    ) : this(scheduler, transportContext, event, 14) {
        this.callback = callback
    }

    /**
     * Stays null unless the scheduling constructor set it; only the kind 14 branch reports through
     * it.
     */
    private var callback: ScheduleCallback? = null

    /**
     * The block is cast to TaskBlock and run as kind 5. If the flag is already true when run
     * starts, the completer is left unset.
     */
    public constructor(cancelled: AtomicBoolean, completer: Completer, block: Function0<*>) :
        this(cancelled, completer, block as TaskBlock, 5)

    override fun run() {
        when (kind) {
            0 -> {
                val client = target as WebRequestHandler
                val request = first as AuthRequest
                val bundle = second as Bundle
                // An AuthException from either processResult or the success-path complete leads to
                // complete being called with a null bundle and the exception.
                try {
                    client.processResult(request, bundle)
                    client.complete(request, bundle, null)
                } catch (e: AuthException) {
                    client.complete(request, null, e)
                }
            }
            1 -> {
                val session = target as AudioSession
                val request = first as AuthRequest
                val arguments = second as Bundle
                // AuthServiceException is caught first, so its error type, message and numeric
                // code (as a string) reach completeError. Any other AuthException passes only its
                // message, with null type and code.
                try {
                    session.processResult(request, arguments)
                    session.completeSuccess(request, arguments)
                } catch (e: AuthServiceException) {
                    val response = e.error
                    session.completeError(request, response.errorType, response.errorMessage(), response.errorCode.toString())
                } catch (e: AuthException) {
                    session.completeError(request, null, e.message, null)
                }
            }
            2 -> {
                val observer = (target as StateHolder).liveState as androidx.lifecycle.E_2<*>
                // j is called only when first is non-null, but f is called with second even when
                // second is null.
                if (first != null) {
                    observer.j(first as StateObserver)
                }
                observer.f(second as StateObserver?)
            }
            3 -> {
                val webView = target as MockCordovaWebViewImpl
                webView.h.evaluateJavascript(
                    first as String?,
                    second as ValueCallback<String>?
                )
            }
            4 -> {
                val resolver = first as Completer
                val computation = second as Function0<*>
                // The flag is read once, before the computation starts. If it is set, the
                // completer is never touched. Otherwise it gets either the result or whatever
                // Throwable the computation throws.
                if (!(target as AtomicBoolean).get()) {
                    try {
                        resolver.set(computation.invoke())
                    } catch (e: Throwable) {
                        resolver.setException(e)
                    }
                }
            }
            5 -> {
                val resolver = first as Completer
                val computation = second as TaskBlock
                // Same as kind 4, but the block arrives as TaskBlock and is cast back to Function0
                // to invoke. The kind 5 constructor built it from a Function0, so that cast
                // succeeds for values it created.
                if (!(target as AtomicBoolean).get()) {
                    try {
                        resolver.set((computation as Function0<*>).invoke())
                    } catch (e: Throwable) {
                        resolver.setException(e)
                    }
                }
            }
            6 -> {
                val workManager = target as WorkDispatcher
                val future = first as CompleterFuture
                val jobStatus = second as WorkRunner
                // Starts as true, so an interrupted or failed future is reported as needing
                // reschedule. Only a completed future's Boolean can turn it false; for example, a
                // future yielding false makes listeners see reschedule = false.
                var needsReschedule = true
                try {
                    val result = future.delegate.get() as Boolean
                    needsReschedule = result
                } catch (e: InterruptedException) {
                    // Ignore, we'll be rescheduled.
                } catch (e: ExecutionException) {
                    // Ignore, we'll be rescheduled.
                }
                synchronized(workManager.lock) {
                    val status = WorkSpecs.keyOf(jobStatus.workSpec)
                    val jobId = status.id
                    val currentJob = workManager.getRunner(jobId)
                    // The identity check removes the runner only if the map still holds this exact
                    // instance, so a different runner registered under the same id stays in place.
                    if (currentJob === jobStatus) {
                        workManager.removeRunner(jobId)
                    }
                    val logger = WorkLogger.get()
                    logger.debug(
                        WorkDispatcher.TAG,
                        "${WorkDispatcher::class.java.simpleName} $jobId executed; reschedule = $needsReschedule"
                    )
                    // Listeners are told while the lock is still held, in list order, each
                    // receiving the work key and the reschedule flag.
                    for (executionListener in workManager.listeners as ArrayList<ExecutionListener>) {
                        executionListener.onExecuted(status, needsReschedule)
                    }
                }
            }
            7 -> {
                val manager = target as DispatcherRef
                (manager.dispatcher as WorkDispatcher).startWork(first as WorkToken, second as RuntimeExtras)
            }
            8 -> {
                // Exactly one of the two runnables runs: first if the processor is released,
                // otherwise second.
                if ((target as DefaultProcessor).released) (first as Runnable).run()
                else (second as Runnable).run()
            }
            9 -> {
                val state = first as OutputSpec
                val futureClass = emptyMap<String, String>()
                val deferred = second as Completer
                val handler = target as DefaultProcessor
                // Success settles the completer with null, and a RuntimeException from process
                // settles it with that exception.
                try {
                    handler.delegate.process(state)
                    deferred.set(null)
                } catch (e: RuntimeException) {
                    deferred.setException(e)
                }
            }
            10 -> {
                val canvas = target as EntryWriter
                val matrix = first as ConfigBuilder
                val entry = second as Map.Entry<*, *>
                canvas.writeEntry(matrix, entry)
            }
            11 -> {
                val state = first as OutputSpec
                val futureClass = emptyMap<String, String>()
                val deferred = second as Completer
                val handler = target as EffectProcessor
                try {
                    handler.delegate.process(state)
                    deferred.set(null)
                } catch (e: RuntimeException) {
                    deferred.setException(e)
                }
            }
            12 -> {
                // Same choice as kind 8, made on the EffectProcessor's released flag.
                if ((target as EffectProcessor).released) (first as Runnable).run()
                else (second as Runnable).run()
            }
            13 -> {
                val presenter = target as SurfacePreview
                val surface = presenter.callback
                // Any earlier request on the callback is cancelled before the new one is handled.
                // If the surface was flagged invalidated, the flag is cleared and the new request
                // is marked unused and completed with null instead of being attached.
                surface.cancelPreviousRequest()
                val isSurfaceAvailable = surface.invalidated
                val request = first as SurfaceRequest
                if (isSurfaceAvailable) {
                    surface.invalidated = false
                    request.markUnused()
                    request.completer.set(null)
                } else {
                    // Otherwise the request, its finish task and its resolution are stored, and
                    // surfaceUsed is reset. If tryToComplete returns false, the SurfaceView's
                    // holder is resized to the request's width and height and the code waits for a
                    // new surface.
                    surface.request = request
                    surface.onFinished = second as SwitchTask
                    val size = request.resolution
                    surface.targetSize = size
                    surface.surfaceUsed = false
                    if (!surface.tryToComplete()) {
                        AppLog.debug("SurfaceViewImpl", "Wait for new Surface creation.")
                        surface.owner.surfaceView.getHolder()
                            .setFixedSize(size.width, size.height)
                    }
                }
            }
            14 -> {
                val config = first as TransportContext
                val backendName = config.backendName
                val event = second as TransportEvent
                val factory = target as EventScheduler
                val logger = EventScheduler.LOGGER
                try {
                    // The context's backend name picks the backend. The decorated event is then
                    // handed to runLocked inside a kind 6 SwitchTask, and the callback gets null
                    // only after runLocked returns.
                    val backend = factory.backends.lookup(backendName)
                    // An unregistered backend name logs a warning, and the event is not scheduled;
                    // the callback hears of it as a failure.
                    if (backend == null) {
                        val ex = "Transport backend '$backendName' is not registered"
                        logger.warning(ex)
                        callback?.onSchedule(IllegalArgumentException(ex))
                    } else {
                        val request = (backend as DecoratingBackend).decorate(event)
                        (factory.guard as EventStore).runLocked(
                            SwitchTask(factory, config, request, 6)
                        )
                        callback?.onSchedule(null)
                    }
                } catch (e: Exception) {
                    // Failures in lookup, decoration or storing are logged, not rethrown, and
                    // handed to the callback.
                    logger.warning("Error scheduling event " + e.message)
                    callback?.onSchedule(e)
                }
            }
            15 -> {
                // Kinds 15, 19 and 21 to 28 pass the three values, cast to nullable types, to a
                // static helper, so nulls reach the helper unchanged.
                StatusBarPlugin.g(target as StatusBarPlugin, first as Boolean?, second as com.getcapacitor.PluginCall?)
            }
            16 -> {
                // The host activity, a nullable string and the plugin call go to
                // AlipayPlugin.runPayment.
                AlipayPlugin.runPayment(target as HostActivity, first as String?, second as com.getcapacitor.PluginCall?)
            }
            17 -> {
                val plugin = target as PaymentController
                val handler = plugin.client as PurchaseClient
                val call = second as PurchaseParams
                val response = handler.launchPurchase(first as HostActivity, call)
                // Only a nonzero launch code is reported here, through onResult with null as the
                // second argument.
                if (response.code != 0) {
                    plugin.onResult(response, null)
                }
            }
            // Both casts are non-null, so a null key or payload throws here before route is
            // called.
            18 -> {
                (target as MessageRouter).route(
                    first as String,
                    second as Payload
                )
            }
            19 -> {
                VelneNorCapPlugin.runCall(target as VelneNorCapPlugin, first as String?, second as com.getcapacitor.PluginCall?)
            }
            20 -> {
                val session = target as WebBridge
                val deferred = second as String
                // resolve is called with false, and its result completes the CompletableFuture. If
                // resolve throws, the future stays incomplete.
                val n = session.resolve(deferred, false)
                (first as CompletableFuture<Any?>).complete(n)
            }
            21 -> {
                AFa1ySDK.h(target as AFa1ySDK, first as Context?, second as Intent?)
            }
            22 -> {
                AFd1wSDK.d(target as AFd1wSDK, first as Throwable?, second as String?)
            }
            23 -> {
                AFj1sSDK.c(target as AFj1sSDK, first as AFi1aSDK?, second as Runnable?)
            }
            24 -> {
                // Same as kind 3, but the script runs on this web view's k field.
                val webView = target as com.getcapacitor.d_2
                webView.k.evaluateJavascript(
                    first as String?,
                    second as ValueCallback<String>?
                )
            }
            25 -> {
                val handler = target as FontInitTask
                val configuration = first as LoadListener
                val executor = second as ThreadPoolExecutor
                try {
                    // A null from FontRequests.create is turned into a RuntimeException, so it
                    // takes the same failure path as any other throwable: the listener's onFailed
                    // receives it and the executor is shut down.
                    val emojiCompat = FontRequests.create(handler.context)
                        ?: throw RuntimeException(
                            "EmojiCompat font provider not available on this device."
                        )
                    val internal = emojiCompat.loader
                    internal as FontLoader
                    // The executor is set under the loader's own lock before load is called with a
                    // LoaderCallback wrapping the same listener and executor.
                    synchronized(internal.lock) {
                        internal.executor = executor
                    }
                    emojiCompat.loader.load(LoaderCallback(configuration, executor))
                } catch (throwable: Throwable) {
                    configuration.onFailed(throwable)
                    executor.shutdown()
                }
            }
            26 -> {
                CapacitorUpdaterPlugin.h(target as CapacitorUpdaterPlugin, first as com.getcapacitor.PluginCall?, second as Boolean?)
            }
            27 -> {
                CapacitorUpdaterPlugin.m(target as CapacitorUpdaterPlugin, first as String?, second as com.getcapacitor.PluginCall?)
            }
            28 -> {
                // Kind 28 passes an AtomicReference and a Semaphore, both of which may be null.
                CapacitorUpdaterPlugin.e(target as CapacitorUpdaterPlugin, first as AtomicReference<Any?>?, second as Semaphore?)
            }
            else -> {
                // Any kind not matched above, including negative values and values above 28, lands
                // here.
                CapgoUpdater.c(target as CapgoUpdater, first as Context?, second as String?)
            }
        }
    }
}
