package app.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.activityresult.ProductParams;
import app.config.PendingPurchasesSupport;
import app.purchases.PurchaseTracker;
import app.activityresult.MultiplexHandler;
import app.results.QueryResult;
import app.shared.BarcodeDecoder;
import app.shared.ConnectionTask;
import app.tracking.ConsumeCallback;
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

public final class IapManager {
    private static final String TAG = "IAP";

    public static IapManager instance;

    public final Context appContext;
    public final Q3.b_2 billingClient;
    public final PurchaseTracker purchaseTracker;

    public boolean ready = false;

    /**
     * This and pendingProductId are used for matching only when pendingRequest is null.
     */
    public String pendingOrderId;

    public String pendingProductId;

    /**
     * When this is non-null, onPurchasesUpdated matches purchases by its orderNo and keeps
     * pendingCallback registered after each result.
     */
    public volatile JSObject pendingRequest;

    public volatile Callback pendingCallback;

    /**
     * Picks the single offer of the given base plan and offer id and checks that its
     * pricing phases match the plan's billing period.
     */
    public static Q3.k findSubscriptionOffer(Q3.l_2 details, String basePlanId, String offerId) {
        List offers = details.i;
        if (offers == null) {
            throw new IllegalArgumentException();
        }
        Q3.k match = null;
        for (Q3.k offer : (List<Q3.k>) offers) {
            if (basePlanId.equals(offer.a) && Objects.equals(offerId, offer.b)) {
                // Exactly one offer may match, and a second match is rejected as ambiguous.
                if (match != null) {
                    throw new IllegalArgumentException();
                }
                match = offer;
            }
        }
        if (match == null) {
            throw new IllegalArgumentException();
        }
        ArrayList phases = match.d.a;
        // A base plan without an offer id must have one phase, and one with an offer id must have
        // two.
        if (phases.size() != (offerId == null ? 1 : 2)) {
            throw new IllegalArgumentException();
        }
        for (Q3.j_2 phase : (ArrayList<Q3.j_2>) phases) {
            // Any base plan id other than "month" is checked against "P1Y".
            if (!("month".equals(basePlanId) ? "P1M" : "P1Y").equals(phase.c)) {
                throw new IllegalArgumentException();
            }
        }
        // When an offer id is given, the first phase must have d equal to 1.
        if (offerId != null && ((Q3.j_2) phases.get(0)).d != 1) {
            throw new IllegalArgumentException();
        }
        // In every case, the last phase must have e equal to 1.
        if (((Q3.j_2) phases.get(phases.size() - 1)).e != 1) {
            throw new IllegalArgumentException();
        }
        return match;
    }

    /**
     * Unlisted codes still produce a message that carries the number.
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

    public static void logUnfetchedProducts(QueryResult result) {
        List unfetched = (List) result.unfetchedProducts;
        if (unfetched != null) {
            for (Object item : unfetched) {
                Q3.q_2 product = (Q3.q_2) item;
                Log.w(TAG, "Product details unavailable: productId=" + product.b + ", productType=" + product.c
                        + ", statusCode=" + product.d);
            }
        }
    }

    /** Converts the phase's price in micros to the currency's minor units. */
    public static long priceInMinorUnits(Q3.j_2 phase) {
        // Currency.getInstance throws IllegalArgumentException for an unknown currency code.
        int defaultFractionDigits = Currency.getInstance(phase.b).getDefaultFractionDigits();
        // For example, 4990000 micros in a currency with two fraction digits becomes 4.990000,
        // then 499.0000, and 499 is returned. A leftover fraction, such as 4995000 giving 499.5,
        // makes longValueExact throw ArithmeticException.
        return BigDecimal.valueOf(phase.a, 6).movePointRight(defaultFractionDigits).longValueExact();
    }

    public static List listOrEmpty(QueryResult result) {
        List list = (List) result.items;
        // Callers always get a non-null list, but the empty one cannot be modified.
        return list != null ? list : Collections.emptyList();
    }

