package app.audio;

import com.getcapacitor.PluginCall;

import java.util.ArrayList;

/**
 * Deferred product-details query. The constructor fixes kind together with the field types it
 * needs.
 */
public final class DeferredCallRunnable
implements Runnable {
    public final int kind;
    public final Object target;          // IapManager
    public final Object argument;        // PluginCall
    public final Object extra;           // ArrayList (ids)
    public final boolean flag;           // inapp/subs flag

    public DeferredCallRunnable(IapManager manager, PluginCall call, ArrayList ids, boolean subscription) {
        this.kind = 0;
        this.target = manager;
        this.argument = call;
        this.extra = ids;
        this.flag = subscription;
    }

    @Override
    public final void run() {
        Object argument = this.argument;
        Object extra = this.extra;
        boolean flag = this.flag;
        Object target = this.target;
        int kind = this.kind;

        switch (kind) {
                    // Runs the product-details query with the ids and subscription flag captured
                    // at construction.
                    default:
                        PluginCall configureCallResult = (PluginCall) argument;
                        ArrayList productIds = (ArrayList) extra;
                        boolean isSubscription = flag;
                        IapManager manager = (IapManager) target;
                        manager.queryProductDetails(configureCallResult, productIds, isSubscription);
        }
    }
}
