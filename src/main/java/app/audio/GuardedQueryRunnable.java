package app.audio;

import android.app.Activity;

/**
 * Deferred purchase start. It runs only while request is still plugin.pendingCallback; once a
 * newer attempt replaces it, this runnable does nothing and reports no error.
 */
public final class GuardedQueryRunnable
implements Runnable {
    public final IapManager plugin;
    public final PurchaseResultListener request;
    public final Activity call;
    public final String productId, basePlanId, offerId, obfuscatedAccountId;
    public final boolean flag;

    public GuardedQueryRunnable(IapManager plugin, PurchaseResultListener request, Activity call, String productId, boolean flag, String basePlanId, String offerId, String obfuscatedAccountId) {
        this.plugin = plugin;
        this.request = request;
        this.call = call;
        this.productId = productId;
        this.flag = flag;
        this.basePlanId = basePlanId;
        this.offerId = offerId;
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    @Override
    public final void run() {
        IapManager plugin = this.plugin;
        PurchaseResultListener request = this.request;

        // request is also passed on as the callback for the purchase.
        if (plugin.pendingCallback == request) {
            Activity call = this.call;
            String productId = this.productId;
            boolean subscription = this.flag;
            String basePlanId = this.basePlanId;
            String offerId = this.offerId;
            String obfuscatedAccountId = this.obfuscatedAccountId;

            plugin.directPurchase(call, productId, subscription, basePlanId, offerId, obfuscatedAccountId, request);
        }
    }
}
