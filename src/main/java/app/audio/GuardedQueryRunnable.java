package app.audio;

import android.app.Activity;

/**
 * Deferred purchase start. It runs only while callback is still manager.pendingCallback; once a
 * newer attempt replaces it, this runnable does nothing and reports no error.
 */
public final class GuardedQueryRunnable
implements Runnable {
    public final IapManager manager;
    public final PurchaseResultListener callback;
    public final Activity activity;
    public final String productId, basePlanId, orderNo, region;
    public final boolean subscription;

    public GuardedQueryRunnable(IapManager manager, PurchaseResultListener callback, Activity activity, String productId, boolean subscription, String basePlanId, String orderNo, String region) {
        this.manager = manager;
        this.callback = callback;
        this.activity = activity;
        this.productId = productId;
        this.subscription = subscription;
        this.basePlanId = basePlanId;
        this.orderNo = orderNo;
        this.region = region;
    }

    @Override
    public final void run() {
        // The listener that guards the start also receives the purchase's result.
        if (manager.pendingCallback == callback) {
            manager.directPurchase(activity, productId, subscription, basePlanId, orderNo, region, callback);
        }
    }
}
