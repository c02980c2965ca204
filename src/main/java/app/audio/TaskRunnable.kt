/*
 * Dispatches one of many small jobs, chosen by kind, onto whatever thread runs it, casting target
 * to the type that kind expects. Most kinds delegate a single call, while a few hold real work:
 * kind 2 is a blocking capture loop that feeds converters and reports levels, kind 4 is a playback
 * loop that writes PCM in steps and watches for stalls, and kind 15 builds emoji font metadata.
 * Both audio loops share state with other threads only under the target's lock and stop by
 * checking an atomic flag, and their cleanup always runs in finally blocks.
 */
package app.audio

import android.app.Activity
import android.hardware.camera2.CameraDevice
import android.media.AudioTrack
import android.os.SystemClock
import android.os.Trace
import android.view.View
import androidx.lifecycle.X_2
import app.audio2.AudioCapture
import app.audio2.AudioPlaybackSession
import app.audio2.CaptureRunnable
import app.audio2.DeferredAudioAction
import app.audio2.MobileAudioSession
import app.audio2.PcmChunkSink
import app.audio2.ReadyGate
import A5.E5_2
import A5.N0_2
import A5.a8_2
import A5.w0_2
import com.appsflyer.AFLogger
import com.velnenor.ai.MobileAudioPlugin
import java.util.concurrent.CompletableFuture
import kotlin.math.abs

class TaskRunnable(val kind: Int, val target: Any) : Runnable {

