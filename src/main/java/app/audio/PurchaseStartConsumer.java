package app.audio;

import android.app.Activity;
import android.text.TextUtils;

import app.activityresult.TaskRunnable;
import app.store.PurchaseStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Launches a purchase flow, but only for a call that matches a stored order.
 */
public final class PurchaseStartConsumer implements Consumer {
    public final com.getcapacitor.z call;
    public final PurchaseStore store;
    public final j.h activity;

    public PurchaseStartConsumer(PurchaseStore store, com.getcapacitor.z call, j.h activity) {
        this.store = store;
        this.call = call;
        this.activity = activity;
    }

    @Override public final void accept(Object o) {
        PurchaseStore store = this.store;
        com.getcapacitor.z call = this.call;
        Activity activity = this.activity;
        Q3.l_2 product = (Q3.l_2) o;
        // The store lock turns the activeCall and state check, plus the switch to STARTED, into a
        // single step. Two calls therefore cannot both launch a flow for the same order.
        synchronized (store) {
            String orderNo = call.h("orderNo", null);
            com.getcapacitor.t_2 order = store.loadOrder(orderNo);
            JSONObject productInfo = PurchaseStore.describeProduct(product, call);
            int protocol = call.f(0, "protocol").intValue();
            // Protocol must be 1 or 2, and owner, attempt and productId must all match the stored
            // order. Any mismatch throws.
            if (protocol != 1 && protocol != 2
                    || !Objects.equals(call.h("owner", null), order.optString("owner"))
                    || !Objects.equals(call.h("attempt", null), order.optString("attempt"))
                    || !product.c.equals(order.optString("productId"))) {
                throw new IllegalArgumentException();
            } else if (store.activeCall == null && "PREPARED".equals(order.optString("state"))) {
                // The price and currency the caller expects must match the store's product.
                if (productInfo.optLong("minor") == call.e.optLong("expectedMinor")
                        && productInfo.optString("currency").equals(call.h("currency", null))) {
                    String token;
                    // Annual purchases pick an offer by base plan (default "year") and an optional
                    // offer id. Everything else looks up the offer by id.
                    if ("annual".equals(call.h("kind", null))) {
                        token = IapManager.selectOffer(product, call.h("basePlanId", "year"), call.h("offerId", null)).c;
                    } else {
                        token = PurchaseStore.findOffer(product, call.h("offerId", null)).d;
                    }
                    R2.l_2 paramsBuilder = new R2.l_2(8, false);
                    paramsBuilder.b = product;
                    if (product.a() != null) {
                        String defaultToken = product.a().d;
                        if (defaultToken != null) {
                            paramsBuilder.c = defaultToken;
                        }
                    }

                    // An empty or null token is rejected before the parameters are built.
                    if (TextUtils.isEmpty(token)) {
                        throw new IllegalArgumentException("offerToken can not be empty");
                    } else {
                        paramsBuilder.c = token;
                        if (paramsBuilder.b == null) throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
                        Q3.d_2 productParams = new Q3.d_2(paramsBuilder);
                        R2.n_2 flowBuilder = new R2.n_2();
                        Q3.e_2 updateParams = new Q3.e_2();
                        updateParams.a = 0;
                        updateParams.b = true;
                        flowBuilder.d = updateParams;
                        List productList = Collections.singletonList(productParams);
                        flowBuilder.c = new ArrayList(productList);
                        flowBuilder.b = orderNo;
                        flowBuilder.a = call.h("region", "global");
                        Q3.f_2 flowParams = flowBuilder.e();
                        // The order is saved as STARTED and the call is recorded before the launch
                        // is posted, so a repeat call gets PENDING.
                        order.h("state", "STARTED");
                        store.saveOrder(orderNo, order);
                        store.activeCall = call;
                        activity.runOnUiThread(new TaskRunnable(store, activity, flowParams, 17));
                    }
                    return;
                }
                // A price or currency mismatch throws.
                throw new IllegalArgumentException();
            } else {
                // If another call is active or the order is not PREPARED, this answers PENDING and
                // launches nothing.
                com.getcapacitor.t_2 pending = new com.getcapacitor.t_2();
                pending.h("status", "PENDING");
                call.k(pending);
            }
        }
    }
}
