/*
 * Wraps one IapManager.queryProductDetails call as a Runnable, so it can be posted and run later
 * with the same call, id list and flag.
 */
package app.audio;

import com.getcapacitor.PluginCall;

import java.util.ArrayList;

/**
 * Deferred product-details query, with the ids and subscription flag captured at construction.
 */
public final class DeferredCallRunnable
implements Runnable {
    public final int kind;
    public final IapManager manager;
    public final PluginCall call;
    public final ArrayList<String> productIds;
    public final boolean subscription;

    public DeferredCallRunnable(IapManager manager, PluginCall call, ArrayList<String> productIds, boolean subscription) {
        this.kind = 0;
        this.manager = manager;
        this.call = call;
        // The list is stored by reference, so changes made to it before run executes reach the
        // query.
        this.productIds = productIds;
        this.subscription = subscription;
    }

    @Override
    public final void run() {
        manager.queryProductDetails(call, productIds, subscription);
    }
}
