/*
 * Bridges JavaScript to Google Play Billing through a Capacitor plugin named GooglePlayIAP. Every
 * plugin instance shares one process-wide IapManager, which load creates lazily under a class
 * lock. Each store-bound method either runs its work at once when manager.ready is set or queues
 * it with runWhenConnected. Purchases are serialized: manager.pendingRequest and the
 * PurchaseStore's activeCall mark a purchase in flight, and new purchase or switch requests are
 * refused while either is set. Campaign orders live in PurchaseStore under its own lock, and
 * annual-switch routes are persisted in the native_annual_switch SharedPreferences under the
 * RoutePrefs class lock.
 */
package com.velnenor.ai;

import app.audio.CallbackDispatcher;
import app.audio.BillingTask;
import app.audio.DeferredCallRunnable;
import app.audio.GuardedQueryRunnable;
import app.audio.IapManager;
import app.audio.PurchaseHistoryCallback;
import app.audio.PurchaseInfoConsumer;
import app.audio.PurchaseResultListener;
import app.audio.PurchaseStartConsumer;
import app.audio.QueryTimeoutTask;
import app.audio.RecordingTranscodeTask;
import app.audio.RoutePrefs;
import app.media.ProductSession;
import app.store.PurchaseStore;
import app.tracking.ConsumeCallback;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.JSArray;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "GooglePlayIAP")
public class GooglePlayIapPlugin extends Plugin {
    /**
     * Assigned in load from the static IapManager.instance, so all plugin instances in the process
     * share one billing state.
     */
    private IapManager implementation;

    /**
     * Static accessor for a plugin's manager; it returns null before that plugin's load has run.
     */
    public static IapManager implementationOf(GooglePlayIapPlugin plugin) {
        return plugin.implementation;
    }

    @Override
    public void load() {
        Context context = this.getContext();
        IapManager manager;
        // Locking on the IapManager class makes the check and the creation one step, so concurrent
        // loads cannot build two managers; only the first loader's context reaches the
        // constructor.
        synchronized (IapManager.class) {
            if (IapManager.instance == null) {
                IapManager.instance = new IapManager(context);
            }
            manager = IapManager.instance;
        }
        this.implementation = manager;
        super.load();
    }

    @PluginMethod
    public void getProducts(PluginCall call) {
        JSArray productIdsArray = call.getArray("productIds");
        // Missing and empty arrays are both rejected here, before any conversion.
        if (productIdsArray == null || productIdsArray.length() <= 0) {
            call.reject("必须提供非空productIds", null, null, null);
            return;
        }
        ArrayList<String> productIds;
        try {
            // A failure in toList is reported as a format error instead of propagating out of the
            // plugin method.
            productIds = new ArrayList<>(productIdsArray.toList());
        } catch (Exception exception) {
            call.reject("productIds格式错误", null, exception, null);
            return;
        }
        Boolean isSubs = call.getBoolean("isSubscription", null);
        // isSubscription defaults to true when absent, so queries for one-time products must pass
        // false explicitly; purchase and getPurchases use the same default.
        boolean isSubscription = isSubs != null ? isSubs : true;
        if (!this.implementation.ready) {
            this.implementation.runWhenConnected(new DeferredCallRunnable(this.implementation, call, productIds, isSubscription));
        } else {
            this.implementation.queryProductDetails(call, productIds, isSubscription);
        }
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        String productId = call.getString("productId", null);
        if (productId == null) {
            call.reject("必须提供productId", null, null, null);
            return;
        }
        Boolean isSubs = call.getBoolean("isSubscription", null);
        boolean isSubscription = isSubs != null ? isSubs : true;
        String basePlanId = call.getString("basePlanId", null);
        // Subscriptions without a base plan fall back to "month"; for one-time products basePlanId
        // stays as given, possibly null.
        if (isSubscription && (basePlanId == null || basePlanId.isEmpty())) {
            basePlanId = "month";
        }
        String outerOrderNo = call.getString("outerOrderNo", null);
        // The outer order number is required for every purchase, whether subscription or not.
        if (outerOrderNo == null || outerOrderNo.isEmpty()) {
            call.reject("Missing Google Play order number", null, null, null);
            return;
        }
        String region = call.getString("region", null);
        IapManager manager = this.implementation;
        AppCompatActivity activity = this.getActivity();
        // Turns the billing outcome into the plugin result: a purchase is serialized with
        // PurchaseHistoryCallback.toJson, and a failure in that conversion is rejected with code
        // "-1".
        PurchaseResultListener callback = new PurchaseResultListener() {
            @Override
            public void onPurchase(Purchase purchase) {
                try {
                    call.resolve(PurchaseHistoryCallback.toJson(purchase, getContext()));
                } catch (Exception e) {
                    call.reject(e.getMessage(), String.valueOf(-1));
                }
            }

            @Override
            public void onError(int code, String message) {
                call.reject(message, String.valueOf(code));
            }
        };
        // The manager lock makes the busy check and the claim of the pending fields one step, so
        // two concurrent purchase calls cannot both pass; the store's lock is taken inside it only
        // to read activeCall.
        synchronized (manager) {
            boolean confirming = manager.pendingRequest != null;
            if (!confirming) {
                PurchaseStore campaignSession = manager.purchaseTracker;
                synchronized (campaignSession) {
                    confirming = campaignSession.activeCall != null;
                }
            }
            if (!confirming) {
                // The pending order, product and callback are recorded before the purchase starts,
                // including when it is deferred until the connection is ready.
                manager.pendingOrderId = outerOrderNo;
                manager.pendingProductId = productId;
                manager.pendingCallback = callback;
                if (!manager.ready) {
                    manager.runWhenConnected(new GuardedQueryRunnable(manager, callback, activity, productId, isSubscription, basePlanId, outerOrderNo, region));
                } else {
                    manager.directPurchase(activity, productId, isSubscription, basePlanId, outerOrderNo, region, callback);
                }
                return;
            }
            // Reached only while a purchase or a campaign purchase is active; code 5 reaches
            // JavaScript as the string "5".
            callback.onError(5, "Purchase is already confirming");
        }
    }

