/*
 * Timeout side of a store purchase query. It shares an AtomicBoolean with the query's response
 * callback, and whichever side sets it first settles the call. When this task wins, it decrements
 * the store's pending-query count and rejects with a timeout; both kinds behave the same.
 */
package app.audio;

import app.store.PurchaseStore;

import com.getcapacitor.PluginCall;

import java.util.concurrent.atomic.AtomicBoolean;

public final class QueryTimeoutTask implements Runnable {
    public final int kind;
    public final PurchaseStore store;
    public final AtomicBoolean handled;
    public final PluginCall call;

    public QueryTimeoutTask(PurchaseStore store, AtomicBoolean handled, PluginCall call, int kind) {
        this.kind = kind;
        this.store = store;
        this.handled = handled;
        this.call = call;
    }

    // Rejects the call unless the query already answered it.
    @Override public final void run() {
        switch (this.kind) {
            case 0: {
                // compareAndSet lets only one side decrement pendingQueries, so the count drops
                // exactly once per query.
                if (this.handled.compareAndSet(false, true)) {
                    store.pendingQueries.decrementAndGet();
                    call.reject("Store query timed out", null, null, null);
                }
                return;
            }
            default: {
                if (this.handled.compareAndSet(false, true)) {
                    store.pendingQueries.decrementAndGet();
                    call.reject("Store query timed out", null, null, null);
                }
                return;
            }
        }
    }
}
