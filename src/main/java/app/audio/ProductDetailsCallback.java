/*
 * Handles the product-details reply for one purchase attempt and turns it into a Play billing flow
 * launch, using only the first returned product. For subscriptions it picks an offer token. That
 * is either the base-plan offer matching basePlanId or, when options are given, the offer from
 * IapManager.selectOffer once its first-phase price and currency match the expected values. It
 * then attaches the order number and region, adds upgrade parameters when options are present, and
 * calls launchBillingFlow on the manager's client. Query, offer and launch failures go to onError;
 * a missing old purchase token or an empty offer token throws IllegalArgumentException instead.
 */
package app.audio;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;

import com.getcapacitor.JSObject;

import java.util.Collections;
import java.util.List;

public final class ProductDetailsCallback implements ProductDetailsResponseListener {
    public final IapManager manager;
    public final PurchaseResultListener callback;
    /**
     * Decides whether an offer token must be found. One-time products skip the whole offer search
     * and launch with the product details alone.
     */
    public final boolean subscription;
    public final String productId;
    public final String basePlanId;
    /**
     * When non-null, options turn on two steps: the subscription price check against expectedMinor
     * and currency, and the subscription update parameters built from oldPurchaseToken.
     */
    public final JSObject options;
    public final String orderNo;
    public final String region;
    public final Activity activity;

    public ProductDetailsCallback(IapManager manager, PurchaseResultListener callback, boolean subscription, String productId, String basePlanId, JSObject options, String orderNo, String region, Activity activity) {
        this.manager = manager;
        this.callback = callback;
        this.subscription = subscription;
        this.productId = productId;
        this.basePlanId = basePlanId;
        this.options = options;
        this.orderNo = orderNo;
        this.region = region;
        this.activity = activity;
    }

