/*
 * Bundles many unrelated zero-argument actions into one callable class: the integer kind picks a
 * branch in invoke, and target is cast to whatever that branch needs. The branches lazily create a
 * graphics cache, bump a channel counter, build barcode scanners and readers, report credential
 * errors, and open this app's settings page. Others queue tasks on executors, flush layout-pass
 * consumer notifications, re-place a node's children, search a focus group for a focus target, and
 * create input-method objects. A kind paired with the wrong target type fails at the cast. Nothing
 * is kept between calls except what a branch writes into its target, and kind 11 lets one instance
 * wrap and run another.
 */
package app.dispatch2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.S_2
import androidx.lifecycle.d0_2
import app.audio.TaskRunnable
import app.barcode.InputFormat
import app.base.ErrorCallback
import app.base.GraphicsCache
import app.base.ObjectRef
import app.base.ValueRef
import app.channel.ChannelHolder
import app.collection.NodeVector
import app.common.FeatureTags
import app.common.ListenerCleaner
import app.common.NodeUtils
import app.common.SessionCleaner
import app.common.ViewCleaner
import app.components.ScanContext
import app.connection.CertHolder
import app.dispatch.DispatchTask
import app.entries.Slot
import app.errors.CredentialException
import app.errors.CredentialUnsupportedException
import app.focus.FocusTarget
import app.focus.FocusTrigger
import app.focus.ModifierUtils
import app.graphics.LayoutHub
import app.holder.ReleasableHolder
import app.input.InputHost
import app.invalidation.LayoutPass
import app.invalidation.LayoutSnapshot
import app.model.Wrapper
import app.modifier.ProviderBase
import app.node.ConsumerNode
import app.node.LayerCoordinator
import app.node.LayoutDelegate
import app.node.MeasureRequest
import app.node.NodeOwner
import app.node.NodeWithChildren
import app.platform.DrawSurface
import app.platform.PlatformDelegate
import app.platform.PlatformNode
import app.queue.TaskQueue
import app.runtime.IntRecord
import app.runtime.ValueSource
import app.scanner.ScannerClient
import app.scanner.ScannerEngine
import app.scanner.ScannerFactory
import app.scanner.ScannerSupport
import app.scanning.ScanOptions
import app.signin.FailureReceiver
import app.snapshot.SnapshotUtils
import app.tasks.SettingsExecutor
import app.toggle.BooleanToggle
import app.toggle.StatList
import app.toggle.ValueState
import app.ui.AppState
import app.ui.FocusGroupNode
import app.values.ValueHolder
import app.values.ValueSourceX
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import java.security.cert.X509Certificate
import java.util.concurrent.Executor

/**
 * kind is read only in invoke, and any value other than 0 to 28 falls through to the
 * input-connection branch at the end.
 */
