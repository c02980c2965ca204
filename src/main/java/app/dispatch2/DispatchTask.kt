/*
 * Wraps a target, an integer kind and a payload in one no-argument function, so many unrelated
 * deferred actions can share a single runnable-style type. When run, it switches on kind and casts
 * target and payload to the types that branch expects, then performs the action. Most kinds either
 * hand the payload to a listener or setter, or wrap it in a new task and run it on the target's
 * executor. A few kinds walk a node chain, place a layout element, detach an interop view or drain
 * a hashed set into a sink. Kind must match the objects passed in, because nothing is checked
 * until the casts in invoke run.
 */
package app.dispatch2

import nodes.ProviderBase

import app.activityresult.ResultDispatchTask

import nodeutil.LocalValues
import nodeutil.NodeStack

import states.StateHolder

import workimpl.Scheduling
import workimpl.TaskHandle

import layout.LayoutLocals
import layout.PlacementScope

import tree.CallbackHolder
import tree.ConfigContributor
import tree.ContextScope
import tree.DelegatingNode
import tree.HeadNode
import tree.LayoutPass
import tree.Owners
import tree.PlacementContext
import tree.PlacementRequest
import tree.TreeNode

import platform.OwnerView

import android.util.Log
import android.view.KeyEvent
import android.view.ViewGroup

import androidx.work.impl.WorkDatabase

import auth.AuthController
import auth.AuthTask
import callbacks.CallbackTask
import collect.HashedSet
import com.outsystems.plugins.barcode.view.OSBARCScannerActivity
import config.NodeConfig
import credentials.ClearCallback
import credentials.CredentialCallback
import geometry.Offsets
import interop.InteropHolder
import interop.InteropView
import locals.LocalReader
import playservices.ControllerTask
import playservices.ServicesController
import requests.CreateRequest
import requests.GetRequest
import requests.PrepareRequest
import results.ResultLauncher
import runnables.IndexedTask
import snapshots.ValueSink
import tracking.ChangeListener
import tracking.ListenerRegistration
import vectors.NodeVector
import workops.DatabaseOperation

import java.util.HashMap
import java.util.UUID
import java.util.concurrent.Executor

import runtime.LambdaBase
import runtime.TypeCasts
import runtime.ValueRef

class DispatchTask : LambdaBase, Function0<Any?> {
    val target: Any?
    val kind: Int
    val payload: Any?

    constructor(target: Any?, kind: Int, payload: Any?) : super(0) {
        this.target = target
        this.kind = kind
        this.payload = payload
    }

    /**
     * Shorthand for kind 6: the reference's value is read when invoke runs, not when the task is
     * built, and then passed to the function.
     */
    constructor(target: Function1<Any?, *>, payload: ValueRef) : super(0) {
        this.target = target
        this.kind = 6
        this.payload = payload
    }

