package app.audio;

import app.callbacks.PluginCallResponder;

import java.util.Collections;

public final class BillingTask implements Runnable {
    public final com.getcapacitor.z call;
    public final IapManager billing;

    public final int kind;

    public BillingTask(IapManager manager, com.getcapacitor.z c, int kind) {
        this.kind = kind;
        this.billing = manager;
        this.call = c;
    }

    @Override public final void run() {
        switch (this.kind) {
            case 0 -> {
                Q3.b_2 billingClient = billing.billingClient;
                PluginCallResponder callback = new PluginCallResponder(call, 4);
                // When this returns null, the callback is answered at once with the result of k(),
                // so it is never left waiting.
                if (Q3.b_2.g(new Q3.t_2(billingClient, 0, callback), 30000L, new G.h(billingClient, 12, callback), billingClient.h(), billingClient.f()) == null) {
                    Q3.g_2 unavailable = billingClient.k();
                    billingClient.s(25, 13, unavailable);
                    callback.a(unavailable);
                }
            }
            default -> {
                IapManager manager = billing;
                Q3.b_2 billingClient = manager.billingClient;
                A4.H_2 queryBuilder = new A4.H_2(15, false);
                R2.v_2 productBuilder = new R2.v_2(8);
                // Queries one subscription product. A missing productId becomes "". The answer
                // goes to PlaybackCompletion.
                String productId = call.h("productId", "");
                productBuilder.b = productId;
                productBuilder.c = "subs";
                queryBuilder.v(Collections.singletonList(productBuilder.f()));
                billingClient.d(queryBuilder.n(), new PlaybackCompletion(manager, call));
            }
        }
    }
}
