/*
 * Starts a Play Billing purchase once the product details for a prepared order arrive. Under the
 * store's lock it reads the order record for the call's orderNo and checks that protocol, owner,
 * attempt and productId match it. Only when no purchase call is active and the order is PREPARED
 * with a matching price does it pick an offer token, mark the order STARTED, make the call the
 * store's active call and launch the billing flow on the UI thread. Mismatches throw
 * IllegalArgumentException, while an active call or a non-PREPARED order resolves PENDING.
 */
package app.audio;

import android.app.Activity;
import android.text.TextUtils;

import app.store.PurchaseStore;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Collections;
import java.util.Objects;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class PurchaseStartConsumer implements Consumer {
    public final PluginCall call;
    public final PurchaseStore store;
    public final Activity activity;

    public PurchaseStartConsumer(PurchaseStore store, PluginCall call, Activity activity) {
        this.store = store;
        this.call = call;
        this.activity = activity;
    }

    @Override public final void accept(Object o) {
        ProductDetails product = (ProductDetails) o;
        // Locking the store makes the check of activeCall and order state, and their update, a
        // single step against other starts that lock the same store.
        synchronized (store) {
            String orderNo = call.getString("orderNo", null);
            JSObject order = store.readOrder(orderNo);
            JSONObject productInfo = PurchaseStore.describeProduct(product, call);
            int protocol = call.getInt("protocol", 0);
            // Because && binds tighter than ||, the first test reads (protocol != 1 && protocol !=
            // 2), so only protocols 1 and 2 pass.
            if (protocol != 1 && protocol != 2
                    || !Objects.equals(call.getString("owner", null), order.optString("owner"))
                    || !Objects.equals(call.getString("attempt", null), order.optString("attempt"))
                    || !product.getProductId().equals(order.optString("productId"))) {
                throw new IllegalArgumentException();
            } else if (store.activeCall == null && "PREPARED".equals(order.optString("state"))) {
                // The price and currency the caller expects must match the store's product.
                if (productInfo.optLong("minor") == call.getData().optLong("expectedMinor")
                        && productInfo.optString("currency").equals(call.getString("currency", null))) {
                    String token;
                    if ("annual".equals(call.getString("kind", null))) {
                        // Annual purchases choose by base plan (default "year") plus an optional
                        // offerId; other kinds look up the offer by offerId alone.
                        token = IapManager.selectOffer(product, call.getString("basePlanId", "year"), call.getString("offerId", null)).getOfferToken();
                    } else {
                        token = PurchaseStore.findOffer(product, call.getString("offerId", null)).getOfferToken();
                    }

                    if (TextUtils.isEmpty(token)) {
                        throw new IllegalArgumentException("offerToken can not be empty");
                    } else {
                        ProductDetailsParams productParams = ProductDetailsParams.newBuilder()
                                .setProductDetails(product).setOfferToken(token).build();
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(Collections.singletonList(productParams))
                                .setObfuscatedProfileId(orderNo)
                                .setObfuscatedAccountId(call.getString("region", "global"))
                                .build();
                        // The order is saved as STARTED and the call is parked before launch. A
                        // concurrent start then finds activeCall set and gets PENDING, and a
                        // purchase query reports the order as PENDING.
                        order.put("state", "STARTED");
                        store.saveOrder(orderNo, order);
                        store.activeCall = call;
                        activity.runOnUiThread(() -> {
                            BillingResult launched = store.billingClient.launchBillingFlow(activity, flowParams);
                            // Only a failed launch is answered from here; the flow's outcome comes
                            // through onPurchasesUpdated.
                            if (launched.getResponseCode() != 0) {
                                store.handlePurchases(launched, null);
                            }
                        });
                    }
                    return;
                }
                throw new IllegalArgumentException();
            } else {
                // A second start while a purchase is in flight, or one for an order already past
                // PREPARED, resolves PENDING instead of opening another flow.
                JSObject pending = new JSObject();
                pending.put("status", "PENDING");
                call.resolve(pending);
            }
        }
    }
}