class DispatchLambda(
    val kind: Int,
    val target: Any?,
) : () -> Any? {

    /**
     * Fixes kind to 21 and stores only the node; the delegate argument is not kept.
     */
    constructor(platformNode: PlatformNode, delegate: PlatformDelegate) : this(21, platformNode)

    /**
     * Side-effect branches return Unit, branches 19, 20 and 24 return a Boolean, and the rest
     * return the object they build or read.
     */
    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val layoutNode = target as GraphicsNode
                // The cache is created on first use and stored on the node, so later calls return
                // the same instance.
                var graphicsCache = layoutNode.layerCache
                if (graphicsCache == null) {
                    graphicsCache = GraphicsCache(4, false)
                    layoutNode.layerCache = graphicsCache
                }
                // A cache with no context is reset and bound to the owner's graphics context; the
                // owner must be a DrawSurface, or the cast throws.
                if (graphicsCache.context == null) {
                    val graphicsContext =
                        (NodeUtils.requireOwner(layoutNode) as DrawSurface).getGraphicsContext()
                    graphicsCache.reset()
                    graphicsCache.context = graphicsContext
                }
                graphicsCache
            }
            // Returns the target list unchanged.
            1 -> target as List<*>
            2 -> {
                val channelHolder = target as ChannelHolder
                val index = channelHolder.index
                val channelState = channelHolder.channel
                // The counter is bumped only when the holder's index equals its current value.
                // With index 3 and value 3 it becomes 4, after which the same holder no longer
                // matches, so repeating it does not bump twice.
                if (index == (SnapshotUtils.readable(channelState.firstRecord, channelState) as IntRecord).value) {
                    channelState.setIntValue(
                        (SnapshotUtils.readable(channelState.firstRecord, channelState) as IntRecord).value + 1
                    )
                }
                Unit
            }
            3 -> {
                val provider = target as Array<Wrapper>
                // Gives a fresh all-null array sized to the wrappers, for example three null slots
                // for three wrappers; the wrappers themselves are not read.
                arrayOfNulls<Slot>(provider.size)
            }
            4 -> {
                // Throws NullPointerException when there is no handshake, and each peer
                // certificate is cast, so a certificate that is not X.509 throws
                // ClassCastException.
                val handshake = (target as CertHolder).handshake!!
                handshake.peerCertificates().map { it as X509Certificate }
            }
            5 -> {
                // Builds the error with a type string and a message and hands it to the callback;
                // nothing is thrown here.
                val cred2 = CredentialException(
                    "androidx.credentials.TYPE_CLEAR_CREDENTIAL_UNSUPPORTED_EXCEPTION",
                    "Your device doesn't support credential manager"
                )
                (target as ErrorCallback).onError(cred2)
                Unit
            }
            6 -> {
                // Same report as kind 5, but sent to a FailureReceiver with the
                // unsupported-exception type.
                val e = CredentialUnsupportedException("Your device doesn't support credential manager")
                (target as FailureReceiver).onError(e)
                Unit
            }
            // Reads the holder's current value without changing it.
            7 -> (target as ValueHolder).current
            // Returns whatever the source resolves to.
            8 -> (target as ValueSourceX).resolve()
            9 -> {
                val format = (target as ObjectRef).value as InputFormat?
                // Format flags understood by the scanner; null means no single format was chosen
                val formatCode: Int? = when (format) {
                    InputFormat.QR_CODE -> 256
                    InputFormat.AZTEC -> 4096
                    InputFormat.CODABAR -> 8
                    InputFormat.CODE_39 -> 2
                    InputFormat.CODE_93 -> 4
                    InputFormat.CODE_128 -> 1
                    InputFormat.DATA_MATRIX -> 16
                    InputFormat.ITF -> 128
                    InputFormat.EAN_13 -> 32
                    InputFormat.EAN_8 -> 64
                    InputFormat.PDF_417 -> 2048
                    InputFormat.UPC_A -> 512
                    InputFormat.UPC_E -> 1024
                    else -> null
                }
                // A format with no mapping, or a null one, gives code 0 with the flag true;
                // QR_CODE, for example, gives code 256 with the flag false.
                val scanOptions = ScanOptions(formatCode ?: 0, formatCode == null)
                // The factory comes from the shared ScanContext, and its cache supplies the engine
                // for these exact options.
                val factory = ScanContext.getInstance().get(ScannerFactory::class.java) as ScannerFactory
                ScannerClient(
                    scanOptions,
                    factory.scannerCache.get(scanOptions) as ScannerEngine,
                    factory.executors.provider.get() as Executor,
                    FeatureTags.of(
                        if (!ScannerSupport.isBundled()) "play-services-mlkit-barcode-scanning" else "barcode-scanning"
                    ),
                )
            }
            10 -> {
                val format = (target as ValueRef).value as InputFormat?
                val barcodeFormat: BarcodeFormat? = when (format) {
                    InputFormat.QR_CODE -> BarcodeFormat.QR_CODE
                    InputFormat.AZTEC -> BarcodeFormat.AZTEC
                    InputFormat.CODABAR -> BarcodeFormat.CODABAR
                    InputFormat.CODE_39 -> BarcodeFormat.CODE_39
                    InputFormat.CODE_93 -> BarcodeFormat.CODE_93
                    InputFormat.CODE_128 -> BarcodeFormat.CODE_128
                    InputFormat.DATA_MATRIX -> BarcodeFormat.DATA_MATRIX
                    InputFormat.MAXICODE -> BarcodeFormat.MAXICODE
                    InputFormat.ITF -> BarcodeFormat.ITF
                    InputFormat.EAN_13 -> BarcodeFormat.EAN_13
                    InputFormat.EAN_8 -> BarcodeFormat.EAN_8
                    InputFormat.PDF_417 -> BarcodeFormat.PDF_417
                    InputFormat.RSS_14 -> BarcodeFormat.RSS_14
                    InputFormat.RSS_EXPANDED -> BarcodeFormat.RSS_EXPANDED
                    InputFormat.UPC_A -> BarcodeFormat.UPC_A
                    InputFormat.UPC_E -> BarcodeFormat.UPC_E
                    InputFormat.UPC_EAN_EXTENSION -> BarcodeFormat.UPC_EAN_EXTENSION
                    else -> null
                }
                val reader = MultiFormatReader()
                // With no format, no hints are set and the reader tries every format it supports;
                // with one, POSSIBLE_FORMATS limits decoding to that single format.
                if (barcodeFormat != null) {
                    val decodeHintType = DecodeHintType.POSSIBLE_FORMATS
                    val set = setOf(barcodeFormat)
                    reader.setHints(mapOf(Pair(decodeHintType, set)))
                }
                reader
            }
            11 -> {
                (target as DispatchLambda).invoke()
                Unit
            }
            12 -> {
                // Opens this app's details page in system settings, addressed by a package-scheme
                // URI built from the context's package name.
                val intent = Intent()
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS")
                val context = target as Context
                val data = context.getPackageName()
                val uri = Uri.fromParts("package", data, null)
                intent.setData(uri)
                context.startActivity(intent)
                Unit
            }
            13 -> {
                val settingsExecutor = target as SettingsExecutor
                // Posts a DispatchTask of kind 26 on the settings executor, so the work runs there
                // rather than on the calling thread.
                settingsExecutor.executor().execute(DispatchTask(26, settingsExecutor))
                Unit
            }
            14 -> {
                val layoutPass = target as LayoutPass
                layoutPass.scheduled = false
                // The set gathers consumers from both queues, so a consumer reached from several
                // entries is updated once, at the end.
                val collection = HashSet<ConsumerNode>()
                val bucketQueue = layoutPass.removedNodes
                val size = bucketQueue.size
                val bucketQueue2 = layoutPass.removedKeys
                // Removed owners and their snapshots are parallel queues where entry i of one
                // pairs with entry i of the other; only owners whose head provider is still
                // attached notify.
                if (size > 0) {
                    val elements = bucketQueue.content
                    var index = 0
                    do {
                        val nodeOwner = elements[index] as NodeOwner
                        val layoutSnapshot = bucketQueue2.content[index] as LayoutSnapshot
                        val instance = nodeOwner.nodes.head as ProviderBase
                        if (instance.isAttached) {
                            LayoutPass.notifyConsumers(instance, layoutSnapshot, collection)
                        }
                    } while (++index < size)
                }
                // Both queues are cleared even when detached entries were skipped, so no entry is
                // replayed on a later flush.
                bucketQueue.clear()
                bucketQueue2.clear()
                val bucketQueue3 = layoutPass.insertedNodes
                val size2 = bucketQueue3.size
                val bucketQueue4 = layoutPass.insertedKeys
                // The inserted queue holds consumer nodes directly rather than owners, again
                // paired by index with its snapshot queue.
                if (size2 > 0) {
                    val elements3 = bucketQueue3.content
                    var index2 = 0
                    do {
                        val instance2: ProviderBase = elements3[index2] as ConsumerNode
                        val layoutSnapshot2 = bucketQueue4.content[index2] as LayoutSnapshot
                        if (instance2.isAttached) {
                            LayoutPass.notifyConsumers(instance2, layoutSnapshot2, collection)
                        }
                    } while (++index2 < size2)
                }
                bucketQueue3.clear()
                bucketQueue4.clear()
                // updateConsumer runs only after both queues are drained, once per distinct
                // consumer.
                for (nodeCoordinator in collection) {
                    nodeCoordinator.updateConsumer()
                }
                Unit
            }
            15 -> {
                val layoutNodeLayoutDelegate = (target as NodeOwner).layoutDelegate
                // Marks parent data dirty on the measure-pass delegate and, when a lookahead
                // delegate exists, on it as well.
                layoutNodeLayoutDelegate.measurePassDelegate.parentDataDirty = true
                val alignmentLinesOwner = layoutNodeLayoutDelegate.lookaheadDelegate
                if (alignmentLinesOwner != null) {
                    alignmentLinesOwner.parentDataDirty = true
                }
                Unit
            }
            16 -> {
                val measureRequest = target as MeasureRequest
                val layoutNode4 = measureRequest.layoutDelegate
                // Resets the access count, then prepares each child for placement. Each child's
                // old order is saved, its order set to Int.MAX_VALUE, placedByParent cleared, and
                // a usageState of 2 moved to 3.
                layoutNode4.coordinatesAccessCount = 0
                val children = layoutNode4.layoutNode.children()
                val childCount = children.size
                if (childCount > 0) {
                    val elements5 = children.content
                    var index3 = 0
                    do {
                        val instance3 = (elements5[index3] as NodeOwner).layoutDelegate.measurePassDelegate
                        instance3.previousPlaceOrder = instance3.placeOrder
                        instance3.placeOrder = Int.MAX_VALUE
                        instance3.placedByParent = false
                        if (instance3.usageState == 2) {
                            instance3.usageState = 3
                        }
                    } while (++index3 < childCount)
                }
                val layoutNode5 = measureRequest.layoutDelegate
                val children2 = layoutNode5.layoutNode.children()
                val childCount2 = children2.size
                if (childCount2 > 0) {
                    val elements8 = children2.content
                    var index4 = 0
                    do {
                        // Usage is cleared before placement, so placement records it afresh.
                        (elements8[index4] as NodeOwner).layoutDelegate.measurePassDelegate.alignmentState.usedInParentLayout = false
                    } while (++index4 < childCount2)
                }
                // Placement gives new orders to the children it places, while a child it skips
                // keeps the Int.MAX_VALUE set above.
                measureRequest.innerCoordinator().measureResult().placeChildren()
                val layoutNode6 = layoutNode5.layoutNode
                val children3 = layoutNode6.children()
                val childCount3 = children3.size
                if (childCount3 > 0) {
                    val elements9 = children3.content
                    var index5 = 0
                    do {
                        val instance6 = elements9[index5] as NodeOwner
                        // A child whose order differs from the one saved before placement makes
                        // the parent invalidate z-order and layer. Previous 2 and now 0 does only
                        // that; previous 1 and now Int.MAX_VALUE also marks the child not placed.
                        if (instance6.layoutDelegate.measurePassDelegate.previousPlaceOrder != instance6.placeOrder()) {
                            layoutNode6.invalidateZOrder()
                            layoutNode6.invalidateLayer()
                            if (instance6.placeOrder() == Int.MAX_VALUE) {
                                instance6.layoutDelegate.measurePassDelegate.markNotPlaced()
                            }
                        }
                    } while (++index5 < childCount3)
                }
                val children4 = layoutNode6.children()
                val childCount4 = children4.size
                if (childCount4 > 0) {
                    val elements10 = children4.content
                    var index6 = 0
                    do {
                        val alignmentState =
                            (elements10[index6] as NodeOwner).layoutDelegate.measurePassDelegate.alignmentState
                        // Kept for every child once placement is done, for later alignment-line
                        // changes to compare against.
                        alignmentState.previousUsedInParentLayout = alignmentState.usedInParentLayout
                    } while (++index6 < childCount4)
                }
                Unit
            }
            17 -> {
                val delegate = target as LayoutDelegate
                // Measures the outer coordinator with the constraints stored on the delegate.
                delegate.outerCoordinator().measure(delegate.measureConstraints)
                Unit
            }
            18 -> {
                // The block runs against one shared scope, so every call reads and overwrites the
                // same object; the outline is then rebuilt from the shape, size, direction and
                // density the block left there.
                val layoutHub = LayerCoordinator.sharedScope
                (target as Function1<LayoutHub, Any?>).invoke(layoutHub)
                layoutHub.outline = layoutHub.shape.createOutline(layoutHub.size, layoutHub.layoutDirection, layoutHub.density)
                Unit
            }
            19 -> {
                (target as AppState).action.invoke()
                true
            }
            20 -> {
                // Looks for a focus target first along the group's own node and its delegates,
                // then depth-first through its descendants, and requests focus on the first one
                // found.
                val groupNode: ProviderBase = target as FocusGroupNode
                var focusTarget: FocusTarget? = null
                var pending: NodeVector? = null
                var current: ProviderBase? = groupNode.node
                // Look for a focus target on the node itself and its delegates first
                while (current != null) {
                    if (current is FocusTarget) {
                        focusTarget = current
                        break
                    }
                    // Only nodes with the 0x400 bit that have delegates of their own are expanded.
                    // With one matching delegate the walk moves to it in place; with two or more,
                    // every matching delegate goes onto pending.
                    if ((current.kindSet and 0x400) != 0 && current is NodeWithChildren) {
                        var delegate = current.delegate
                        var branchCount = 0
                        while (delegate != null) {
                            if ((delegate.kindSet and 0x400) != 0) {
                                if (++branchCount == 1) {
                                    current = delegate
                                } else {
                                    if (pending == null) {
                                        pending = NodeVector(arrayOfNulls<ProviderBase>(16))
                                    }
                                    if (current != null) {
                                        pending.add(current)
                                        current = null
                                    }
                                    pending.add(delegate)
                                }
                            }
                            delegate = delegate.child
                        }
                        // One match continues the loop with that delegate; zero or several fall
                        // through and take the next node from pending.
                        if (branchCount == 1) {
                            continue
                        }
                    }
                    current = NodeUtils.pop(pending)
                }

                // Otherwise search the children for the first focus target
                if (focusTarget == null) {
                    val node = groupNode.node
                    // Throws IllegalStateException for an unattached node before any child is
                    // visited.
                    if (!node.isAttached) {
                        throw IllegalStateException("visitChildren called on an unattached node")
                    }
                    val stack = NodeVector(arrayOfNulls<ProviderBase>(16))
                    val child = node.child
                    // With no direct child, addChildren seeds the stack; otherwise the child chain
                    // starts the search.
                    if (child == null) {
                        NodeUtils.addChildren(stack, node)
                    } else {
                        stack.add(child)
                    }
                    search@ while (stack.isNotEmpty()) {
                        val pop = stack.removeAt(stack.size - 1) as ProviderBase
                        // A popped node whose aggregateChildKindSet lacks the 0x400 bit is not
                        // walked along its chain; its children are pushed instead.
                        if ((pop.aggregateChildKindSet and 0x400) == 0) {
                            NodeUtils.addChildren(stack, pop)
                            continue
                        }
                        var subtreeCursor: ProviderBase? = pop
                        // Walks the child chain to the first node with the bit, searches its
                        // delegates with the same scheme as above, then ends this chain whether or
                        // not a target was found.
                        while (subtreeCursor != null) {
                            if ((subtreeCursor.kindSet and 0x400) != 0) {
                                var branches: NodeVector? = null
                                var branch: ProviderBase? = subtreeCursor
                                while (branch != null) {
                                    if (branch is FocusTarget) {
                                        focusTarget = branch
                                        // The first target found ends the whole search, so later
                                        // stack entries are never visited.
                                        break@search
                                    }
                                    if ((branch.kindSet and 0x400) != 0 && branch is NodeWithChildren) {
                                        var delegate = branch.delegate
                                        var branchCount = 0
                                        while (delegate != null) {
                                            if ((delegate.kindSet and 0x400) != 0) {
                                                if (++branchCount == 1) {
                                                    branch = delegate
                                                } else {
                                                    if (branches == null) {
                                                        branches = NodeVector(arrayOfNulls<ProviderBase>(16))
                                                    }
                                                    if (branch != null) {
                                                        branches.add(branch)
                                                        branch = null
                                                    }
                                                    branches.add(delegate)
                                                }
                                            }
                                            delegate = delegate.child
                                        }
                                        if (branchCount == 1) {
                                            continue
                                        }
                                    }
                                    branch = NodeUtils.pop(branches)
                                }
                                break
                            }
                            subtreeCursor = subtreeCursor.child
                        }
                    }
                }

                val found = focusTarget
                // No target gives false. A target whose properties forbid focus goes through
                // requestFocusWith with the DEFAULT trigger; otherwise tryRequestFocus is used,
                // with a null result read as false.
                if (found == null) {
                    false
                } else if (!found.focusProperties().canFocus) {
                    ModifierUtils.requestFocusWith(found, 7, FocusTrigger.DEFAULT)
                } else {
                    ModifierUtils.tryRequestFocus(found, 7) ?: false
                }
            }
            21 -> {
                // Only checks the target's type and returns Unit.
                target as PlatformNode
                Unit
            }
            22 -> {
                val taskQueue = target as TaskQueue
                // Posts a TaskRunnable of kind 9 on the queue's executor rather than running it
                // inline.
                taskQueue.executor().execute(TaskRunnable(9, taskQueue))
                Unit
            }
            23 -> S_2.f(target as d0_2)
            24 -> {
                val releasableHolder = target as ReleasableHolder
                // Drops the pending value first, then invalidates through the view, listener and
                // session cleaners in that order, and returns true.
                releasableHolder.pending = null
                ViewCleaner.invalidate(releasableHolder)
                ListenerCleaner.invalidate(releasableHolder)
                SessionCleaner.invalidate(releasableHolder)
                true
            }
            25 -> {
                val toggle = target as BooleanToggle
                // Flips the stored flag, so true becomes false and false becomes true; a value
                // that is not a Boolean fails the cast.
                val isChecked = !(toggle.checked.value as Boolean)
                toggle.checked.value = isChecked
                Unit
            }
            26 -> {
                // Runs the same session invalidation that kind 24 ends with, but on a StatList.
                SessionCleaner.invalidate(target as StatList)
                Unit
            }
            // Returns the source's value cast to ValueState, so a value of any other type throws.
            27 -> (target as ValueSource).value as ValueState
            28 -> {
                val view = (target as ValueRef).value as View
                // Looks up the input-method service from the view's context, and the cast throws
                // if the lookup gives null.
                val systemService = view.getContext().getSystemService("input_method")
                systemService as InputMethodManager
            }
            else -> {
                val holder1 = target as InputHost
                // Reached by any kind outside 0 to 28; the connection targets the host's view with
                // fullEditor false, so it is not a full text-editor connection.
                BaseInputConnection(holder1.view as View, false)
            }
        }
    }
}
