package app.media

import app.io.AsyncTimeoutNode
import java.util.concurrent.TimeUnit

/**
 * Returns the timed-out node after unlinking it, the head itself when the list stayed empty for
 * the idle timeout, or null when the caller should check again.
 */
@Throws(InterruptedException::class)
fun awaitTimeoutNode(): AsyncTimeoutNode? {
    // The head is a sentinel and must already be set, since !! throws otherwise.
    val node = AsyncTimeoutNode.head!!
    val nextNode = node.next

    if (nextNode == null) {
        val startNanos = System.nanoTime()
        AsyncTimeoutNode.condition.await(AsyncTimeoutNode.timeoutMillis, TimeUnit.MILLISECONDS)
        // Still empty after the idle timeout: return the head to signal idleness.
        if (AsyncTimeoutNode.head!!.next == null &&
            (System.nanoTime() - startNanos) >= AsyncTimeoutNode.idleTimeoutNanos) {
            return AsyncTimeoutNode.head
        }
        return null
    }

    var waitNanos: Long = nextNode.timeoutAt - System.nanoTime()
    if (waitNanos > 0) {
        // Not timed out yet: wait, then let the caller try again.
        AsyncTimeoutNode.condition.await(waitNanos, TimeUnit.NANOSECONDS)
        return null
    }

    // Remove the node from the list.
    AsyncTimeoutNode.head!!.next = nextNode.next
    nextNode.next = null
    return nextNode
}
