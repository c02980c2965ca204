/*
 * Runs one of many small deferred actions on a single target object, chosen by an integer kind, so
 * that one Runnable type can be posted for all of them. run() switches on kind, casts target to
 * the type that branch expects and calls into it. The branches complete or cancel callbacks and
 * futures, release or stop resources, notify listeners, show the soft keyboard, recreate an
 * activity, or compare semantics node text with stored snapshots. Any state is held by the
 * targets; only the audio session branch takes a lock.
 */
package app.dispatch

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Handler
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.J_2
import app.activityresult.ActivityResultHost
import app.activityresult.DelayedAction
import app.activityresult.ListenerHolder
import app.audio.AudioRouteReceiver
import app.callbacks.PostedCallback
import app.capture.AudioSession
import app.capture.Handle
import app.capture.Releasable
import app.capture.Stoppable
import app.credentials.CredentialCallback
import app.dispatcher.CallbackDispatcher
import app.errors.LaunchFailure
import app.futures.ResultCallback
import app.futures.SurfaceRequestHandle
import app.holder.SessionHolder
import app.jobs.SessionRequest
import app.listeners.CloseableTarget
import app.listeners.ListenerEntry
import app.listeners.ListenerMap
import app.listeners.ResultChannel
import app.media.ErrorReporter
import app.media.ProductSession
import app.playback.MediaPlayerEngine
import app.playback.PlaybackHolder
import app.player.AudioPlayerHolder
import app.progress.ProgressTracker
import app.properties.ActivityResultHandler
import app.recreate.ActivityLifecycleHook
import app.recreate.ReflectionCache
import app.render.Renderable
import app.selector.SelectorLauncher
import app.semantics.SemanticsChangeTracker
import app.surface.DeferrableSurface
import app.surface.ResourceHandle
import app.ui.SemanticsEntry
import app.ui.SemanticsSnapshot
import com.google.android.gms.internal.play_billing.V_2
import com.google.android.gms.internal.play_billing.x0_2
import com.velnenor.ai.AudioDevicePlugin
import java.lang.reflect.Method
import java.util.concurrent.ScheduledFuture

/**
 * kind selects the branch in run() and target must be of the type that branch casts to, otherwise
 * run() throws ClassCastException; every kind from 0 to 27 has its own branch and any other value
 * goes to the else branch.
 */
class DispatchTask(val kind: Int, val target: Any?) : Runnable {

    /**
     * Builds a kind-11 task holding the session, whose branch only casts the target.
     */
    constructor(session: x0_2, flag: Int) : this(11, session)

