/*
 * Runs one deferred action picked by an integer kind, casting the untyped target and payload to
 * the types that kind needs. The kinds cover login heartbeat logging, camera event posting,
 * surface requests and teardown, GL texture setup for single and dual frame processors, work and
 * job completion, JavaScript evaluation, credential callbacks and a storage plugin call. No state
 * is kept between runs: each instance carries its own target, kind and payload. Kinds that need
 * the GL thread check for it and fail if run elsewhere.
 */
package app.activityresult

import app.media.WorkInfoUpdater
import app.media.Logger
import app.work.dispatch.WorkDispatcher
import app.work.dispatch.WorkCompletionListener
import app.work.dispatch.WorkController
import app.work.dispatch.WorkIdHolder
import app.scheduling.TokenRunnableScheduler
import app.dispatch.MultiTaskAdapter
import app.bridge.JsMessage

import capture.CameraEvent
import capture.CameraStateEvent
import capture.OutputEvent
import capture.Releasable
import capture.SurfaceListener
import capture.SurfaceRequestHandler

import camera.ActiveObserver
import camera.EventSink
import camera.ManagedSurface
import camera.ValueHolder

import consumers.EventConsumer
import credentials.CredentialCallback
import credentials.CredentialResult
import dualrender.DualFrameProcessor
import dualrender.DualTextureReleaser
import errors.CredentialError
import errors.ErrorResult
import events.ResultEvent
import failure.Failure
import frames.FrameMetadata
import frames.FrameSource
import gl.GlChecks
import handlers.OutputCallback
import holders.TargetHolder
import listeners.ResultListener
import preview.PreviewController
import preview.TextureViewHolder
import render.FrameProcessor
import render.OutputTarget
import render.TextureReleaser
import requests.CredentialRequestHandler
import safeguard.SafeGuard
import workspec.WorkSpecId
import workspec.WorkStateSource
import workspec.WorkStopper

import android.app.job.JobParameters
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.os.Bundle
import android.util.LongSparseArray
import android.view.Surface

import com.getcapacitor.cordova.MockCordovaWebViewImpl
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.internal.play_billing.x0_2
import com.velnenor.ai.RecordingStoragePlugin