    /**
     * Returns Unit for every kind except 4 and 16, which return the database operation's result
     * and the key handler's result.
     */
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                (target as EventSource).listener.invoke(payload as EventInfo)
                return Unit
            }

            1 -> {
                // The holder's value is read at run time and copied into the target reference.
                val holder = payload as StateHolder
                val state = holder.currentValue()
                (target as ValueRef).value = state
                return Unit
            }

            2 -> {
                val tracker = (target as ListenerRegistration).tracker
                val listener = payload as ChangeListener
                // Holding the lock keeps the removal and the empty check atomic. Tracking stops
                // only when this call actually removed the listener and that left the set empty,
                // so removing an absent listener never stops tracking.
                synchronized(tracker.lock) {
                    if (tracker.listeners.remove(listener) && tracker.listeners.isEmpty()) {
                        tracker.stopTracking()
                    }
                }
                return Unit
            }

            3 -> {
                val taskHandle = target as TaskHandle
                val workDatabase = taskHandle.workDatabase
                // Hands the database a task for this work id first, then asks the configured
                // schedulers to schedule against the same database.
                workDatabase.o(ResultDispatchTask(taskHandle, 21, payload as UUID))
                Scheduling.schedule(taskHandle.config, taskHandle.workDatabase, taskHandle.schedulers)
                return Unit
            }

            4 -> {
                return (target as DatabaseOperation).invoke(payload as WorkDatabase)
            }

            5 -> {
                Log.i("PlayServicesImpl", "During clear credential, signed out successfully!")
                // The clear callback is delivered through the given executor rather than on the
                // thread that ran this task.
                val task = CallbackTask(25, payload as ClearCallback)
                (target as Executor).execute(task)
                return Unit
            }

            6 -> {
                val value = (payload as ValueRef).value
                val listener6 = target as Function1<Any?, *>
                listener6.invoke(value)
                return Unit
            }

            7 -> {
                val osBARCScannerActivity = target as OSBARCScannerActivity
                var i = osBARCScannerActivity.Z
                // Z works as a one-shot guard: only while it is 0 is it bumped to 1 and the camera
                // permission requested, so repeated runs with Z already nonzero launch nothing.
                if (i == 0) {
                    i++
                    osBARCScannerActivity.Z = i
                    (payload as ResultLauncher).launch("android.permission.CAMERA", null)
                }
                return Unit
            }

            8 -> {
                val controller = target as ServicesController
                // Kinds 8 to 11 do no work here: each binds the payload to the controller in a new
                // task and queues it on the controller's executor.
                controller.executor().execute(ResultDispatchTask(controller, 26, payload as CredentialCallback))
                return Unit
            }

            9 -> {
                val controller = target as ServicesController
                controller.executor().execute(ResultDispatchTask(controller, 27, payload as ValueRef))
                return Unit
            }

            10 -> {
                val controller = target as ServicesController
                controller.executor().execute(ControllerTask(controller, payload as GetRequest, 1))
                return Unit
            }

            11 -> {
                val controller = target as ServicesController
                controller.executor().execute(ResultDispatchTask(controller, 28, payload as CreateRequest))
                return Unit
            }

            12 -> {
                val chain = (target as TreeNode).nodeChain
                // Visit every node of kind 8, descending into delegates, and collect their config
                if (((chain.root as ProviderBase).childKindSet and 8) != 0) {
                    // Follows child links from the head; each node carrying bit 8 is then explored
                    // in depth through its delegates.
                    var node: ProviderBase? = chain.first as HeadNode?
                    while (node != null) {
                        if ((node.kindSet and 8) != 0) {
                            var current: ProviderBase? = node
                            // The stack is allocated only when a delegating node has two or more
                            // matching delegates, and it holds the branches still to visit.
                            var stack: NodeVector? = null
                            while (current != null) {
                                if (current is ConfigContributor) {
                                    // A contributor that merges descendants replaces the reference
                                    // with a fresh merging config, so it and later contributors
                                    // write into that one; otherwise it writes into whatever
                                    // config the reference already holds.
                                    val startsNew = current.mergesDescendants()
                                    val ref = payload as ValueRef
                                    if (startsNew) {
                                        val config = NodeConfig()
                                        ref.value = config
                                        config.isMerging = true
                                    }
                                    if (current.clearsChildren()) {
                                        (ref.value as NodeConfig).isClearing = true
                                    }
                                    current.applyTo(ref.value as NodeConfig)
                                } else if ((current.kindSet and 8) != 0 && current is DelegatingNode) {
                                    var delegate: ProviderBase? = current.delegate
                                    var count = 0
                                    while (delegate != null) {
                                        if ((delegate.kindSet and 8) != 0) {
                                            // The first matching delegate becomes the next node
                                            // directly; from the second on, the held current node
                                            // and each further match go on the stack. Example:
                                            // delegates A(8), B(0), C(8) make A current, then on C
                                            // both A and C are pushed and current is cleared.
                                            if (++count == 1) {
                                                current = delegate
                                            } else {
                                                if (stack == null) {
                                                    stack = NodeVector(arrayOfNulls<ProviderBase>(16))
                                                }
                                                if (current != null) {
                                                    stack.add(current)
                                                    current = null
                                                }
                                                stack.add(delegate)
                                            }
                                        }
                                        delegate = delegate.next
                                    }
                                    // With exactly one matching delegate the loop steps into it
                                    // without popping; otherwise the next node comes from the
                                    // stack, and the inner walk ends when pop yields null.
                                    if (count == 1) {
                                        continue
                                    }
                                }
                                current = NodeStack.pop(stack)
                            }
                        }
                        node = node.child
                    }
                }
                return Unit
            }

            13 -> {
                val pass = target as LayoutPass
                val context = pass.placeable().context
                // Uses the placement scope of the placeable's context when there is one, otherwise
                // the scope of the owner view that holds the tree node.
                val scope: PlacementScope = context?.placementScope
                    ?: (Owners.requireOwner(pass.treeNode) as OwnerView).placementScope
                val request = payload as PlacementRequest
                val layerBlock = request.layerBlock
                // Both branches attach the placeable to the scope and place it at the request
                // position plus its own offset with z-index 0; they differ only in passing the
                // request's layer block.
                if (layerBlock == null) {
                    val placeable = pass.placeable()
                    val position = request.position
                    PlacementScope.attach(scope, placeable)
                    placeable.placeAt(Offsets.add(position, placeable.offset), 0.0f, null)
                } else {
                    val placeable = pass.placeable()
                    val position = request.position
                    PlacementScope.attach(scope, placeable)
                    placeable.placeAt(Offsets.add(position, placeable.offset), 0.0f, layerBlock)
                }
                return Unit
            }

            14 -> {
                val callback = (target as CallbackHolder).source.callback()
                // Nothing runs when the source has no callback; otherwise the placement context is
                // wrapped in a new scope for this call.
                if (callback != null) {
                    val context = payload as PlacementContext
                    callback.invoke(ContextScope(context))
                }
                return Unit
            }

            15 -> {
                val local = LayoutLocals.local
                // The layout local is read through the payload reader at run time, and the result
                // is stored in the target reference.
                val value = LocalValues.read(payload as LocalReader, local)
                (target as ValueRef).value = value
                return Unit
            }

            16 -> {
                // This kind returns the owner view's key-handling result instead of Unit.
                return OwnerView.handleKey(target as OwnerView, payload as KeyEvent)
            }

            17 -> {
                val ownerView = target as OwnerView
                val group: ViewGroup = ownerView.`getAndroidViewsHandler$ui_release`()
                val view = payload as InteropView
                // Detaches the view without requesting layout, then removes it from both maps: the
                // holder-to-node entry first, whose removed node is the key for the node-to-holder
                // entry.
                group.removeViewInLayout(view)
                val layoutNodeToHolder: HashMap<TreeNode, InteropHolder> =
                    ownerView.`getAndroidViewsHandler$ui_release`().layoutNodeToHolder
                val node = ownerView.`getAndroidViewsHandler$ui_release`().holderToLayoutNode.remove(view)
                TypeCasts.asMutableMap(layoutNodeToHolder).remove(node)
                // Value 0 returns the view's accessibility importance to auto now that it has left
                // the handler.
                view.setImportantForAccessibility(0)
                return Unit
            }

            18 -> {
                val controller = target as AuthController
                // Kinds 18 to 22 follow the same pattern for the auth controller, with 22 adding a
                // prepare request; each queues its task on the controller's executor.
                controller.executor().execute(IndexedTask(controller, 3, payload as CredentialCallback))
                return Unit
            }

            19 -> {
                val controller = target as AuthController
                controller.executor().execute(IndexedTask(controller, 4, payload as ValueRef))
                return Unit
            }

            20 -> {
                val controller = target as AuthController
                controller.executor().execute(AuthTask(controller, payload as GetRequest, 1))
                return Unit
            }

            21 -> {
                val controller = target as AuthController
                controller.executor().execute(IndexedTask(controller, 5, payload as CreateRequest))
                return Unit
            }

            22 -> {
                val controller = target as AuthController
                controller.executor().execute(IndexedTask(controller, 6, payload as PrepareRequest))
                return Unit
            }

            else -> {
                // Treats target as an open-addressed set and passes each occupied element to the
                // sink, scanning the metadata one 8-slot word at a time.
                val set = target as HashedSet
                val elements = set.elements
                val metadata = set.metadata
                // The last word index is size minus 2, so a metadata array of fewer than 2 words
                // scans nothing.
                val last = metadata.size - 2
                if (last >= 0) {
                    var group = 0
                    while (true) {
                        var slots = metadata[group]
                        // Each metadata word covers 8 slots; a low byte below 0x80 marks an occupied slot
                        if ((slots.inv() shl 7 and slots and -0x7f7f7f7f7f7f7f80L) != -9187201950435737472L) {
                            // Count is 8 for each word before the last and 7 for the last word. At
                            // group == last the difference 0 inverts to -1, whose top bit shifted
                            // down gives 1. Example: last 3, group 1 gives inv(-2) = 1, then ushr
                            // 31 gives 0, so count is 8.
                            val count = 8 - ((group - last).inv() ushr 31)
                            for (slot in 0 until count) {
                                if ((slots and 0xffL) < 128L) {
                                    // The element index is group times 8 plus the slot position;
                                    // slots is shifted right one byte after each test, so the low
                                    // byte always holds the current slot.
                                    val element = elements[(group shl 3) + slot]
                                    (payload as ValueSink).accept(element)
                                }
                                slots = slots shr 8
                            }
                            if (count != 8) {
                                // A count below 8 occurs only on the last word, so breaking here
                                // ends the scan.
                                break
                            }
                        }
                        // Words whose test finds no occupied slot are skipped without reading
                        // elements, and the scan stops after the last word.
                        if (group == last) {
                            break
                        }
                        group++
                    }
                }
                return Unit
            }
        }
    }
}