    /**
     * Writes PCM to the track in steps of at most 8192 elements every 10 ms until the track is
     * closed, completes, stalls or fails. Every RuntimeException, including the two thrown here,
     * ends the track as failed, and the track is always released under its lock.
     */
    private fun runPlaybackLoop() {
        val track = target as AudioPlaybackSession
        var lastAdvanceMs = SystemClock.elapsedRealtime()
        var routeEpoch = track.routeChangeCount
        var lastProgressMs = 0L
        var maxPositionSeconds = 0.0
        try {
            while (!track.closed.get()) {
                // true: sleep and go on, false: stop, null: go on at once
                val step: Boolean? = synchronized(track.lock) {
                    // While paused, the loop waits up to 100 ms on the lock and resets the stall
                    // timer, so time spent paused never counts as a stall.
                    if (track.paused) {
                        (track.lock as java.lang.Object).wait(100L)
                        lastAdvanceMs = SystemClock.elapsedRealtime()
                        return@synchronized null
                    }
                    if (track.closed.get()) return@synchronized false
                    val epoch = track.routeChangeCount
                    // After a route change the reported position may start over, so both the stall
                    // timer and the highest seen position are reset.
                    if (routeEpoch != epoch) {
                        lastAdvanceMs = SystemClock.elapsedRealtime()
                        routeEpoch = epoch
                        maxPositionSeconds = 0.0
                    }
                    val offset = track.bufferedFrames
                    val pcm = track.config.pcm
                    // The write is non-blocking, so it may take fewer elements than offered;
                    // bufferedFrames advances only by what was taken.
                    if (offset < pcm.size) {
                        val written = track.audioTrack.write(
                            pcm,
                            offset,
                            minOf(8192, pcm.size - offset),
                            AudioTrack.WRITE_NON_BLOCKING,
                        )
                        if (written < 0) throw IllegalStateException("native_audio_playback_failed")
                        track.bufferedFrames += written
                    }
                    val now = SystemClock.elapsedRealtime()
                    val pos = track.positionSeconds()
                    if (pos > maxPositionSeconds) {
                        lastAdvanceMs = now
                        maxPositionSeconds = pos
                    }
                    val config = track.config
                    // Completion needs both every element handed to the track and the position
                    // reaching the full duration, so audio still queued in the track is not cut
                    // off.
                    if (track.bufferedFrames == config.pcm.size && pos >= config.durationSeconds()) {
                        track.finish("completed", null)
                        return@synchronized false
                    }
                    // If the position has not advanced for more than 8000 ms, playback is treated
                    // as stalled.
                    if (now - lastAdvanceMs > 8000L) {
                        throw IllegalStateException("native_audio_playback_stalled")
                    }
                    // Because || binds looser than &&, the first pass always emits a state event,
                    // and later ones do so only when events are reported, the app is in the
                    // foreground and the interval has passed.
                    if (lastProgressMs == 0L || track.reportEvents && track.foreground && now - lastProgressMs >= track.progressIntervalMs) {
                        track.emitState("playing", null)
                        lastProgressMs = now
                    }
                    true
                }
                if (step == null) continue
                if (!step) break
                Thread.sleep(10L)
            }
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (e: RuntimeException) {
            track.finish("failed", "native_audio_playback_failed")
        } finally {
            synchronized(track.lock) { track.audioTrack.release() }
        }
    }

    /**
     * Returns early when loader.h is null. Otherwise it fetches font info, which must report
     * status 0, and builds a typeface and a buffer, both of which are required. The resulting
     * metadata, or any Throwable, goes to loader.h under loader.d, and loader.b() runs on both
     * paths.
     */
    private fun loadEmojiFont() {
        val loader = target as d2.p_2
        synchronized(loader.d) {
            if (loader.h == null) return
        }
        try {
            val fontInfo = loader.c()
            val status = fontInfo.e
            if (status == 2) {
                synchronized(loader.d) {}
            }
            if (status != 0) {
                throw RuntimeException("fetchFonts result is not OK. ($status)")
            }
            val metadata: R2.n_2
            // Each trace section is ended in a finally block, so the sections stay balanced on
            // this thread even when building the typeface or metadata throws.
            try {
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                val context = loader.a
                val fonts = arrayOf(fontInfo)
                Trace.beginSection(w0_2.d("TypefaceCompat.createFromFontInfo"))
                val typeface = try {
                    F1.f_2.a.b(context, fonts, 0)
                } finally {
                    Trace.endSection()
                }
                val buffer = N0_2.e(loader.a, fontInfo.a)
                if (buffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                Trace.beginSection("EmojiCompat.MetadataRepo.create")
                metadata = try {
                    R2.n_2(typeface, a8_2.a(buffer))
                } finally {
                    Trace.endSection()
                }
            } finally {
                Trace.endSection()
            }
            synchronized(loader.d) {
                loader.h?.b(metadata)
            }
            loader.b()
        } catch (e: Throwable) {
            synchronized(loader.d) {
                loader.h?.a(e)
            }
            loader.b()
        }
    }

    override fun run() {
        when (kind) {
            0 -> MobileAudioPlugin.runQueued(target as MobileAudioPlugin)

            1 -> {
                val gate = target as ReadyGate
                // The callback fires only when the gate is open and both sides are ready, and
                // fired is set only after the callback returns.
                if (!gate.closed && gate.firstReady && gate.secondReady) {
                    gate.callback.accept(true)
                    gate.fired = true
                }
            }

            2 -> {
                val capture = target as AudioCapture
                // The capture thread's priority is raised to -16, above the default.
                android.os.Process.setThreadPriority(-16)
                val samples = ShortArray(1024)
                var stage = "read"
                try {
                    while (capture.running.get()) {
                        stage = "read"
                        // Mode 0 is AudioRecord's blocking read, so the loop waits for up to 1024
                        // samples and rechecks running afterwards, because a stop may happen while
                        // the read is blocked.
                        val read = capture.recorder.read(samples, 0, 1024, 0)
                        capture.lastReadCount = read
                        if (!capture.running.get()) return
                        if (read <= 0) {
                            throw IllegalStateException("native_audio_capture_failed")
                        }
                        capture.readCount += 1L
                        // Running is checked again under the lock, so no chunk reaches the
                        // converters after another thread has stopped the capture.
                        synchronized(capture.lock) {
                            if (!capture.running.get()) return
                            stage = "convert"
                            capture.streamConverter?.process(samples, read, PcmChunkSink(capture, 1))
                            val cloneConverter = capture.cloneConverter
                            if (cloneConverter != null && !capture.cloneStopped) {
                                val device = capture.currentInputDevice()
                                val boundId = capture.cloneDeviceId
                                // The first input device seen binds the clone; if a later read
                                // finds a different device or none, the clone recording stops.
                                if (device != null && (boundId == null || boundId == device.id)) {
                                    capture.cloneDeviceId = device.id
                                    cloneConverter.process(samples, read, PcmChunkSink(capture, 0))
                                    val now = SystemClock.elapsedRealtime()
                                    // Level events are sent at most once per 100 ms. Duration is
                                    // samples / 48000.0, so 96000 samples give 2.0 s, and level is
                                    // peak / 32768 × 100, so a peak of 16384 gives 50.0.
                                    if (capture.reportLevels && now - capture.lastLevelMs >= 100L) {
                                        capture.lastLevelMs = now
                                        val listener = capture.listener
                                        val event = com.getcapacitor.JSObject()
                                        event.put("cloneId", capture.cloneId)
                                        event.put("state", "recording")
                                        event.put("durationSeconds", capture.cloneSamples.size() / 48000.0)
                                        var peak = 0
                                        for (i in 0 until read) {
                                            peak = maxOf(peak, abs(samples[i].toInt()))
                                        }
                                        event.put("level", peak / 32768.0 * 100.0)
                                        (listener.owner as MobileAudioSession).emitEvent("clone", event)
                                    }
                                } else {
                                    // Input device changed or vanished
                                    capture.stopRecording()
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // The stage records whether the failure came from reading or converting,
                    // unless the message marks a bridge overrun.
                    capture.failureStage = if ("native_audio_bridge_overrun" == e.message) "bridge_overrun" else stage
                    // getAndSet(false) lets only the thread that flips running report the failure,
                    // which it posts to the main handler.
                    if (capture.running.getAndSet(false)) {
                        capture.stopRecording()
                        val listener = capture.listener
                        (listener.owner as MobileAudioSession).mainHandler.post(CaptureRunnable(listener, capture, 1))
                    }
                } finally {
                    // This runs on every exit, including the early returns when running was
                    // cleared, so the listener always learns the capture stopped.
                    capture.listener.onCaptureStopped(capture)
                }
            }

            3 -> {
                @Suppress("UNCHECKED_CAST")
                (target as CompletableFuture<Any?>).complete(null)
            }

            4 -> runPlaybackLoop()

            5 -> (target as DeferredAudioAction).perform()

            6 -> {
                val view = target as a1.s_2
                view.e1 = false
                val event = view.Y0!!
                // The stored event must be a hover exit, whose masked action is 10, before it is
                // passed to C.
                if (event.actionMasked != 10) {
                    throw IllegalStateException("The ACTION_HOVER_EXIT event was not cleared.")
                }
                view.C(event)
            }

            7 -> (target as Function0<*>).invoke()

            8 -> {
                val delegate = target as a1.D_2
                Trace.beginSection("measureAndLayout")
                try {
                    // Measure and layout run before the semantics check, each inside its own trace
                    // section, and H is cleared only after both have returned.
                    delegate.d.q(true)
                } finally {
                    Trace.endSection()
                }
                Trace.beginSection("checkForSemanticsChanges")
                try {
                    delegate.j()
                } finally {
                    Trace.endSection()
                }
                delegate.H = false
            }

            9 -> (target as a2.c_2).g().a(
                R1.b_2(
                    "Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context.",
                    4
                )
            )

            10 -> {
                val reason = target as a4.n_2
                // The job is skipped when x4.a_2.b returns true for the class, and any Throwable
                // goes to x4.a_2.a instead of propagating. Kinds 16 and 20 follow the same
                // pattern.
                if (!x4.a_2.b(a4.h::class.java)) {
                    try {
                        a4.h.d(reason)
                    } catch (e: Throwable) {
                        x4.a_2.a(e, a4.h::class.java)
                    }
                }
            }

            11 -> {
                val owner = target as androidx.lifecycle.K_2
                val registry = owner.f
                // ON_PAUSE is sent when b is 0. ON_STOP is then sent only when a is 0 and c is
                // set, so a stop never comes without a pause.
                if (owner.b == 0) {
                    owner.c = true
                    registry.d(androidx.lifecycle.n_2.ON_PAUSE)
                }
                if (owner.a == 0 && owner.c) {
                    registry.d(androidx.lifecycle.n_2.ON_STOP)
                    owner.d = true
                }
            }

            12 -> AFLogger.a(target as Function1<*, *>)

            13 -> {
                val dispatcher = target as d.j_2
                val pending = dispatcher.b
                // The pending runnable runs once and is then cleared, so a later run finds null
                // and does nothing.
                if (pending != null) {
                    pending.run()
                    dispatcher.b = null
                }
            }

            14 -> d.o_2.b(target as d.o_2)

            15 -> loadEmojiFont()

            16 -> {
                val logger = target as d4.g_2
                if (!x4.a_2.b(d4.g_2::class.java)) {
                    try {
                        logger.b()
                    } catch (e: Throwable) {
                        x4.a_2.a(e, d4.g_2::class.java)
                    }
                }
            }

            17 -> {
                val fragment = target as h2.x_2
                val state = fragment.d
                // The saved state is handed on once and then cleared.
                fragment.C0.e.j(state)
                fragment.d = null
            }

            18 -> {
                val iterator = (target as h2.N_2).n.iterator()
                if (iterator.hasNext()) {
                    iterator.next()
                    throw ClassCastException()
                }
            }

            19 -> j0.t_2.a(target as j0.t_2)

            20 -> {
                val indexer = target as q4.e_2
                if (!x4.a_2.b(q4.e_2::class.java)) {
                    try {
                        try {
                            // Views are scanned only while the referenced activity still exists;
                            // views that e4.f_2.b rejects are skipped, and only text from 1 to 300
                            // characters long is passed on.
                            val rootView = m4.d_2.a(indexer.a.get() as Activity?)
                            val activity = indexer.a.get() as Activity?
                            if (rootView != null && activity != null) {
                                @Suppress("UNCHECKED_CAST")
                                for (child in q4.c_2.a(rootView) as ArrayList<View>) {
                                    if (e4.f_2.b(child)) {
                                        continue
                                    }
                                    val text = q4.c_2.d(child)
                                    if (text.length > 0 && text.length <= 300) {
                                        val localClassName = activity.localClassName
                                        q4.a_2.b(child, rootView, localClassName)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                        }
                    } catch (e: Throwable) {
                        x4.a_2.a(e, q4.e_2::class.java)
                    }
                }
            }

            21 -> s4.o_2.g(target as s4.o_2)

            22 -> {
                val check = target as s4.r_2
                val enabled = s4.s_2.b(check.b)
                check.a.d(enabled)
            }

            23 -> {
                val camera = target as u.t_2
                // Both flags are cleared first. States 1 and 4 lead to camera.u() after asserting
                // that m is empty. State 6 with an error code triggers h_2.b(), and without one
                // J(false). Any other state is only logged.
                camera.Y = false
                camera.X = false
                camera.t("OpenCameraConfigAndClose is done, state: " + u.q_2.k(camera.t0), null)
                val state = u.q_2.j(camera.t0)
                if (state != 1 && state != 4) {
                    if (state != 6) {
                        camera.t("OpenCameraConfigAndClose finished while in state: " + u.q_2.k(camera.t0), null)
                    } else {
                        val error = camera.k
                        if (error != 0) {
                            camera.t("OpenCameraConfigAndClose in error: " + u.t_2.v(error), null)
                            camera.h_2.b()
                        } else {
                            camera.J(false)
                        }
                    }
                } else {
                    E5_2.e(null, camera.m.isEmpty())
                    camera.u()
                }
            }

            24 -> (target as CameraDevice).close()

            25 -> {
                val state = target as X_2
                // Nothing happens once b is set; otherwise the camera state must be 7 or 6, and
                // c() decides between I(true) and J(true).
                if (!state.b) {
                    val callback = state.d as u.s_2
                    E5_2.e(null, callback.f.t0 == 7 || callback.f.t0 == 6)
                    if (callback.c()) {
                        callback.f.I(true)
                    } else {
                        callback.f.J(true)
                    }
                }
            }

            26 -> {
                val executor = target as u.I_2
                // The pending list is passed to g and then cleared under the same lock, even if g
                // throws, so no entry is handled twice.
                synchronized(executor.a) {
                    if (!executor.b.isEmpty()) {
                        try {
                            executor.g(executor.b)
                        } finally {
                            executor.b.clear()
                        }
                    }
                }
            }

            27 -> {
                @Suppress("UNCHECKED_CAST")
                for (state in target as LinkedHashSet<u.W_2>) {
                    // Each state is passed to its own c method.
                    state.c(state)
                }
            }

            28 -> (target as v.n_2).b.onCameraAccessPrioritiesChanged()

            else -> (target as v1.i_2).invoke()
        }
    }
}