    @PluginMethod
    public void campaignProduct(PluginCall call) {
        PurchaseStore campaignSession = this.implementation.purchaseTracker;
        // Lookup and reply are both delegated: the store and the consumer each receive the call,
        // and no input is checked here.
        PurchaseInfoConsumer consumer = new PurchaseInfoConsumer(campaignSession, call);
        campaignSession.withCampaignProduct(call, consumer);
    }

    @PluginMethod
    public void campaignProducts(PluginCall call) {
        PurchaseStore campaignSession = this.implementation.purchaseTracker;
        try {
            JSONArray items = call.getArray("products");
            // A missing array or one with more than 64 entries falls through to the single
            // rejection below, like any malformed input.
            if (items == null || items.length() > 64) {
                throw new IllegalArgumentException();
            }
            ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (int i = 0; i < items.length(); ++i) {
                JSONObject item = items.getJSONObject(i);
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(item.getString("productId"))
                        .setProductType("annual".equals(item.getString("kind")) ? "subs" : "inapp")
                        .build());
            }
            CallbackDispatcher consumer = new CallbackDispatcher(0, call);
            campaignSession.queryProducts(call, products, consumer);
        } catch (Exception ignored) {
            call.reject("Invalid product query", null, null, null);
        }
    }

    @PluginMethod
    public void campaignCapability(PluginCall call) {
        JSObject jsObject = new JSObject();
        // Fixed capability values only; the store is not touched, so this answers even before
        // billing is connected.
        jsObject.put("protocol", 1);
        jsObject.put("storePricingVersion", 2);
        call.resolve(jsObject);
    }

    @PluginMethod
    public void annualProduct(PluginCall call) {
        IapManager manager = this.implementation;
        // The third argument selects the BillingTask operation, 1 here and 0 in storeCountry; it
        // runs now when connected or is queued otherwise.
        BillingTask callback = new BillingTask(manager, call, 1);
        if (!manager.ready) {
            manager.runWhenConnected(callback);
        } else {
            callback.run();
        }
    }

    @PluginMethod
    public void annualSwitchCapability(PluginCall call) {
        // Returns the same fixed values as campaignCapability.
        JSObject jsObject = new JSObject();
        jsObject.put("protocol", 1);
        jsObject.put("storePricingVersion", 2);
        call.resolve(jsObject);
    }

    @PluginMethod
    public void storeCountry(PluginCall call) {
        IapManager manager = this.implementation;
        BillingTask callback = new BillingTask(manager, call, 0);
        if (!manager.ready) {
            manager.runWhenConnected(callback);
        } else {
            callback.run();
        }
    }

    @PluginMethod
    public void purchaseCampaign(PluginCall call) {
        IapManager manager = this.implementation;
        // Only pendingRequest is checked here; the consumer receives the call and the current
        // activity for the purchase started by the store.
        if (manager.pendingRequest != null) {
            call.reject("Another purchase is confirming", null, null, null);
            return;
        }
        PurchaseStore campaignSession = manager.purchaseTracker;
        AppCompatActivity activity = this.getActivity();
        PurchaseStartConsumer consumer = new PurchaseStartConsumer(campaignSession, call, activity);
        campaignSession.withCampaignProduct(call, consumer);
    }

    @PluginMethod
    public void purchaseAnnualSwitch(PluginCall call) {
        int version = call.getInt("protocol", 0);
        // Protocol 1 passes on its own, protocol 2 also needs offerId, and any other value,
        // including the default 0, fails. Every protocol also needs reservationNo,
        // oldPurchaseToken and originalProductId, and replacementMode exactly "DEFERRED"; for
        // example, protocol 2 without offerId is rejected.
        if (version != 1 && (version != 2 || call.getString("offerId", null) == null) || call.getString("reservationNo", null) == null || call.getString("oldPurchaseToken", null) == null || call.getString("originalProductId", null) == null || !"DEFERRED".equals(call.getString("replacementMode", null))) {
            call.reject("Invalid annual switch protocol", null, null, null);
            return;
        }
        String reservationNo = call.getString("reservationNo", null);
        String orderNo = call.getString("orderNo", null);
        if (orderNo == null || orderNo.isEmpty()) {
            call.reject("Missing annual order", null, null, null);
            return;
        }
        // basePlanId "month" marks a withdrawal, and any other plan or none schedules the switch;
        // the route key joins that kind with the reservation, e.g. "withdraw:R1" or "schedule:R1".
        boolean withdrawal = "month".equals(call.getString("basePlanId", null));
        String routeKey = (withdrawal ? "withdraw:" : "schedule:") + reservationNo;
        SharedPreferences prefs = getContext().getSharedPreferences("native_annual_switch", Context.MODE_PRIVATE);
        boolean reserved = reservationNo.equals(prefs.getString("reservationNo", null));
        // A repeated request is answered CONFIRMING without a new purchase when its route is
        // already stored, or when a schedule targets the reservation kept under "reservationNo".
        // The token comes from the route entry if present, otherwise from "purchaseToken"; an
        // empty token is left out of the result.
        if (prefs.contains(routeKey) || !withdrawal && reserved) {
            String token = prefs.getString(prefs.contains(routeKey) ? routeKey : "purchaseToken", "");
            JSObject result = new JSObject();
            result.put("status", "CONFIRMING");
            if (!token.isEmpty()) {
                result.put("purchaseToken", token);
            }
            call.resolve(result);
            return;
        }
        IapManager manager = this.implementation;
        boolean busy = manager.pendingRequest != null;
        if (!busy) {
            PurchaseStore campaignSession = manager.purchaseTracker;
            synchronized (campaignSession) {
                busy = campaignSession.activeCall != null;
            }
        }
        // With another purchase active, the switch is reported NOT_STARTED rather than rejected,
        // and nothing has been written yet.
        if (busy) {
            JSObject result = new JSObject();
            result.put("status", "NOT_STARTED");
            call.resolve(result);
            return;
        }
        String oldToken = call.getString("oldPurchaseToken", null);
        boolean saved;
        synchronized (RoutePrefs.class) {
            // Links route and order in both directions and keeps the old token by order number;
            // commit is synchronous, so the purchase starts only after a successful write. The
            // route value is written empty, which the repeat-request branch above reports as
            // having no token.
            saved = prefs.edit()
                    .putString(routeKey, "")
                    .putString("order:" + routeKey, orderNo)
                    .putString("route:" + orderNo, routeKey)
                    .putString("previous:" + orderNo, oldToken)
                    .commit();
        }
        if (!saved) {
            call.reject("Cannot save annual switch", null, null, null);
            return;
        }
        AppCompatActivity activity = this.getActivity();
        JSObject request = call.getData();
        // The ProductSession is wired with the plugin, preferences, order number, call and route
        // key, and then serves as the purchase callback.
        ProductSession callback = new ProductSession();
        callback.plugin = this;
        callback.prefs = prefs;
        callback.orderNo = orderNo;
        callback.call = call;
        callback.routeKey = routeKey;
        // The busy check is repeated under the manager lock because the earlier one was not atomic
        // with claiming the slot; losing the race here rejects through the callback with code 5
        // after the route entries were already saved.
        synchronized (manager) {
            boolean confirming = manager.pendingRequest != null;
            if (!confirming) {
                PurchaseStore campaignSession = manager.purchaseTracker;
                synchronized (campaignSession) {
                    confirming = campaignSession.activeCall != null;
                }
            }
            if (confirming) {
                callback.onError(5, "Annual switch is already confirming");
                return;
            }
            // pendingRequest holds the whole call data, and the runnable reads productId,
            // basePlanId, orderNo and region from it when it runs.
            manager.pendingRequest = request;
            manager.pendingCallback = callback;
            // Starts only while this switch is still the pending one.
            Runnable runnable = () -> {
                if (manager.pendingCallback == callback) {
                    manager.directPurchase(activity, request.optString("productId"), true, request.optString("basePlanId"),
                            request.optString("orderNo"), request.optString("region"), callback);
                }
            };
            if (!manager.ready) {
                manager.runWhenConnected(runnable);
                return;
            }
            runnable.run();
        }
    }

    @PluginMethod
    public void finishAnnualSwitch(PluginCall call) {
        String reservationNo = call.getString("reservationNo", null);
        SharedPreferences prefs = getContext().getSharedPreferences("native_annual_switch", Context.MODE_PRIVATE);
        boolean finished = false;
        if (reservationNo != null) {
            // terminal must be exactly true to also clear the withdraw route; null or false clears
            // only the schedule route.
            boolean terminal = Boolean.TRUE.equals(call.getBoolean("terminal", null));
            synchronized (RoutePrefs.class) {
                SharedPreferences.Editor editor = prefs.edit();
                RoutePrefs.clearRoute(prefs, editor, "schedule:" + reservationNo);
                if (terminal) {
                    RoutePrefs.clearRoute(prefs, editor, "withdraw:" + reservationNo);
                }
                // The shared reservationNo and purchaseToken entries are removed only when they
                // belong to this reservation.
                if (reservationNo.equals(prefs.getString("reservationNo", null))) {
                    editor.remove("reservationNo").remove("purchaseToken");
                }
                finished = editor.commit();
            }
        }
        // A missing reservationNo and a failed commit both reject with the same message.
        if (!finished) {
            call.reject("Cannot finish annual switch", null, null, null);
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void recoverCampaignPurchase(PluginCall call) {
        PurchaseStore campaignSession = this.implementation.purchaseTracker;
        String orderNo = call.getString("orderNo", null);
        String productId = call.getString("productId", null);
        if (orderNo == null || productId == null) {
            call.reject("Invalid identity", null, null, null);
            return;
        }
        // Caps concurrent recovery queries at four: the counter is raised first and lowered again
        // when it exceeds 4, e.g. a fifth concurrent call sees 5 and is rejected. This method
        // lowers it only on that rejection.
        AtomicInteger activeQueries = campaignSession.pendingQueries;
        int pending = activeQueries.incrementAndGet();
        if (pending > 4) {
            activeQueries.decrementAndGet();
            call.reject("Store query busy", null, null, null);
            return;
        }
        // The same finished flag and the timeout task, posted for 15 seconds, are both handed to
        // the query listener.
        AtomicBoolean finished = new AtomicBoolean();
        QueryTimeoutTask timeout = new QueryTimeoutTask(campaignSession, finished, call, 0);
        campaignSession.handler.postDelayed(timeout, 15000L);
        String productType = "annual".equals(call.getString("kind", null)) ? "subs" : "inapp";
        Runnable task = () -> campaignSession.billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                new RecordingTranscodeTask(campaignSession, finished, timeout, call, orderNo, productId));
        // The query goes through the store's queryExecutor rather than straight to the client; its
        // product type follows the same annual-to-subs rule as campaignProducts.
        campaignSession.queryExecutor.accept(task);
    }

    @PluginMethod
    public void prepareCampaignPurchase(PluginCall call) {
        PurchaseStore campaignSession = this.implementation.purchaseTracker;
        // Runs wholly under the store lock, so reading, checking and saving an order record cannot
        // interleave with finish, list or other prepare calls.
        synchronized (campaignSession) {
            try {
                String orderNo = call.getString("orderNo", null);
                String owner = call.getString("owner", null);
                String productId = call.getString("productId", null);
                // orderNo may have at most 64 characters and owner at most 256, and productId only
                // has to be present; any violation ends in the generic mismatch rejection.
                if (orderNo == null || orderNo.length() > 64 || owner == null || owner.length() > 256 || productId == null) {
                    throw new IllegalArgumentException();
                }
                JSObject identity = campaignSession.readOrder(orderNo);
                // An existing record must match both owner and productId; a record without an
                // owner passes this check.
                if (identity.has("owner") && (!owner.equals(identity.optString("owner")) || !productId.equals(identity.optString("productId")))) {
                    throw new IllegalArgumentException();
                }
                if (!identity.has("attempt")) {
                    // New records are capped at 64 stored orders, while an order already holding
                    // an attempt can be prepared again even at the cap.
                    if (campaignSession.pendingOrders.getAll().size() >= 64) {
                        throw new IllegalArgumentException();
                    }
                    identity.put("attempt", UUID.randomUUID().toString());
                    identity.put("owner", owner);
                    identity.put("productId", productId);
                    identity.put("state", "PREPARED");
                }
                // A canceled order becomes PREPARED again and keeps its attempt id; any other
                // stored state is kept, so canStart is false for it.
                if ("CANCELED".equals(identity.optString("state"))) {
                    identity.put("state", "PREPARED");
                }
                campaignSession.saveOrder(orderNo, identity);
                JSObject jsObject = new JSObject();
                jsObject.put("attempt", identity.optString("attempt"));
                boolean canStart = "PREPARED".equals(identity.optString("state"));
                jsObject.put("canStart", canStart);
                call.resolve(jsObject);
            } catch (Exception ignored) {
                call.reject("Pending purchase identity mismatch", null, null, null);
            }
        }
    }

    @PluginMethod
    public void finishCampaignPurchase(PluginCall call) {
        PurchaseStore campaignSession = this.implementation.purchaseTracker;
        synchronized (campaignSession) {
            String orderNo = call.getString("orderNo", null);
            // Only the owner recorded for the order can delete it; a missing orderNo or a
            // different owner still resolves, with nothing removed.
            if (orderNo != null && Objects.equals(call.getString("owner", null), campaignSession.readOrder(orderNo).optString("owner"))) {
                campaignSession.pendingOrders.edit().remove(orderNo).commit();
                PluginCall active = campaignSession.activeCall;
                // The active call is cleared only when it carries the same orderNo, which frees
                // the busy checks in purchase and purchaseAnnualSwitch.
                if (active != null && orderNo.equals(active.getString("orderNo", null))) {
                    campaignSession.activeCall = null;
                }
            }
            call.resolve();
        }
    }

    @PluginMethod
    public void pendingCampaignPurchases(PluginCall call) {
        PurchaseStore campaignSession = this.implementation.purchaseTracker;
        synchronized (campaignSession) {
            JSONArray orders = new JSArray();
            for (String orderNo : campaignSession.pendingOrders.getAll().keySet()) {
                // Lists only orders whose stored owner equals the caller's; with no owner given,
                // none match, because optString returns an empty string, never null.
                if (Objects.equals(call.getString("owner", null), campaignSession.readOrder(orderNo).optString("owner"))) {
                    orders.put(orderNo);
                }
            }
            JSObject jsObject = new JSObject();
            jsObject.put("orders", orders);
            call.resolve(jsObject);
        }
    }

    @PluginMethod
    public void consume(PluginCall call) {
        String purchaseToken = call.getString("purchaseToken", null);
        if (purchaseToken == null) {
            call.reject("必须提供purchaseToken", null, null, null);
            return;
        }
        IapManager manager = this.implementation;
        ConsumeCallback callback = new ConsumeCallback(call);
        if (!manager.ready) {
            // The token is captured in the lambda, so a deferred consume uses this call's value.
            manager.runWhenConnected(() -> manager.consumePurchase(purchaseToken, callback));
        } else {
            manager.consumePurchase(purchaseToken, callback);
        }
    }

    @PluginMethod
    public void getPurchases(PluginCall call) {
        Boolean isSubs = call.getBoolean("isSubscription", null);
        boolean isSubscription = isSubs != null ? isSubs : true;
        IapManager manager = this.implementation;
        String productType = isSubscription ? "subs" : "inapp";
        PurchaseHistoryCallback listener = new PurchaseHistoryCallback(manager, call);
        Runnable query = () -> manager.billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build(), listener);
        // While billing is not connected, the query is queued until the connection is ready.
        if (!manager.ready) {
            manager.runWhenConnected(query);
            return;
        }
        query.run();
    }

    @Override
    public void handleOnDestroy() {
        IapManager manager = this.implementation;
        if (manager != null) {
            BillingClient billingClient = manager.billingClient;
            // Ends the connection only when a client exists, and clears ready so later calls on
            // the shared manager queue through runWhenConnected instead of using the closed
            // client.
            if (billingClient != null) {
                billingClient.endConnection();
                manager.ready = false;
            }
        }
        super.handleOnDestroy();
    }
}