    override fun run() {
        when (kind) {
            0 -> {
                val host = target as WebViewHost
                // The callback is completed with null before the field is cleared, so a second run
                // of this task finds null and does nothing.
                val callback = host.pendingCallback as ResultCallback?
                if (callback != null) {
                    callback.complete(null)
                    host.pendingCallback = null
                }
            }
            1 -> { val host = target as ActivityResultHost; host.runPending() }
            2 -> {
                val session = target as AudioSession
                // Both the scheduled-task field and the pending request are changed under the
                // session lock, and process() also runs while the lock is held.
                synchronized(session.lock) {
                    session.scheduledTask = null
                    val request = session.pendingRequest
                    if (request != null) {
                        // The request is taken out of the session before processing, so each
                        // pending request is handed to process() by at most one run.
                        session.pendingRequest = null
                        session.process(request)
                    }
                }
            }
            3 -> (target as Releasable).release()
            4 -> {
                val activity = target as Activity
                // A finishing activity is left alone; recreation is attempted only while it is
                // still live.
                if (!activity.isFinishing) {
                    val sdk = Build.VERSION.SDK_INT
                    // From API 28 the plain recreate() is used; older levels try the reflective
                    // path below first.
                    if (sdk >= 28) {
                        // Reading a field makes sure ReflectionCache is loaded.
                        ReflectionCache.activityThreadClass
                        activity.recreate()
                    } else {
                        ReflectionCache.activityThreadClass
                        val isApi26Or27 = sdk == 26 || sdk == 27
                        val relaunchMethod: Method? = ReflectionCache.relaunchMethod
                        // On API 26 and 27 a relaunch method must exist, and on every level below
                        // 28 at least one stop method must exist. For example, API 24 with only
                        // stopMethod present passes here and later takes the recreate() path.
                        if ((!isApi26Or27 || relaunchMethod != null) && (ReflectionCache.stopMethod != null || ReflectionCache.legacyStopMethod != null)) {
                            try {
                                // Without the activity's token or main-thread object the
                                // reflective path is skipped and the plain recreate() at the end
                                // runs.
                                val token = ReflectionCache.tokenField.get(activity)
                                if (token != null) {
                                    val mainThread = ReflectionCache.mainThreadField.get(activity)
                                    if (mainThread != null) {
                                        val application: Application = activity.application
                                        val hook = ActivityLifecycleHook(activity) // This is a custom class to handle the lifecycle callbacks.
                                        // The hook is registered before anything is posted or
                                        // recreated, so it can see the lifecycle callbacks that
                                        // recreation triggers.
                                        application.registerActivityLifecycleCallbacks(hook)
                                        val handler: Handler = ReflectionCache.mainHandler
                                        try {
                                            // This callback is posted to the main handler before
                                            // the relaunch or recreate call is made.
                                            handler.post(PostedCallback(hook, 2, token))
                                            val relaunchDirectly = sdk == 26 || sdk == 27
                                            try {
                                                if (relaunchDirectly) {
                                                    // On API 26 and 27 the relaunch method is invoked on
                                                    // the main-thread object with the token; other
                                                    // levels below 28 call recreate() here.
                                                    relaunchMethod!!.invoke(mainThread, token, null, null, 0, false, null, null, false, false)
                                                } else {
                                                    activity.recreate()
                                                }
                                            } finally {
                                                // Posted in finally, so this second task built from
                                                // the application and hook is queued even when the
                                                // relaunch or recreate call throws.
                                                handler.post(V_2(application, 2, hook))
                                            }
                                            // A successful pass returns here and skips the plain
                                            // recreate() below.
                                            return
                                        } catch (ignored: Throwable) { /* Fall through to the last resort */ }
                                    }
                                }
                            } catch (ignored: Throwable) { /* Fall through to the last resort */ }
                        }
                        // If anything above fails, we just call the basic recreate method.
                        activity.recreate()
                    }
                }
            }
            5 -> {
                val handle = target as Handle
                val player = handle.player as AudioPlayerHolder
                // Only the casts run here; they throw ClassCastException if the handle or its
                // player has another type.
                player.javaClass
            }
            6 -> (target as Renderable).render()

            19 -> {
                val listeners = (target as ListenerHolder).listeners as ListenerMap?
                if (listeners != null) {
                    // Every entry in the listener map is told of the change; a null map means
                    // nothing is notified.
                    for (entry in listeners.values) (entry as ListenerEntry).notifyChanged()
                }
            }
            22 -> {
                val view = target as View
                // "input_method" is the system service name for the input method manager.
                val inputMethodManager = view.context.getSystemService("input_method") as InputMethodManager
                // Flags 0 asks for the keyboard with no extra show options.
                inputMethodManager.showSoftInput(view, 0)
            }

            17 -> (target as Stoppable).stop()
            18 -> (target as DeferrableSurface).release()
            // Passing true lets the future interrupt its task if it is already running.
            13 -> (target as ScheduledFuture<*>).cancel(true)
            10 -> (target as SurfaceRequestHandle).cancel(true)
            11 -> (target as x0_2).javaClass
            24 -> {
                val holder = target as SessionHolder
                (holder.dispatcher as CallbackDispatcher).post(DelayedAction(17, holder))
            }
            // The failure is reported to the selector's result callback with code 4.
            26 -> (target as SelectorLauncher).resultCallback().onError(LaunchFailure("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context.", 4))
            23 -> (target as ResourceHandle).release()
            12 -> (target as ResultCallback).complete(null)
            25 -> (target as CredentialCallback).onResult(null)
            // A null target is allowed here and nothing is cancelled.
            14 -> (target as SessionRequest?)?.cancel(null)
            15 -> (target as CloseableTarget).close()
            27 -> AudioDevicePlugin.triggerDeviceChange((target as AudioRouteReceiver).plugin)
            16 -> {
                val channel = target as ResultChannel
                // finished is set before dispatch() so that the dispatch sees the channel as
                // finished.
                channel.finished = true
                channel.dispatch()
            }
            21 -> {
                val listeners = (target as ProductSession).listeners as ListenerMap?
                if (listeners != null) for (entry in listeners.values) (entry as ListenerEntry).notifyChanged()
            }
            8 -> {
                val holder = target as PlaybackHolder
                // The engine is finished only when its state is 4; in every other state nothing
                // happens.
                if (holder.engine.state == 4) holder.engine.finish(false)
            }
            20 -> {
                val tracker = target as ProgressTracker
                // As with the result channel, the finished flag must be set before dispatch()
                // reads it.
                tracker.finished = true
                tracker.dispatch()
            }
            9 -> {
                val owner = target as J_2
                // restart() is called only when the engine's state is 9.
                if ((owner.b as MediaPlayerEngine).state == 9)
                    (owner.b as MediaPlayerEngine).restart()
            }
            7 -> {
                val tracker = target as SemanticsChangeTracker
                // An inactive tracker does no work and leaves its pending flag and snapshots
                // unchanged.
                if (tracker.isActive()) {
                    val view = tracker.view
                    view.forceUpdate(true)

                    // Both updates compare the root against the previous snapshot and run before
                    // the node table is read below.
                    tracker.updateNodes(view.semanticsOwner.root(), tracker.previousSnapshot)
                    tracker.updateSubtree(view.semanticsOwner.root(), tracker.previousSnapshot)

                    // Walk the filled slots of the current node table: each metadata word holds
                    // eight control bytes, and a byte below 0x80 marks a filled slot.
                    val current = tracker.currentNodes()
                    val keys = current.keys
                    val metadata = current.metadata
                    // The last metadata word is never scanned; a size of 3 gives lastGroup 1, so
                    // words 0 and 1 are walked.
                    val lastGroup = metadata.size - 2
                    val snapshots = tracker.snapshots
                    if (lastGroup >= 0) {
                        var group = 0
                        while (true) {
                            var word = metadata[group]
                            // -0x7f7f7f7f7f7f7f80L is 0x8080808080808080: the group has no filled slot.
                            if (((word.inv() shl 7) and word and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                                // For each group before the last this gives 8 slots; for the last
                                // group (group - lastGroup).inv() is -1, and -1 ushr 31 is 1, so
                                // only 7 slots are read. With lastGroup 1 that makes 15 slots in
                                // all.
                                val slotCount = 8 - ((group - lastGroup).inv() ushr 31)
                                for (slot in 0 until slotCount) {
                                    // The low byte of word is the control byte of the current
                                    // slot; the shift at the end of the loop moves the next slot's
                                    // byte into place.
                                    if ((word and 0xffL) < 128L) {
                                        // Slot index is group times 8 plus slot, for example group
                                        // 2 slot 5 is index 21.
                                        val id = keys[(group shl 3) + slot]
                                        val oldSnapshot = snapshots.get(id) as SemanticsSnapshot?
                                        val entry = current.get(id) as SemanticsEntry?
                                        val node = entry?.node
                                        // A filled key with no entry or no node is reported and
                                        // then ends the pass with NullPointerException.
                                        if (node == null) {
                                            ErrorReporter.fail("no value for specified key")
                                            throw NullPointerException()
                                        }
                                        val config = node.config
                                        val nodeId = node.id
                                        val properties = config.props
                                        // A node with no stored snapshot reports its text
                                        // unconditionally; with a null or empty text list the
                                        // reported string is "null".
                                        if (oldSnapshot == null) {
                                            for (property in config) {
                                                if (property.key == ActivityResultHandler.text) {
                                                    val values = properties[ActivityResultHandler.text] as List<*>?
                                                    tracker.notifyTextChanged(nodeId, (values?.firstOrNull()).toString())
                                                }
                                            }
                                        } else {
                                            for (property in config) {
                                                if (property.key == ActivityResultHandler.text) {
                                                    val oldValues = oldSnapshot.config.props[ActivityResultHandler.text] as List<*>?
                                                    val oldValue = oldValues?.firstOrNull()
                                                    val newValues = properties[ActivityResultHandler.text] as List<*>?
                                                    val newValue = newValues?.firstOrNull()
                                                    // Only the first element of each text list is
                                                    // compared, with equals, so a change beyond it is
                                                    // not reported.
                                                    if (oldValue != newValue) {
                                                        tracker.notifyTextChanged(nodeId, newValue.toString())
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    word = word shr 8
                                }
                                if (slotCount != 8) {
                                    break
                                }
                            }
                            if (group == lastGroup) {
                                break
                            }
                            group++
                        }
                    }
                    // Clearing before refilling drops snapshots for ids that are no longer in the
                    // node table.
                    snapshots.clear()

                    // Store a fresh snapshot for every node currently in the table.
                    val latest = tracker.currentNodes()
                    val latestKeys = latest.keys
                    val latestValues = latest.values
                    val latestMetadata = latest.metadata
                    val lastLatestGroup = latestMetadata.size - 2
                    if (lastLatestGroup >= 0) {
                        var group = 0
                        while (true) {
                            var word = latestMetadata[group]
                            if (((word.inv() shl 7) and word and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                                val slotCount = 8 - ((group - lastLatestGroup).inv() ushr 31)
                                for (slot in 0 until slotCount) {
                                    if ((word and 0xffL) < 128L) {
                                        val index = (group shl 3) + slot
                                        val id = latestKeys[index]
                                        val entry = latestValues[index] as SemanticsEntry
                                        // currentNodes() is called again for every snapshot stored
                                        // here.
                                        snapshots.set(id, SemanticsSnapshot(entry.node, tracker.currentNodes()))
                                    }
                                    word = word shr 8
                                }
                                if (slotCount != 8) {
                                    break
                                }
                            }
                            if (group == lastLatestGroup) {
                                break
                            }
                            group++
                        }
                    }

                    // The root snapshot is replaced only after the diff, so the next run compares
                    // against the tree seen now.
                    tracker.previousSnapshot = SemanticsSnapshot(view.semanticsOwner.root(), tracker.currentNodes())
                    // Cleared last, after the snapshots are rebuilt.
                    tracker.hasPendingChanges = false
                }
            }
            else -> AudioDevicePlugin.triggerDeviceChange((target as AudioRouteReceiver).plugin)
        }
    }
}
