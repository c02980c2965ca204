/*
 * Wraps the Play Billing client as a process-wide singleton for buying, listing, querying and
 * consuming in-app products and subscriptions. Each public operation checks isServiceConnected
 * and, when it is false, starts a connection and runs the matching direct method from the setup
 * callback; otherwise it calls the direct method at once. Product and purchase queries answer
 * through a plugin call and consumption through a ConsumeCallback, while purchase outcomes arrive
 * later in onPurchasesUpdated, which forwards them to the purchaseCallback stored by the most
 * recent purchase() call. endConnection() closes the client and clears the flag.
 */
package com.velnenor.ai;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play 内购助手类
 * 封装所有Google Play内购相关操作
 */
public class GooglePlayIapHelper implements PurchasesUpdatedListener {
    private static final String TAG = "IAP";
    private final Context context;
    /**
     * Built once in the constructor with this object registered as its purchases listener.
     */
    private BillingClient billingClient;
    /**
     * Shared by every getInstance caller; contexts passed after the first call are ignored.
     */
    private static GooglePlayIapHelper instance;
    /**
     * Set by a successful setup and cleared on disconnect or endConnection; it decides whether an
     * operation connects first.
     */
    private boolean isServiceConnected = false;
    /**
     * Overwritten by each purchase(); failures from directPurchase and every onPurchasesUpdated
     * result go to whichever callback was stored last, so with two overlapping purchases both
     * outcomes reach the second caller.
     */
    private PurchaseCallback purchaseCallback;
    // Purchase callback interface
    public interface PurchaseCallback {
        void onPurchaseSuccess(Purchase purchase);
        void onPurchaseFailed(int errorCode, String message);
    }
    private GooglePlayIapHelper(Context context) {
        // The application context is kept rather than a passed Activity, so the singleton holds no
        // reference to a screen.
        this.context = context.getApplicationContext();
        createBillingClient();
    }
    /**
     * synchronized so threads racing on the first call build one instance and one billing client.
     */
    public static synchronized GooglePlayIapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GooglePlayIapHelper(context);
        }
        return instance;
    }
    private void createBillingClient() {
        // Pending purchases are enabled for one-time products, which is why onPurchasesUpdated can
        // see the PENDING state.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enableAutoServiceReconnection()
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .build();
    }
    /**
     * onConnected runs only when setup returns OK; any other code is logged and the waiting
     * operation is not run, so its plugin call or callback gets no reply from here.
     */
    private void startConnection(final Runnable onConnected) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    if (onConnected != null) {
                        onConnected.run();
                    }
                } else {
                    Log.e(TAG, "Problem setting up in-app billing: " + billingResult.getDebugMessage());
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next public call start a connection before its
                // request.
                isServiceConnected = false;
                Log.d(TAG, "Billing service disconnected");
            }
        });
    }
    /**
     * Start product purchase
     * @param activity Current Activity
     * @param productId Product ID
     * @param isSubscription Whether it's a subscription
     * @param basePlanId Base plan ID (used for subscriptions)
     * @param obfuscatedProfileId Obfuscated profile ID
     * @param obfuscatedAccountId Obfuscated account ID
     * @param callback Purchase callback
     */
    public void purchase(Activity activity, String productId, boolean isSubscription, String basePlanId,
                         String obfuscatedProfileId, String obfuscatedAccountId, PurchaseCallback callback) {
        // Stored before connecting so failures reported from inside directPurchase reach this
        // caller.
        purchaseCallback = callback;
        if (!isServiceConnected) {
            startConnection(() ->
                directPurchase(activity, productId, isSubscription, basePlanId,
                    obfuscatedProfileId, obfuscatedAccountId));
        } else {
            directPurchase(activity, productId, isSubscription, basePlanId,
                obfuscatedProfileId, obfuscatedAccountId);
        }
    }
    /**
     * Queries details for the one product, picks a subscription offer by base plan when needed,
     * then launches the billing flow. Every failure before or at launch goes to purchaseCallback;
     * the purchase result itself comes later through onPurchasesUpdated.
     */
    private void directPurchase(Activity activity, String productId, boolean isSubscription,
                                String basePlanId, String obfuscatedProfileId, String obfuscatedAccountId) {
        Log.i(TAG, "directPurchase : " + productId + ", isSubscription: " + isSubscription);
        // 查询商品信息
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(isSubscription ?
                        BillingClient.ProductType.SUBS :
                        BillingClient.ProductType.INAPP)
                .build());
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsResult) -> {
            // A null result becomes an empty list, so the size checks below cannot fail on it.
            List<ProductDetails> productDetailsList = productDetails(productDetailsResult);
            logUnfetchedProducts(productDetailsResult);
            Log.d(TAG, "queryProductDetailsAsync responseCode=" + billingResult.getResponseCode()
                    + ", productCount=" + productDetailsList.size());
            // An OK response with no details, such as a product id the store lists as unfetched,
            // still takes the failure branch and reports code OK.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                // Only one product was queried, so the first entry is the requested one.
                ProductDetails productDetails = productDetailsList.get(0);
                // 构建购买参数
                BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails);
                // For subscription products, must set OfferToken
                if (isSubscription) {
                    List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
                    Log.d(TAG, "订阅商品 offerDetailsList size: " + (offerDetailsList == null ? "null" : offerDetailsList.size()));
                    // A subscription without offers cannot be bought because the flow needs an
                    // offer token; DEVELOPER_ERROR is reported.
                    if (offerDetailsList == null || offerDetailsList.isEmpty()) {
                        Log.e(TAG, "No SubscriptionOfferDetails found for product: " + productId);
                        if (purchaseCallback != null) {
                            purchaseCallback.onPurchaseFailed(BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                                "Subscription product missing offer details");
                        }
                        return;
                    }
                    for (int i = 0; i < offerDetailsList.size(); i++) {
                        Log.d(TAG, "Offer[" + i + "]: basePlanId=" + offerDetailsList.get(i).getBasePlanId());
                    }
                    String selectedOfferToken = null;
                    // Match the requested base plan ID
                    for (ProductDetails.SubscriptionOfferDetails offerDetails : offerDetailsList) {
                        if (offerDetails != null && offerDetails.getBasePlanId() != null &&
                                offerDetails.getBasePlanId().equals(basePlanId)) {
                            selectedOfferToken = offerDetails.getOfferToken();
                            Log.d(TAG, "找到匹配的 base plan");
                            break;
                        }
                    }
                    if (selectedOfferToken == null) {
                        Log.e(TAG, "No matching base plan found for subscription product");
                        if (purchaseCallback != null) {
                            purchaseCallback.onPurchaseFailed(BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                                "Subscription product missing requested base plan");
                        }
                        return;
                    }
                    productDetailsParamsBuilder.setOfferToken(selectedOfferToken);
                }
                // 构建购买流程
                BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(productDetailsParamsBuilder.build()));
                // Account metadata is attached only with a non-empty profile id, and a missing
                // account id then becomes "global"; an account id given without a profile id is
                // not sent.
                if (obfuscatedProfileId != null && !obfuscatedProfileId.isEmpty()) {
                    String accountId = (obfuscatedAccountId == null || obfuscatedAccountId.isEmpty())
                            ? "global" : obfuscatedAccountId;
                    billingFlowParamsBuilder
                            .setObfuscatedAccountId(accountId)
                            .setObfuscatedProfileId(obfuscatedProfileId);
                    Log.d(TAG, "Setting obfuscated account metadata for billing flow");
                }
                BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();
                // 启动购买流程
                BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
                Log.d(TAG, "launchBillingFlow responseCode: " + result.getResponseCode());
                Log.d(TAG, "launchBillingFlow debugMessage: " + result.getDebugMessage());
                // OK here only means the payment dialog was shown; the buyer's choice arrives in
                // onPurchasesUpdated.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "launchBillingFlow 调用成功，等待用户操作支付对话框");
                } else {
                    String errorMsg = "Failed to launch billing flow. Code: " + result.getResponseCode() +
                            ", Message: " + result.getDebugMessage();
                    Log.e(TAG, errorMsg);
                    String errorDescription = getErrorDescription(result.getResponseCode());
                    Log.e(TAG, "Error description: " + errorDescription);
                    if (purchaseCallback != null) {
                        purchaseCallback.onPurchaseFailed(result.getResponseCode(), errorMsg + " - " + errorDescription);
                    }
                }
            } else {
                // Reports the query's response code with the store's debug message and the local
                // description appended.
                String errorMsg = "Failed to get product details for " + productId + ". Code: " + billingResult.getResponseCode() +
                        ", Message: " + billingResult.getDebugMessage();
                String errorDescription = getErrorDescription(billingResult.getResponseCode());
                Log.e(TAG, errorMsg);
                Log.e(TAG, "Error description: " + errorDescription);
                Log.e(TAG, "ProductDetailsList size: " + productDetailsList.size());
                if (purchaseCallback != null) {
                    purchaseCallback.onPurchaseFailed(billingResult.getResponseCode(), errorMsg + " - " + errorDescription);
                }
            }
        });
    }
    /**
     * Get product list
     * @param call Plugin call
     * @param productIds Product ID list
     * @param isSubscription Whether to get subscription products
     */
    public void getProducts(final PluginCall call, List<String> productIds, boolean isSubscription) {
        if (!isServiceConnected) {
            startConnection(() -> directGetProducts(call, productIds, isSubscription));
        } else {
            directGetProducts(call, productIds, isSubscription);
        }
    }
    /**
     * Blank or null ids are skipped: for ["a", " ", null] only "a" is queried, and a list with
     * none left rejects the call without querying.
     */
    private void directGetProducts(final PluginCall call, List<String> productIds, boolean isSubscription) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        String productType = isSubscription ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
        for (String productId : productIds) {
            if (productId != null && !productId.trim().isEmpty()) {
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build());
            }
        }
        if (productList.isEmpty()) {
            call.reject("必须提供至少一个有效productId");
            return;
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsResult) -> {
            List<ProductDetails> productDetailsList = productDetails(productDetailsResult);
            logUnfetchedProducts(productDetailsResult);
            Log.d(TAG, "queryProductDetailsAsync responseCode=" + billingResult.getResponseCode()
                + ", productCount=" + productDetailsList.size());
            // Products the store could not return are only logged, so the call can resolve with
            // fewer products than requested, or none.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                try {
                    JSObject resultObj = new JSObject();
                    List<JSObject> productsList = new ArrayList<>();
                    for (ProductDetails productDetails : productDetailsList) {
                        JSObject productJson = new JSObject();
                        productJson.put("productId", productDetails.getProductId());
                        productJson.put("title", productDetails.getTitle());
                        productJson.put("description", productDetails.getDescription());
                        // Extract price information
                        ProductDetails.OneTimePurchaseOfferDetails oneTimeOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                        // One-time offer details are present for in-app products; for
                        // subscriptions the price fields are left out.
                        if (oneTimeOfferDetails != null) {
                            productJson.put("price", oneTimeOfferDetails.getFormattedPrice());
                            productJson.put("priceAmountMicros", oneTimeOfferDetails.getPriceAmountMicros());
                            productJson.put("priceCurrencyCode", oneTimeOfferDetails.getPriceCurrencyCode());
                        }
                        // 处理订阅类型的价格信息
                        if (isSubscription && productDetails.getSubscriptionOfferDetails() != null &&
                            !productDetails.getSubscriptionOfferDetails().isEmpty()) {
                            ProductDetails.SubscriptionOfferDetails offerDetails = productDetails.getSubscriptionOfferDetails().get(0);
                            if (offerDetails != null && offerDetails.getPricingPhases() != null &&
                                !offerDetails.getPricingPhases().getPricingPhaseList().isEmpty()) {
                                productJson.put("subscriptionPeriod", offerDetails.getPricingPhases().getPricingPhaseList().get(0).getBillingPeriod());
                            }
                        }
                        productsList.add(productJson);
                    }
                    resultObj.put("products", productsList);
                    call.resolve(resultObj);
                } catch (Exception e) {
                    Log.e(TAG, "Error processing products: " + e.getMessage());
                    call.reject("获取商品列表失败: " + e.getMessage());
                }
            } else {
                call.reject("获取商品列表失败: " + billingResult.getDebugMessage());
            }
        });
    }
    /**
     * Turns a null result or list into an empty list so callers can read size and iterate
     * directly.
     */
    private List<ProductDetails> productDetails(QueryProductDetailsResult productDetailsResult) {
        if (productDetailsResult == null || productDetailsResult.getProductDetailsList() == null) {
            return Collections.emptyList();
        }
        return productDetailsResult.getProductDetailsList();
    }
    /**
     * Logs each product the store could not return with its type and status code; it changes
     * nothing.
     */
    private void logUnfetchedProducts(QueryProductDetailsResult productDetailsResult) {
        if (productDetailsResult == null || productDetailsResult.getUnfetchedProductList() == null) {
            return;
        }
        for (UnfetchedProduct unfetchedProduct : productDetailsResult.getUnfetchedProductList()) {
            Log.w(TAG, "Product details unavailable: productId=" + unfetchedProduct.getProductId()
                + ", productType=" + unfetchedProduct.getProductType()
                + ", statusCode=" + unfetchedProduct.getStatusCode());
        }
    }
    /**
     * Get purchase records
     * @param call Plugin call
     * @param isSubscription Whether to get subscription purchase records
     */
    public void getPurchases(final PluginCall call, boolean isSubscription) {
        if (!isServiceConnected) {
            startConnection(() -> directGetPurchases(call, isSubscription));
        } else {
            directGetPurchases(call, isSubscription);
        }
    }
    /**
     * Lists the purchases the store returns for one product type and resolves them as JSON;
     * nothing is acknowledged or consumed here.
     */
    private void directGetPurchases(final PluginCall call, boolean isSubscription) {
        String productType = isSubscription ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
            .setProductType(productType)
            .build();
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            try {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<JSObject> purchasesList = new ArrayList<>();
                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            JSObject purchaseJson = new JSObject();
                            // Get basic purchase information
                            List<String> products = purchase.getProducts();
                            // productId is the first product on the purchase, or null when the
                            // list is null or empty; the full list is also sent.
                            purchaseJson.put("productId", products != null && !products.isEmpty() ? products.get(0) : null);
                            purchaseJson.put("products", products);
                            purchaseJson.put("purchaseToken", purchase.getPurchaseToken());
                            purchaseJson.put("orderId", purchase.getOrderId());
                            purchaseJson.put("purchaseTime", purchase.getPurchaseTime());
                            purchaseJson.put("purchaseState", purchase.getPurchaseState());
                            purchaseJson.put("acknowledged", purchase.isAcknowledged());
                            // The package name comes from this app's context, not from the
                            // purchase.
                            purchaseJson.put("packageName", context.getPackageName());
                            purchasesList.add(purchaseJson);
                        }
                    }
                    JSObject resultObj = new JSObject();
                    resultObj.put("purchases", purchasesList);
                    call.resolve(resultObj);
                } else {
                    call.reject("获取购买记录失败: " + billingResult.getDebugMessage());
                }
            } catch (Exception e) {
                call.reject("处理购买记录失败: " + e.getMessage());
            }
        });
    }
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated responseCode=" + billingResult.getResponseCode()
                + ", purchaseCount=" + (purchases == null ? 0 : purchases.size()));
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                int state = purchase.getPurchaseState();
                Log.d(TAG, "Purchase update: state=" + state + ", orderId=" + purchase.getOrderId());
                if (state == Purchase.PurchaseState.PURCHASED) {
                    if (purchaseCallback != null) {
                        purchaseCallback.onPurchaseSuccess(purchase);
                    }
                } else if (state == Purchase.PurchaseState.PENDING) {
                    if (purchaseCallback != null) {
                        purchaseCallback.onPurchaseFailed(0, "PURCHASE_PENDING");
                    }
                }
            }
        } else {
            String debugMsg = billingResult.getDebugMessage();
            int responseCode = billingResult.getResponseCode();
            Log.d(TAG, "Purchase failed: code=" + responseCode + ", msg=" + debugMsg);
            if (purchaseCallback != null) {
                purchaseCallback.onPurchaseFailed(responseCode, debugMsg);
            }
        }
    }
    /**
     * Clearing the flag makes the next operation call startConnection again on the same client.
     */
    public void endConnection() {
        if (billingClient != null) {
            billingClient.endConnection();
            isServiceConnected = false;
        }
    }
    /**
     * Consume purchase (primarily for consumable products)
     * @param purchaseToken Purchase token
     * @param callback Consume callback
     */
    public void consume(String purchaseToken, ConsumeCallback callback) {
        if (!isServiceConnected) {
            startConnection(() -> directConsume(purchaseToken, callback));
        } else {
            directConsume(purchaseToken, callback);
        }
    }
    /**
     * Exceptions thrown while building or submitting the request are reported as code -1 with
     * their message.
     */
    private void directConsume(String purchaseToken, ConsumeCallback callback) {
        try {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (callback != null) {
                            callback.onConsumeSuccess(purchaseToken);
                        }
                    } else {
                        if (callback != null) {
                            callback.onConsumeFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
                        }
                    }
                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onConsumeFailed(-1, e.getMessage());
            }
        }
    }
    /**
     * Receives the outcome of consume(); either method may be skipped when the callback passed is
     * null.
     */
    public interface ConsumeCallback {
        void onConsumeSuccess(String purchaseToken);
        void onConsumeFailed(int responseCode, String debugMessage);
    }
    // 安全的错误码描述方法
    private String getErrorDescription(int responseCode) {
        // Maps Play Billing response codes to English descriptions appended to failure messages;
        // any other code yields "Unknown error code: " plus the number.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "Requested feature is not supported by Play Store";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "Play Store service is not connected now";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "User pressed back or canceled a dialog";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "Network connection is down";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "Billing API version is not supported for the type requested";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "Product is not available for purchase";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "Invalid arguments provided to the API";
            case BillingClient.BillingResponseCode.ERROR:
                return "Fatal error during the API action";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "User already owns this item";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "User does not own this item";
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "The request has reached the maximum timeout before Google Play responds";
            default:
                return "Unknown error code: " + responseCode;
        }
    }

    /**
     * 回显方法
     * @param value 回显值
     * @return 回显值
     */
    public String echo(String value) {
        // Logs the value under the tag Echo and returns it as given.
        Log.i("Echo", value);
        return value;
    }
}