import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/** Deferred action; [kind] selects what [run] does with [target] and [payload]. */
class ResultDispatchTask(
    val target: Any?,
    val kind: Int,
    val payload: Any?
) : Runnable {
    /**
     * A target or payload whose type does not match its kind throws ClassCastException when run.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val logger = target as LoginEventLogger
                val bundle = payload as Bundle
                // The heartbeat is skipped while SafeGuard reports the logger class as crashing,
                // and any throwable from logging goes to SafeGuard.handle instead of escaping.
                if (!SafeGuard.isCrashing(LoginEventLogger::class.java)) {
                    try {
                        logger.eventLogger.logEvent(bundle, "fb_mobile_login_heartbeat")
                    } catch (e: Throwable) {
                        SafeGuard.handle(e, LoginEventLogger::class.java)
                    }
                }
            }
            1 -> { val event = target as CameraEvent; (payload as EventSink).post(event) }
            // Kind 19 unwraps the holder's target as a PreviewController and passes the surface
            // request to its surface handler.
            19 -> ((target as TargetHolder).target as PreviewController).surfaceHandler.onSurfaceRequested(payload as SurfaceListener)
            // The target is always released first; a null payload is allowed and skipped.
            2 -> { (target as Releasable).release(); (payload as Releasable?)?.release() }
            3 -> { val event = target as CameraStateEvent; (payload as EventSink).post(event) }
            4 -> (target as SurfaceRequestHandler).onSurfaceRequested(payload as SurfaceListener)
            5 -> FrameMetadata.apply(target as FrameSource, payload as LongSparseArray<*>)
            // Kind 6 blocks on the termination future, so the running thread waits until the
            // surface ends.
            6 -> {
                val surface = target as ManagedSurface
                val stackTrace = payload as String
                try {
                    surface.terminationFuture.get()
                    // On normal termination the shared used count is decremented before logging,
                    // and the total count is only read.
                    surface.log("Surface terminated", ManagedSurface.usedCount.decrementAndGet(), ManagedSurface.totalCount.get())
                } catch (e: Exception) {
                    // The payload is a stack trace captured when this task was made, so the log
                    // shows where it came from.
                    Logger.error("DeferrableSurface", "Unexpected surface termination for $surface\nStack Trace:\n$stackTrace")
                    // Closed state and use count are read under the surface lock so both come from
                    // the same moment; the exception then leaves the block and releases the lock.
                    synchronized(surface.lock) {
                        val closed = surface.closed
                        val useCount = surface.useCount
                        val message = String.format(
                            "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                            surface, closed, useCount
                        )
                        throw IllegalArgumentException(message, e)
                    }
                }
            }
            7 -> ((target as WorkStateSource).liveData as androidx.lifecycle.E_2<*>).j(payload as ActiveObserver)
            8 -> {
                val observer = target as ActiveObserver
                // The value is read from the holder when the task runs, and is dropped if the
                // observer's active flag has been cleared since it was queued.
                if (observer.active.get()) {
                    val holder = payload as ValueHolder
                    val value = holder.value
                    observer.observer.onNewValue(value)
                }
            }
            9 -> (target as x0_2).b(payload as Typeface?)
            10 -> {
                val bridgeMode = target as MockCordovaWebViewImpl.CapacitorEvalBridgeMode
                val script = (payload as JsMessage).toJavascript()
                // A message that yields no script does nothing; the null callback means the
                // evaluation result is ignored.
                if (script != null) {
                    bridgeMode.a.evaluateJavascript(script, null)
                }
            }
            11 -> {
                val work = target as WorkDispatcher
                val workSpecId = payload as WorkSpecId
                // Every listener is told false for this work spec id while work.lock is held.
                synchronized(work.lock) {
                    for (listener in work.listeners as ArrayList<WorkCompletionListener>) { listener.onWorkDone(workSpecId, false) }
                }
            }
            // The holder and the constant 3 are passed to the launcher's stop method unchanged.
            12 -> ((target as TokenRunnableScheduler).launcher as WorkStopper).stop(payload as WorkIdHolder, 3)
            13 -> {
                val processor = target as FrameProcessor
                val executor = processor.executor
                val output = payload as OutputTarget
                // The output surface is requested on the processor's executor with an
                // OutputCallback tagged 1, then registered with the renderer and kept in
                // outputSurfaces under its output so it can be looked up later.
                val surface = output.getSurface(executor, OutputCallback(processor, 1, output))
                processor.renderer.registerOutput(surface)
                processor.outputSurfaces.put(output, surface)
            }
            14 -> {
                val processor = target as FrameProcessor
                // The input count goes up before the initialization and GL thread checks run.
                processor.inputCount++
                val renderer = processor.renderer
                GlChecks.checkState(renderer.initialized, true)
                GlChecks.checkThread(renderer.glThread)
                val textureId = renderer.textureId
                val texture = SurfaceTexture(textureId)
                val request = payload as SurfaceListener
                val resolution = request.resolution
                // The texture buffer is sized to the requested resolution, for example 1920 by
                // 1080, before the surface wraps it.
                texture.setDefaultBufferSize(resolution.width, resolution.height)
                val surface = Surface(texture)
                val cancelTask = MultiTaskAdapter(processor, 10, request)
                val executor = processor.executor
                // The MultiTaskAdapter listener is added before the surface is provided, and the
                // TextureReleaser holds the texture and surface for release.
                request.addListener(executor, cancelTask)
                request.provideSurface(surface, executor, TextureReleaser(processor, request, texture, surface))
                // Frame-available callbacks go to the processor on its own handler.
                texture.setOnFrameAvailableListener(processor, processor.handler)
            }
            15 -> {
                val output = target as OutputTarget
                ((payload as AtomicReference<*>).get() as EventConsumer).accept(OutputEvent(output))
            }
            16 -> {
                val processor = target as DualFrameProcessor
                processor.inputCount++
                val request = payload as SurfaceListener
                val renderer = processor.renderer
                GlChecks.checkState(renderer.initialized, true)
                GlChecks.checkThread(renderer.glThread)
                val auxiliary = request.isAuxiliary
                // Auxiliary requests use the first texture id and all others use the second.
                val textureId = if (auxiliary) renderer.firstTextureId else renderer.secondTextureId
                val texture = SurfaceTexture(textureId)
                val resolution = request.resolution
                texture.setDefaultBufferSize(resolution.width, resolution.height)
                val surface = Surface(texture)
                val releaser = DualTextureReleaser(processor, texture, surface)
                request.provideSurface(surface, processor.executor, releaser)
                // Only the non-auxiliary texture gets the frame-available listener, so frames on
                // the auxiliary texture do not call the processor directly.
                if (auxiliary) {
                    processor.firstTexture = texture
                } else {
                    processor.secondTexture = texture
                    texture.setOnFrameAvailableListener(processor, processor.handler)
                }
            }
            17 -> {
                val processor = target as DualFrameProcessor
                val executor = processor.executor
                val output = payload as OutputTarget
                // Same as kind 13 for the dual processor, but with an OutputCallback tagged 2.
                val surface = output.getSurface(executor, OutputCallback(processor, 2, output))
                processor.renderer.registerOutput(surface)
                processor.outputSurfaces.put(output, surface)
            }
            // Each listener in the list gets the same event value, in list order.
            18 -> for (i in target as List<*>) { (i as ResultListener).onResult((payload as ResultEvent).value) }
            20 -> {
                val holder = target as TextureViewHolder
                val request = holder.surfaceRequest
                // The request fields are cleared only when the payload is the same instance as the
                // current request; a different or null payload leaves them set.
                if (request != null && request === payload as SurfaceListener?) {
                    holder.surfaceRequest = null
                    holder.previewSurface = null
                }
                // The surface handle is released and cleared whether or not the request matched.
                val handle = holder.surfaceHandle
                if (handle != null) {
                    handle.release()
                    holder.surfaceHandle = null
                }
            }
            // The work controller is updated with the UUID in its string form.
            21 -> { val id = (payload as UUID).toString(); WorkInfoUpdater.update(target as WorkController, id) }
            22 -> {
                val jobInfoId = JobInfoSchedulerService.a
                (target as JobInfoSchedulerService).jobFinished(payload as JobParameters, false)
            }
            23 -> (target as CredentialCallback).accept((payload as Failure).exception)
            // The exception message is wrapped in an ErrorResult and may be null.
            24 -> { (target as CredentialCallback).accept(ErrorResult((payload as Exception).message)) }
            // Kind 25 passes the payload to the callback as it is, with no cast.
            25 -> (target as CredentialCallback).accept(payload)
            26 -> (target as CredentialRequestHandler).callback().onResult(payload as CredentialResult)
            27 -> (target as CredentialRequestHandler).callback().onError((payload as Failure).exception)
            // Kinds 26 to 28 reach the handler's callback, sending a success result or an error.
            28 -> (target as CredentialRequestHandler).callback().onError(payload as CredentialError)
            else -> RecordingStoragePlugin.processCall(target as RecordingStoragePlugin, payload as com.getcapacitor.PluginCall)
        }
    }
}
