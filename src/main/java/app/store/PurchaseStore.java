package app.store;

import android.content.SharedPreferences;
import android.os.Handler;

import app.audio.CallbackDispatcher;
import app.audio.IapManager;
import app.audio.QueryTimeoutTask;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Campaign purchases: the stored orders ("native_campaign_purchase", one JSON object per order
 * number), the store queries they need and the purchases that answer them. IapManager sets the
 * public fields.
 */
public final class PurchaseStore {
    public Handler handler;
    /** Store queries in flight; at most four run at once. */
    public AtomicInteger pendingQueries;
    public BillingClient billingClient;
    /** Runs a query now when billing is connected, else once it is. */
    public CallbackDispatcher queryExecutor;
    public SharedPreferences pendingOrders;
    /** The purchaseCampaign call whose flow runs; it stays until finishCampaignPurchase. */
    public PluginCall activeCall;

    /** The stored order, or an empty object when there is none or it cannot be read. */
    public JSObject readOrder(String orderNo) {
        try {
            return new JSObject(pendingOrders.getString(orderNo, "{}"));
        } catch (Exception e) {
            return new JSObject();
        }
    }

    public void saveOrder(String orderNo, JSONObject order) {
        pendingOrders.edit().putString(orderNo, order.toString()).commit();
    }

    /** Queries the call's one campaign product and hands it to the consumer. */
    public void withCampaignProduct(PluginCall call, Consumer consumer) {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(call.getString("productId", null))
                .setProductType("annual".equals(call.getString("kind", null)) ? "subs" : "inapp")
                .build();
        queryProducts(call, Collections.singletonList(product), new CallbackDispatcher(1, consumer));
    }

    /**
     * Queries the products and hands the found ones to the consumer. The answer and the 15 s
     * timeout race for the call; exactly one of them settles it.
     */
    public void queryProducts(PluginCall call, List<QueryProductDetailsParams.Product> products, Consumer consumer) {
        if (pendingQueries.incrementAndGet() > 4) {
            pendingQueries.decrementAndGet();
            call.reject("Store query busy", null, null, null);
            return;
        }
        AtomicBoolean finished = new AtomicBoolean();
        QueryTimeoutTask timeout = new QueryTimeoutTask(this, finished, call, 1);
        handler.postDelayed(timeout, 15000L);
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        queryExecutor.accept((Runnable) () -> billingClient.queryProductDetailsAsync(params, (result, details) -> {
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            handler.removeCallbacks(timeout);
            pendingQueries.decrementAndGet();
            if (result.getResponseCode() != 0) {
                call.reject("Store query unavailable", null, null, null);
                return;
            }
            try {
                consumer.accept(IapManager.listOrEmpty(details));
            } catch (Exception e) {
                call.reject("Campaign product is unavailable", null, null, null);
            }
        }));
    }

    /**
     * {productId, minor, currency} of the call's offer; an annual product also gives the renewal
     * price of its last pricing phase.
     */
    public static JSObject describeProduct(ProductDetails product, PluginCall call) {
        JSObject description = new JSObject();
        description.put("productId", product.getProductId());
        if ("annual".equals(call.getString("kind", null))) {
            List<PricingPhase> phases = IapManager.selectOffer(product, call.getString("basePlanId", "year"),
                    call.getString("offerId", null)).getPricingPhases().getPricingPhaseList();
            description.put("minor", IapManager.priceInMinorUnits(phases.get(0)));
            description.put("renewalMinor", IapManager.priceInMinorUnits(phases.get(phases.size() - 1)));
            description.put("currency", phases.get(0).getPriceCurrencyCode());
        } else {
            OneTimePurchaseOfferDetails offer = findOffer(product, call.getString("offerId", null));
            description.put("minor", IapManager.priceInMinorUnits(offer.getPriceAmountMicros(), offer.getPriceCurrencyCode()));
            description.put("currency", offer.getPriceCurrencyCode());
        }
        return description;
    }

    /** The one one-time offer with this offer id (null for the base offer). */
    public static OneTimePurchaseOfferDetails findOffer(ProductDetails product, String offerId) {
        List<OneTimePurchaseOfferDetails> offers = product.getOneTimePurchaseOfferDetailsList();
        OneTimePurchaseOfferDetails match = null;
        if (offers != null) {
            for (OneTimePurchaseOfferDetails offer : offers) {
                if (Objects.equals(offer.getOfferId(), offerId)) {
                    if (match != null) {
                        throw new IllegalArgumentException();
                    }
                    match = offer;
                }
            }
        }
        if (match == null) {
            throw new IllegalArgumentException();
        }
        return match;
    }

    /**
     * Takes a purchase update. Purchases of stored orders (matched on the order number in the
     * profile id and on the product) get their token stored, and the running campaign call is
     * answered. A failed flow cancels the running order and rejects its call. Returns true when a
     * campaign purchase or flow was handled.
     */
    public synchronized boolean handlePurchases(BillingResult result, List<Purchase> purchases) {
        String activeOrder = activeCall == null ? null : activeCall.getString("orderNo", null);
        if (result.getResponseCode() != 0) {
            if (activeCall == null) {
                return false;
            }
            JSObject order = readOrder(activeOrder);
            order.put("state", "CANCELED");
            saveOrder(activeOrder, order);
            PluginCall call = activeCall;
            activeCall = null;
            call.reject(result.getDebugMessage(), String.valueOf(result.getResponseCode()));
            return true;
        }
        boolean handled = false;
        for (Purchase purchase : purchases == null ? Collections.<Purchase>emptyList() : purchases) {
            AccountIdentifiers ids = purchase.getAccountIdentifiers();
            String orderNo = ids == null ? null : ids.getObfuscatedProfileId();
            if (orderNo == null || !pendingOrders.contains(orderNo)) {
                continue;
            }
            JSObject order = readOrder(orderNo);
            if (!purchase.getProducts().contains(order.optString("productId"))) {
                continue;
            }
            order.put("purchaseToken", purchase.getPurchaseToken());
            saveOrder(orderNo, order);
            handled = true;
            if (orderNo.equals(activeOrder)) {
                JSObject answer = new JSObject();
                answer.put("status", purchase.getPurchaseState() == 1 ? "PURCHASED" : "PENDING");
                answer.put("purchaseToken", purchase.getPurchaseToken());
                activeCall.resolve(answer);
            }
        }
        return handled;
    }
}
