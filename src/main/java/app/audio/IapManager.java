/*
 * Wraps a Play Billing client to query product details, start purchases and consume them, and
 * routes purchase updates back to a waiting listener. The constructor builds the client with this
 * object as its purchase listener, plus a PurchaseStore that shares the same client, a main-thread
 * handler and a preferences file of campaign orders. queryProductDetails and directPurchase hand
 * their async results to ProductListCallback and ProductDetailsCallback. onPurchasesUpdated first
 * lets the store claim its own orders, then matches the remaining purchases against
 * pendingRequest, or against pendingOrderId and pendingProductId, and resolves pendingCallback.
 * runWhenConnected starts the connection, runs a task only after setup succeeds, and keeps the
 * ready flag current.
 */
package app.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import android.app.Activity;

import app.store.PurchaseStore;
import app.tracking.ConsumeCallback;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.UnfetchedProduct;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public final class IapManager implements PurchasesUpdatedListener {
    private static final String TAG = "IAP";

    public static IapManager instance;

    public final Context appContext;
    public final BillingClient billingClient;
    public final PurchaseStore purchaseTracker;

    /**
     * Set to true by runWhenConnected after a successful setup and back to false on disconnect.
     */
    public boolean ready = false;

    public String pendingOrderId;

    /**
     * Product id that the matched purchase must contain; it is used together with pendingOrderId
     * only while pendingRequest is null.
     */
    public String pendingProductId;

    /**
     * When this is non-null, its "orderNo" and "oldPurchaseToken" values decide which purchase
     * resolves pendingCallback, and the callback is not cleared after it fires.
     */
    public volatile JSObject pendingRequest;

    /**
     * Listener for the purchase in progress; onPurchasesUpdated clears it after one result unless
     * pendingRequest is set.
     */
    public volatile PurchaseResultListener pendingCallback;

    /**
     * Picks the single offer of the given base plan and offer id and checks that its
     * pricing phases match the plan's billing period.
     */
    public static SubscriptionOfferDetails selectOffer(ProductDetails details, String basePlanId, String offerId) {
        // A product with no subscription offers, such as an "inapp" product, fails here.
        List<SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (offers == null) {
            throw new IllegalArgumentException();
        }
        SubscriptionOfferDetails match = null;
        for (SubscriptionOfferDetails offer : offers) {
            // Objects.equals lets a null offerId match the base plan's own entry, whose offer id
            // is null.
            if (basePlanId.equals(offer.getBasePlanId()) && Objects.equals(offerId, offer.getOfferId())) {
                // A second entry with the same base plan and offer id is rejected instead of
                // picking one of them.
                if (match != null) {
                    throw new IllegalArgumentException();
                }
                match = offer;
            }
        }
        if (match == null) {
            throw new IllegalArgumentException();
        }
        List<PricingPhase> phases = match.getPricingPhases().getPricingPhaseList();
        // Example: basePlanId "year" with offerId "intro" needs exactly two phases, both "P1Y",
        // and the first must have a cycle count of 1. A plain plan with a null offerId needs
        // exactly one phase.
        if (phases.size() != (offerId == null ? 1 : 2)) {
            throw new IllegalArgumentException();
        }
        for (PricingPhase phase : phases) {
            // Any basePlanId other than "month" is held to a yearly period.
            if (!("month".equals(basePlanId) ? "P1M" : "P1Y").equals(phase.getBillingPeriod())) {
                throw new IllegalArgumentException();
            }
        }
        // When an offer id is given, the first phase must last exactly one billing cycle.
        if (offerId != null && phases.get(0).getBillingCycleCount() != 1) {
            throw new IllegalArgumentException();
        }
        // In every case, the last phase must renew without end (recurrence mode 1).
        if (phases.get(phases.size() - 1).getRecurrenceMode() != 1) {
            throw new IllegalArgumentException();
        }
        return match;
    }

    /**
     * Maps Play Billing response codes to readable text; any code not listed falls through to the
     * default branch, which includes the number.
     */
    public static String billingErrorMessage(int code) {
        return switch (code) {
            case 1 -> "User pressed back or canceled a dialog";
            case 6 -> "Fatal error during the API action";
            case -2 -> "Requested feature is not supported by Play Store";
            case 7 -> "User already owns this item";
            case 3 -> "Billing API version is not supported for the type requested";
            case 5 -> "Invalid arguments provided to the API";
            case 4 -> "Product is not available for purchase";
            case -1 -> "Play Store service is not connected now";
            case 8 -> "User does not own this item";
            case -3 -> "The request has reached the maximum timeout before Google Play responds";
            case 2 -> "Network connection is down";
            default -> "Unknown error code: " + code;
        };
    }

    /**
     * Logs one warning per product the query could not fetch, with its status code; it does
     * nothing when the list is null.
     */
    public static void logUnavailableProducts(QueryProductDetailsResult result) {
        List<UnfetchedProduct> unfetched = result.getUnfetchedProductList();
        if (unfetched != null) {
            for (UnfetchedProduct product : unfetched) {
                Log.w(TAG, "Product details unavailable: productId=" + product.getProductId() + ", productType=" + product.getProductType()
                        + ", statusCode=" + product.getStatusCode());
            }
        }
    }

    /** Converts the phase's price in micros to the currency's minor units. */
    public static long priceInMinorUnits(PricingPhase phase) {
        return priceInMinorUnits(phase.getPriceAmountMicros(), phase.getPriceCurrencyCode());
    }

    /** Converts a price in micros to the currency's minor units. */
    public static long priceInMinorUnits(long micros, String currency) {
        // Currency.getInstance throws IllegalArgumentException for a code it does not know.
        int defaultFractionDigits = Currency.getInstance(currency).getDefaultFractionDigits();
        // BigDecimal.valueOf(micros, 6) reads the amount as micros / 10^6. Example: 4990000 USD
        // with 2 digits gives 4.990000, then 499.0000, then 499. For 150000000 JPY with 0 digits
        // the result is 150. longValueExact throws ArithmeticException when a nonzero fraction
        // remains, as for 4995000 USD, which gives 499.5.
        return BigDecimal.valueOf(micros, 6).movePointRight(defaultFractionDigits).longValueExact();
    }

    /**
     * Gives callers a list they can iterate without a null check.
     */
    public static List<ProductDetails> listOrEmpty(QueryProductDetailsResult result) {
        List<ProductDetails> list = result.getProductDetailsList();
        return list != null ? list : Collections.emptyList();
    }

    public void consumePurchase(String purchaseToken, ConsumeCallback callback) {
        try {
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
            // The result of the consume arrives later through the callback.
            billingClient.consumeAsync(params, callback);
        } catch (Exception e) {
            // Only exceptions thrown while building the params or making the call end up here;
            // they reject the callback's call with code "-1".
            callback.call.reject(e.getMessage(), String.valueOf(-1), null, null);
        }
    }

    public IapManager(Context context) {
        this.appContext = context.getApplicationContext();
        // Auto reconnection and pending one-time purchases are enabled, so purchases in state 2
        // can reach onPurchasesUpdated.
        this.billingClient = BillingClient.newBuilder(this.appContext)
                .setListener(this)
                .enableAutoServiceReconnection()
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        // The dispatcher gets this manager and serves as the tracker's query executor.
        CallbackDispatcher dispatcher = new CallbackDispatcher(2, this);
        PurchaseStore tracker = new PurchaseStore();
        tracker.handler = new Handler(Looper.getMainLooper());
        tracker.pendingQueries = new AtomicInteger();
        tracker.billingClient = this.billingClient;
        tracker.queryExecutor = dispatcher;
        // onPurchasesUpdated filters purchases against the keys stored in this file.
        tracker.pendingOrders = this.appContext.getSharedPreferences("native_campaign_purchase", Context.MODE_PRIVATE);
        this.purchaseTracker = tracker;
    }

    public void queryProductDetails(PluginCall call, ArrayList<String> productIds, boolean isSubscription) {
        ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
        String productType = isSubscription ? "subs" : "inapp";
        for (String productId : productIds) {
            // Null and blank ids are skipped instead of failing the whole query; all kept ids
            // share one product type.
            if (productId != null && !productId.trim().isEmpty()) {
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId).setProductType(productType).build());
            }
        }
        if (products.isEmpty()) {
            // The call is rejected with no async query when nothing valid remains.
            call.reject("必须提供至少一个有效productId", null, null, null);
        } else {
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
            billingClient.queryProductDetailsAsync(params, new ProductListCallback(this, isSubscription, call));
        }
    }

    public void directPurchase(Activity activity, String productId, boolean isSubscription, String basePlanId,
                               String orderNo, String region, PurchaseResultListener callback) {
        // Reads pendingRequest once, before the async query, so the callback receives the value
        // present at call time even if the field changes later.
        JSObject request = pendingRequest;
        Log.i(TAG, "directPurchase : " + productId + ", isSubscription: " + isSubscription);
        QueryProductDetailsParams.Product item = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId).setProductType(isSubscription ? "subs" : "inapp").build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(item)).build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsCallback(this, callback, isSubscription, productId,
                basePlanId, request, orderNo, region, activity));
    }

    @Override
    public synchronized void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        List<Purchase> filtered;
        if (this.purchaseTracker != null) {
            filtered = new ArrayList<>();
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    String orderNo = purchase.getAccountIdentifiers() == null ? null : purchase.getAccountIdentifiers().getObfuscatedProfileId();
                    // A purchase is dropped here only when its profile id (the order number) is
                    // stored in the tracker's preferences and its products include the stored
                    // productId. All other purchases pass through.
                    if (orderNo == null || !purchaseTracker.pendingOrders.contains(orderNo)
                            || !purchase.getProducts().contains(purchaseTracker.readOrder(orderNo).optString("productId"))) {
                        filtered.add(purchase);
                    }
                }
            }
            // The tracker always sees the unfiltered list. When handlePurchases returns true and
            // no purchase survived the filter, the update ends here and pendingCallback is left
            // untouched.
            if (this.purchaseTracker.handlePurchases(result, purchases) && filtered.isEmpty()) {
                return;
            }
            // A null list stays null, so the failure branch below still runs for it.
            if (purchases != null) {
                purchases = filtered;
            }
        }
        int purchaseCount = purchases == null ? 0 : purchases.size();
        Log.d(TAG, "onPurchasesUpdated responseCode=" + result.getResponseCode() + ", purchaseCount=" + purchaseCount);
        // A non-zero response code or a null list counts as failure; with no pending listener it
        // is only logged.
        if (result.getResponseCode() != 0 || purchases == null) {
            Log.d(TAG, "Purchase failed: code=" + result.getResponseCode() + ", msg=" + result.getDebugMessage());
            if (this.pendingCallback != null) {
                PurchaseResultListener cb = this.pendingCallback;
                // While a pendingRequest exists, the listener stays in place after an error, so it
                // can still receive later updates.
                if (this.pendingRequest == null) {
                    this.pendingCallback = null;
                }
                cb.onError(result.getResponseCode(), result.getDebugMessage());
                return;
            }
            return;
        }
        Iterator<Purchase> it = purchases.iterator();
        while (it.hasNext()) {
            Purchase purchase = it.next();
            String orderId = purchase.getAccountIdentifiers() == null ? null : purchase.getAccountIdentifiers().getObfuscatedProfileId();
            int state = purchase.getPurchaseState();
            // State 1 is a completed purchase; state 2 (pending) records no route.
            if (state == 1) {
                // Only state 1 purchases are written to the "native_annual_switch" preferences,
                // keyed by the order number.
                RoutePrefs.saveRoute(appContext.getSharedPreferences("native_annual_switch", Context.MODE_PRIVATE), orderId, purchase.getPurchaseToken());
            }
            // Every purchase is checked against the same listener, but a null listener means the
            // purchase is only recorded.
            PurchaseResultListener callback = this.pendingCallback;
            if (callback != null) {
                if (this.pendingRequest != null) {
                    // With a pending request, the callback is resolved only by the purchase whose
                    // order number equals orderNo and whose token differs from oldPurchaseToken.
                    if (!this.pendingRequest.optString("orderNo").equals(orderId)) {
                        continue;
                    }
                    // Skipping the old token keeps the purchase being replaced from resolving the
                    // listener.
                    if (this.pendingRequest.optString("oldPurchaseToken").equals(purchase.getPurchaseToken())) {
                        continue;
                    }
                } else {
                    String expectedOrderId = this.pendingOrderId;
                    if (expectedOrderId == null || !expectedOrderId.equals(orderId)) {
                        continue;
                    }
                    if (!purchase.getProducts().contains(this.pendingProductId)) {
                        continue;
                    }
                }
                // Purchases in any other state match but fire nothing.
                if (state == 1 || state == 2) {
                    String orderInfo = purchase.getOrderId();
                    // An empty order id is turned into null; it is only logged.
                    if (TextUtils.isEmpty(orderInfo)) {
                        orderInfo = null;
                    }
                    Log.d(TAG, "Purchase update: state=" + state + ", orderId=" + orderInfo);
                    if (this.pendingRequest == null) {
                        this.pendingCallback = null;
                    }
                    // A pending purchase is reported through onError with code 0 and
                    // "PURCHASE_PENDING" rather than through onPurchase.
                    if (state == 1) {
                        callback.onPurchase(purchase);
                    } else {
                        callback.onError(0, "PURCHASE_PENDING");
                    }
                }
            }
        }
    }

    public void runWhenConnected(Runnable runnable) {
        // Each call starts a new connection attempt; the runnable runs only on response code 0 and
        // is dropped on any other result.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    ready = true;
                    runnable.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Disconnection only clears the flag; a runnable that has not run yet is not
                // retried here.
                ready = false;
            }
        });
    }
}