    /**
     * Replies for a superseded attempt are ignored entirely. Nothing is launched and no callback
     * fires unless this callback is still manager.pendingCallback.
     */
    @Override
    public final void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
        if (callback == manager.pendingCallback) {
            List<ProductDetails> productDetailsList = IapManager.listOrEmpty(productDetailsResult);
            IapManager.logUnavailableProducts(productDetailsResult);
                            Log.d("IAP", "queryProductDetailsAsync responseCode=" + billingResult.getResponseCode() + ", productCount=" + productDetailsList.size());
                            // Only the first product is used. A code 0 with an empty list falls
                            // through to the else branch, so onError then receives code 0 with the
                            // "Failed to get product details" text.
                            if (billingResult.getResponseCode() == 0 && !productDetailsList.isEmpty()) {
                                ProductDetails productDetails = productDetailsList.get(0);
                                // setProductDetails takes a one-time product's offer token. For
                                // subscriptions it is overwritten by the token chosen below.
                                ProductDetailsParams.Builder productParamsBuilder = ProductDetailsParams.newBuilder().setProductDetails(productDetails);
                                
                                // 处理订阅类型商品
                                if (subscription) {
                                    // 获取商品的所有订阅 offer
                                    List<SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
                                    Log.d("IAP", "订阅商品 offerDetailsList size: " + (offerDetailsList == null ? "null" : offerDetailsList.size()));
                                    if (offerDetailsList != null && !offerDetailsList.isEmpty()) {
                                        // 查找匹配的 base plan
                                        for (int index = 0; index < offerDetailsList.size(); index++) {
                                            SubscriptionOfferDetails offer = offerDetailsList.get(index);
                                            // Every offer's base plan id is logged before
                                            // matching, so a mismatch with the requested
                                            // basePlanId can be read from the log.
                                            Log.d("IAP", "Offer[" + index + "]: basePlanId=" + offer.getBasePlanId());
                                        }

                                        // Stays null unless the loop finds an offer whose
                                        // basePlanId equals the requested one and has no offerId.
                                        // For example, with offers (year, intro) and (year, null)
                                        // and basePlanId "year", the second offer's token is
                                        // taken. A null basePlanId never matches, since
                                        // equals(null) is false.
                                        String targetOfferToken = null;
                                        for (SubscriptionOfferDetails offerDetails : offerDetailsList) {
                                            // 检查 offerDetails 是否为 null，避免 NPE
                                            if (offerDetails == null) {
                                                continue;
                                            }
                                            
                                            // 检查 basePlanId 是否匹配
                                            String offerBasePlanId = offerDetails.getBasePlanId();
                                            if (offerBasePlanId != null && offerBasePlanId.equals(basePlanId)) {
                                                // 只接受 base plan offer（offerId 为 null），跳过任何带 offerId 的优惠
                                                String offerId = offerDetails.getOfferId();
                                                if (offerId == null) {
                                                    targetOfferToken = offerDetails.getOfferToken();
                                                    Log.d("IAP", "找到匹配的 base plan");
                                                    break;
                                                }
                                            }
                                        }
                                        // With options present, the offer from selectOffer
                                        // replaces any token found by the loop, so the loop's
                                        // result only counts when options is null. Any exception
                                        // in this block, including one from selectOffer or an
                                        // empty phase list, ends the attempt with code 5.
                                        try {
                                            if (options != null) {
                                                String selectedOfferId = options.optString("offerId", null);
                                                SubscriptionOfferDetails selectedOffer = IapManager.selectOffer(productDetails, basePlanId, selectedOfferId);
                                                PricingPhase firstPhase = selectedOffer.getPricingPhases().getPricingPhaseList().get(0);
                                                // The first pricing phase must match options
                                                // exactly, and a missing expectedMinor is read as 0.
                                                // For example, expectedMinor 4999 against a first
                                                // phase priced at 5999 throws, and the attempt is
                                                // reported as a changed price.
                                                if (IapManager.priceInMinorUnits(firstPhase) != options.optLong("expectedMinor") ||
                                                        !firstPhase.getPriceCurrencyCode().equals(options.optString("currency"))) {
                                                    throw new IllegalArgumentException();
                                                }
                                                targetOfferToken = selectedOffer.getOfferToken();
                                            }
                                        } catch (Exception exception) {
                                            callback.onError(5, "Annual product or price changed");
                                            return;
                                        }

                                        // 确保找到了匹配的 base plan
                                        if (targetOfferToken == null) {
                                            Log.e("IAP", "No matching base plan found for subscription product");
                                            if (manager.pendingCallback == callback) {
                                                callback.onError(5, "Subscription product missing requested base plan");
                                            }
                                            return;
                                        }
                                        
                                        // An offer that exists but yields an empty token throws
                                        // out of this listener instead of reaching onError, so
                                        // this class gives the attempt no callback.
                                        if (TextUtils.isEmpty(targetOfferToken)) {
                                            throw new IllegalArgumentException("offerToken can not be empty");
                                        } else {
                                            productParamsBuilder.setOfferToken(targetOfferToken);
                                        }
                                    } else {
                                        // A subscription product whose offer list is null or empty
                                        // cannot be bought as a subscription, so the attempt ends
                                        // with code 5.
                                        Log.e("IAP", "No SubscriptionOfferDetails found for product: " + productId);
                                        if (manager.pendingCallback == callback) {
                                            callback.onError(5, "Subscription product missing offer details");
                                        }
                                        return;
                                    }
                                }
                                
                                // One-time products reach here with only setProductDetails
                                // applied, while subscriptions also carry the chosen offer token.
                                // Each flow launches exactly one product.
                                BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
                                flowParamsBuilder.setProductDetailsParamsList(Collections.singletonList(productParamsBuilder.build()));

                                // The ids are attached only when there is an order number. The
                                // order number becomes the profile id, which purchases are matched
                                // on; the region, or "global" without one, the account id.
                                if (orderNo != null && !orderNo.isEmpty()) {
                                    flowParamsBuilder.setObfuscatedAccountId(region != null && !region.isEmpty()
                                            ? region
                                            : "global");
                                    flowParamsBuilder.setObfuscatedProfileId(orderNo);
                                    Log.d("IAP", "Setting obfuscated account metadata for billing flow");
                                }

                                // 处理升级/降级
                                if (options != null) {
                                    // basePlanId "month" selects replacement mode 3. Any other
                                    // value, null included, selects 6.
                                    int upgradeDowngradeRules = "month".equals(basePlanId) ? 3 : 6;
                                    String oldPurchaseToken = options.optString("oldPurchaseToken");
                                    // Reads 0 when oldPurchaseToken is non-empty and 1 when it is
                                    // missing or empty. The isEmpty(null) term is always true, so
                                    // it never turns the result to 0.
                                    int isOldSkuPurchaseTokenEmpty = !TextUtils.isEmpty(oldPurchaseToken) || !TextUtils.isEmpty(null) ? 0 : 1;
                                    int isOldSkuExternalTransactionIdEmpty = !TextUtils.isEmpty(null) ? 0 : 1;
                                    if (isOldSkuPurchaseTokenEmpty == 0 && isOldSkuExternalTransactionIdEmpty == 0) {
                                        throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
                                    }

                                    // Any non-null options without a non-empty oldPurchaseToken
                                    // throws IllegalArgumentException here, outside the onError
                                    // path. This holds for one-time products as well as
                                    // subscriptions.
                                    if (isOldSkuPurchaseTokenEmpty == 1 && isOldSkuExternalTransactionIdEmpty == 1) {
                                        throw new IllegalArgumentException("Old SKU purchase information(token/id) or original external transaction id must be provided.");
                                    }

                                    flowParamsBuilder.setSubscriptionUpdateParams(SubscriptionUpdateParams.newBuilder()
                                            .setOldPurchaseToken(oldPurchaseToken)
                                            .setSubscriptionReplacementMode(upgradeDowngradeRules)
                                            .build());
                                }

                                BillingFlowParams flowParams = flowParamsBuilder.build();
                                // The flow launches on the activity captured at construction. Code
                                // 0 only means the flow started, and that path calls neither
                                // onPurchase nor onError here.
                                BillingResult launchResult = manager.billingClient.launchBillingFlow(activity, flowParams);
                                Log.d("IAP", "launchBillingFlow responseCode: " + launchResult.getResponseCode());
                                Log.d("IAP", "launchBillingFlow debugMessage: " + launchResult.getDebugMessage());
                                if (launchResult.getResponseCode() != 0) {
                                    String errorMsg = "Failed to launch billing flow. Code: " + launchResult.getResponseCode() + ", Message: " + launchResult.getDebugMessage();
                                    Log.e("IAP", errorMsg);

                                    // The readable text for the code is appended after the raw
                                    // code and debug message, so onError gets both forms in one
                                    // string.
                                    String readableError = IapManager.billingErrorMessage(launchResult.getResponseCode());
                                    Log.e("IAP", "Error description: " + readableError);

                                    if (manager.pendingCallback == callback) {
                                        callback.onError(launchResult.getResponseCode(), errorMsg + " - " + readableError);
                                    }
                                }
                                else {
                                    Log.d("IAP", "launchBillingFlow 调用成功，等待用户操作支付对话框");
                                }
                            }
                            else {
                                // The message names productId and the raw code, followed by the
                                // readable text. This also covers code 0 with no products.
                                String errorMsg = "Failed to get product details for " + productId + ". Code: " + billingResult.getResponseCode() + ", Message: " + billingResult.getDebugMessage();
                                
                                String readableError = IapManager.billingErrorMessage(billingResult.getResponseCode());
                                                        Log.e("IAP", errorMsg);
                                                        Log.e("IAP", "Error description: " + readableError);
                                Log.e("IAP", "ProductDetailsList size: " + productDetailsList.size());

                                                        if (manager.pendingCallback == callback) {
                                                            callback.onError(billingResult.getResponseCode(), errorMsg + " - " + readableError);
                                                        }
                            }
                        }
                    }
}
