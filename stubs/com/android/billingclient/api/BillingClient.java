// Stand-in for Google Play Billing's BillingClient (the Play Store's billing service is not rebuilt
// here). It answers on the main looper, as the real client does, and answers unpaid: its catalogue
// starts empty (every queried product comes back unfetched) unless the system property
// "billing.catalogue" names a JSON file listing the store's products, nothing is owned, a launched
// purchase flow ends USER_CANCELED and a consume of an unowned token ends ITEM_NOT_OWNED. Only a
// test's own calls to addProduct, completeNextFlow and stall change that; reset restores it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int ITEM_NOT_OWNED = 8;

    private static final Map<String, String> catalogue = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final Map<String, String> ownedTypes = new LinkedHashMap<>();
    private static Integer nextFlowState;
    private static boolean stalled;

    static {
        String file = System.getProperty("billing.catalogue");
        if (file != null) {
            try {
                JSONArray products = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
                for (int i = 0; i < products.length(); i++) {
                    addProduct(products.getJSONObject(i).toString());
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Cannot read the billing catalogue " + file, e);
            }
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: puts a product (its JSON record, with productId and type) in the catalogue. */
    public static synchronized void addProduct(String productJson) throws JSONException {
        catalogue.put(new JSONObject(productJson).getString("productId"), productJson);
    }

    /** For tests only: the next launched flow ends with a purchase in this state (1 purchased, 4 pending). */
    public static synchronized void completeNextFlow(int purchaseState) {
        nextFlowState = purchaseState;
    }

    /** For tests only: the store stops answering queries, as when its connection stalls. */
    public static synchronized void stall() {
        stalled = true;
    }

    /** For tests only: back to an empty catalogue, nothing owned, cancelled flows and answers. */
    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        ownedTypes.clear();
        nextFlowState = null;
        stalled = false;
    }

    private static synchronized boolean stalled() {
        return stalled;
    }

    /**
     * The context argument is ignored here, while the library's builder keeps it for the client it
     * builds.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub, while the library's option makes the client reconnect to the
         * billing service on its own after a disconnect.
         */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Only the listener is checked here, while the library's build also throws
         * IllegalArgumentException when enablePendingPurchases was not called.
         */
        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            connected = true;
            stateListener.onBillingSetupFinished(result(OK, ""));
        });
    }

    public void endConnection() {
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (stalled()) {
            return;
        }
        main.post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            List<UnfetchedProduct> unfetched = new ArrayList<>();
            if (!connected) {
                responseListener.onProductDetailsResponse(result(SERVICE_DISCONNECTED, "Service disconnected"),
                        new QueryProductDetailsResult(found, unfetched));
                return;
            }
            synchronized (BillingClient.class) {
                for (QueryProductDetailsParams.Product product : params.products) {
                    String json = catalogue.get(product.productId);
                    try {
                        if (json != null && product.productType.equals(new JSONObject(json).optString("type"))) {
                            found.add(new ProductDetails(json));
                            continue;
                        }
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    unfetched.add(new UnfetchedProduct(product.productId, product.productType, UnfetchedProduct.PRODUCT_NOT_FOUND));
                }
            }
            responseListener.onProductDetailsResponse(result(OK, ""), new QueryProductDetailsResult(found, unfetched));
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        if (stalled()) {
            return;
        }
        main.post(() -> {
            List<Purchase> purchases = new ArrayList<>();
            if (!connected) {
                responseListener.onQueryPurchasesResponse(result(SERVICE_DISCONNECTED, "Service disconnected"), purchases);
                return;
            }
            synchronized (BillingClient.class) {
                for (Map.Entry<String, Purchase> entry : owned.entrySet()) {
                    if (params.productType.equals(ownedTypes.get(entry.getKey()))) {
                        purchases.add(entry.getValue());
                    }
                }
            }
            responseListener.onQueryPurchasesResponse(result(OK, ""), purchases);
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return result(SERVICE_DISCONNECTED, "Service disconnected");
        }
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            if (nextFlowState != null) {
                ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
                try {
                    JSONObject record = new JSONObject()
                            .put("orderId", "GPA." + UUID.randomUUID())
                            .put("packageName", activity.getPackageName())
                            .put("productIds", new JSONArray().put(product.getProductId()))
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", nextFlowState)
                            .put("purchaseToken", UUID.randomUUID().toString())
                            .put("acknowledged", false);
                    if (params.obfuscatedAccountId != null) {
                        record.put("obfuscatedAccountId", params.obfuscatedAccountId);
                    }
                    if (params.obfuscatedProfileId != null) {
                        record.put("obfuscatedProfileId", params.obfuscatedProfileId);
                    }
                    purchase = new Purchase(record.toString(), "");
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                owned.put(purchase.getPurchaseToken(), purchase);
                ownedTypes.put(purchase.getPurchaseToken(), product.getProductType());
                nextFlowState = null;
            }
        }
        List<Purchase> purchases = purchase == null ? null : List.of(purchase);
        BillingResult flowResult = purchase == null ? result(USER_CANCELED, "User canceled") : result(OK, "");
        main.post(() -> listener.onPurchasesUpdated(flowResult, purchases));
        return result(OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        main.post(() -> {
            boolean removed;
            synchronized (BillingClient.class) {
                removed = connected && owned.remove(params.purchaseToken) != null;
                ownedTypes.remove(params.purchaseToken);
            }
            responseListener.onConsumeResponse(
                    removed ? result(OK, "") : connected ? result(ITEM_NOT_OWNED, "Item not owned")
                            : result(SERVICE_DISCONNECTED, "Service disconnected"),
                    params.purchaseToken);
        });
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener responseListener) {
        main.post(() -> {
            if (!connected) {
                responseListener.onBillingConfigResponse(result(SERVICE_DISCONNECTED, "Service disconnected"), null);
                return;
            }
            // The country comes from the device's default locale here, not from the Play account,
            // as the library's billing config does.
            responseListener.onBillingConfigResponse(result(OK, ""), new BillingConfig(Locale.getDefault().getCountry()));
        });
    }
}