    public void consumePurchase(String purchaseToken, ConsumeCallback callback) {
        try {
            Q3.h params = new Q3.h();
            params.a = purchaseToken;
            billingClient.a(params, new ProductParams(26, callback));
        } catch (Exception e) {
            // Exceptions thrown while starting the consume are reported through the same listener
            // with code "-1".
            callback.listener.reject(e.getMessage(), String.valueOf(-1), null, null);
        }
    }

    public IapManager(Context context) {
        this.appContext = context.getApplicationContext();
        Q3.a_2 builder = new Q3.a_2(this.appContext);
        builder.c = this;
        builder.d = true;
        builder.a = new PendingPurchasesSupport(5);
        if (this.appContext == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        if (builder.c == null) {
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }
        if (builder.a == null) {
            throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
        }
        Q3.b_2 client;
        if (builder.c != null) {
            PendingPurchasesSupport pendingPurchases = builder.a;
            IapManager listener = builder.c;
            client = builder.a()
                    ? new Q3.A_2(pendingPurchases, this.appContext, listener, builder)
                    : new Q3.b_2(pendingPurchases, this.appContext, listener, builder);
        } else {
            PendingPurchasesSupport pendingPurchases = builder.a;
            client = builder.a()
                    ? new Q3.A_2(pendingPurchases, this.appContext, builder)
                    : new Q3.b_2(pendingPurchases, this.appContext, builder);
        }
        this.billingClient = client;
        CallbackDispatcher dispatcher = new CallbackDispatcher(2, this);
        PurchaseTracker tracker = new PurchaseTracker();
        tracker.handler = new Handler(Looper.getMainLooper());
        tracker.counter = new AtomicInteger();
        tracker.billingClient = this.billingClient;
        tracker.callback = dispatcher;
        // Mode 0 is MODE_PRIVATE. onPurchasesUpdated filters purchases against the keys stored in
        // this file.
        tracker.prefs = this.appContext.getSharedPreferences("native_campaign_purchase", 0);
        this.purchaseTracker = tracker;
    }

    public void queryProductDetails(PluginCall call, ArrayList<String> productIds, boolean isSubscription) {
        ArrayList products = new ArrayList<>();
        String productType = isSubscription ? "subs" : "inapp";
        for (String productId : productIds) {
            // Null and blank ids are skipped, and the call is rejected if none remain.
            if (productId != null && !productId.trim().isEmpty()) {
                BarcodeDecoder item = new BarcodeDecoder(8);
                item.productId = productId;
                item.productType = productType;
                products.add(item.build());
            }
        }
        if (products.isEmpty()) {
            call.reject("必须提供至少一个有效productId", null, null, null);
        } else {
            MultiplexHandler handler = new MultiplexHandler(15, false);
            handler.setProductList(products);
            ProductParams params = handler.build();
            billingClient.d(params, new ProductListCallback(this, isSubscription, call));
        }
    }

    public void directPurchase(j.h plugin, String productId, boolean isSubscription, String obfuscatedAccountId,
                               String obfuscatedProfileId, String oldPurchaseToken, Callback callback) {
        // The pending request is read once here and that snapshot is passed to the details
        // callback.
        JSObject request = pendingRequest;
        Log.i(TAG, "directPurchase : " + productId + ", isSubscription: " + isSubscription);
        ArrayList products = new ArrayList<>();
        BarcodeDecoder item = new BarcodeDecoder(8);
        item.productId = productId;
        item.productType = isSubscription ? "subs" : "inapp";
        products.add(item.build());
        MultiplexHandler handler = new MultiplexHandler(15, false);
        handler.setProductList(products);
        ProductParams params = handler.build();
        billingClient.d(params, new ProductDetailsCallback(this, callback, isSubscription, productId,
                obfuscatedAccountId, request, obfuscatedProfileId, oldPurchaseToken, plugin));
    }

    /**
     * Synchronized so that concurrent updates cannot interleave their reads and clears of the
     * pending fields.
     */
    public synchronized void onPurchasesUpdated(Q3.g_2 result, List<Q3.n_2> purchases) {
        List<Q3.n_2> filtered;
        if (this.purchaseTracker != null) {
            filtered = new ArrayList<>();
            if (purchases != null) {
                for (Q3.n_2 purchase : purchases) {
                    PurchaseTracker tracker = this.purchaseTracker;
                    String purchaseToken = purchase.a() == null ? null : purchase.a().b;
                    // A purchase is dropped here only when its a().b key is stored in the
                    // tracker's preferences and its products include the stored productId. All
                    // other purchases pass through.
                    if (purchaseToken == null || !((SharedPreferences) tracker.prefs).contains(purchaseToken)
                            || !purchase.b().contains(tracker.getStoredPurchase(purchaseToken).optString("productId"))) {
                        filtered.add(purchase);
                    }
                }
            }
            // The tracker always gets the full, unfiltered list. When it reports the update
            // handled and nothing survived filtering, the pending callback is left untouched.
            if (this.purchaseTracker.handlePurchases(result, purchases) && filtered.isEmpty()) {
                return;
            }
            if (purchases != null) {
                // A null list stays null, so the failure branch below still runs.
                purchases = filtered;
            }
        }
        int purchaseCount = purchases == null ? 0 : purchases.size();
        Log.d(TAG, "onPurchasesUpdated responseCode=" + result.a + ", purchaseCount=" + purchaseCount);
        if (result.a != 0 || purchases == null) {
            Log.d(TAG, "Purchase failed: code=" + result.a + ", msg=" + result.c);
            if (this.pendingCallback != null) {
                Callback cb = this.pendingCallback;
                // With a pending request, the callback stays registered after an error, so later
                // updates for the same request can still reach it.
                if (this.pendingRequest == null) {
                    this.pendingCallback = null;
                }
                cb.onError(result.a, result.c);
                return;
            }
            return;
        }
        Iterator<Q3.n_2> it = purchases.iterator();
        while (it.hasNext()) {
            Q3.n_2 purchase2 = it.next();
            String orderId = purchase2.a() == null ? null : purchase2.a().b;
            // A purchaseState of 4 maps to 2 and is reported as PURCHASE_PENDING. Any other value,
            // or a missing one, counts as 1.
            int state = purchase2.c.optInt("purchaseState", 1) != 4 ? 1 : 2;
            if (state == 1) {
                // Only state 1 purchases are written to the "native_annual_switch" preferences,
                // keyed by a().b.
                RoutePrefs.saveRoute(appContext.getSharedPreferences("native_annual_switch", 0), orderId, purchase2.c());
            }
            // This is re-read for each purchase, so once it is cleared below, later purchases in
            // the same update reach no callback.
            Callback callback = this.pendingCallback;
            if (callback != null) {
                if (this.pendingRequest != null) {
                    // With a pending request, the callback is resolved only by the purchase whose
                    // a().b equals orderNo and whose c() differs from oldPurchaseToken.
                    if (!this.pendingRequest.optString("orderNo").equals(orderId)) {
                        continue;
                    }
                    if (this.pendingRequest.optString("oldPurchaseToken").equals(purchase2.c())) {
                        continue;
                    }
                } else {
                    // Without a request, both pendingOrderId and pendingProductId must match. If
                    // pendingOrderId is null, nothing matches.
                    String expectedOrderId = this.pendingOrderId;
                    if (expectedOrderId == null || !expectedOrderId.equals(orderId)) {
                        continue;
                    }
                    if (!purchase2.b().contains(this.pendingProductId)) {
                        continue;
                    }
                }
                if (state == 1 || state == 2) {
                    String orderInfo = purchase2.c.optString("orderId");
                    if (TextUtils.isEmpty(orderInfo)) {
                        orderInfo = null;
                    }
                    Log.d(TAG, "Purchase update: state=" + state + ", orderId=" + orderInfo);
                    // The callback is cleared only when no request is pending, so in that mode it
                    // fires at most once until it is set again.
                    if (this.pendingRequest == null) {
                        this.pendingCallback = null;
                    }
                    if (state == 1) {
                        callback.onSuccess(purchase2);
                    } else {
                        callback.onError(0, "PURCHASE_PENDING");
                    }
                }
            }
        }
    }

    public void runWhenConnected(Runnable runnable) {
        billingClient.e(new ConnectionTask(this, 11, runnable));
    }
}
