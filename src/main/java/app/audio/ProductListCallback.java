/*
 * Turns a product-details reply into the JSON a PluginCall resolves with, one entry per returned
 * product. Each entry carries id, title and description. It adds one-time price fields when the
 * product has them and, in subscription mode, the billing period of the first offer's first
 * pricing phase. A reply with code 0 resolves even with no products, unless building the JSON
 * throws; any other code rejects.
 */
package app.audio;

import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.PricingPhases;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Answers a product-details query for one PluginCall.
 */
public final class ProductListCallback implements ProductDetailsResponseListener {
    public final IapManager manager;
    /**
     * When false, subscription offers are ignored even if a product has them, so only the one-time
     * fields can appear.
     */
    public final boolean subscriptionMode;
    public final PluginCall call;

    public ProductListCallback(IapManager manager, boolean subscriptionMode, PluginCall call) {
        this.manager = manager;
        this.subscriptionMode = subscriptionMode;
        this.call = call;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
        // The list is taken and counted before the code check, but only used when the code is 0.
        List<ProductDetails> productDetailsList = IapManager.listOrEmpty(productDetailsResult);
                                IapManager.logUnavailableProducts(productDetailsResult);
                                Log.d("IAP", "queryProductDetailsAsync responseCode=" + billingResult.getResponseCode() + ", productCount=" + productDetailsList.size());
                                if (billingResult.getResponseCode() == 0) {
                                    try {
                                        JSObject productsObject = new JSObject();
                                        ArrayList<JSObject> productDataList = new ArrayList<>();
                                        Iterator<ProductDetails> productDetailsIterator = productDetailsList.iterator();
                                        while (productDetailsIterator.hasNext()) {
                                            ProductDetails productDetails = productDetailsIterator.next();
                                            JSObject productData = new JSObject();
                                            productData.put("productId", productDetails.getProductId());
                                            productData.put("title", productDetails.getTitle());
                                            productData.put("description", productDetails.getDescription());

                                            // Subscription products have no one-time offer
                                            // details, so their entries lack the three price keys.
                                            // priceAmountMicros counts millionths of the currency
                                            // unit, for example 4990000 for 4.99.
                                            OneTimePurchaseOfferDetails priceInfo = productDetails.getOneTimePurchaseOfferDetails();
                                            if (priceInfo != null) {
                                                productData.put("price", priceInfo.getFormattedPrice());
                                                productData.put("priceAmountMicros", priceInfo.getPriceAmountMicros());
                                                productData.put("priceCurrencyCode", priceInfo.getPriceCurrencyCode());
                                            }
                                            List<SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();

                                            // Each early exit still adds the entry, so every
                                            // product appears in the output whether or not a
                                            // period is found.
                                            if (!subscriptionMode || subscriptionOfferDetails == null || subscriptionOfferDetails.isEmpty()) {
                                                productDataList.add(productData);
                                                continue;
                                            }

                                            // Only the first offer is read. If its first phase
                                            // bills "P1M", subscriptionPeriod is "P1M" even when a
                                            // later offer bills "P1Y".
                                            SubscriptionOfferDetails subscriptionOffer = subscriptionOfferDetails.get(0);
                                            if (subscriptionOffer == null) {
                                                productDataList.add(productData);
                                                continue;
                                            }

                                            PricingPhases pricingPhaseList = subscriptionOffer.getPricingPhases();
                                            if (pricingPhaseList != null) {
                                                // 提取订阅周期（取第一个计费阶段）
                                                List<PricingPhase> phases = pricingPhaseList.getPricingPhaseList();
                                                // When the first phase is an introductory phase, its
                                                // period is the one reported, not the renewal
                                                // phase's.
                                                if (!phases.isEmpty()) {
                                                    PricingPhase firstPhase = phases.get(0);
                                                    productData.put("subscriptionPeriod", firstPhase.getBillingPeriod());
                                                }
                                            }
                                            productDataList.add(productData);
                                        }
                                        // Entries keep the order of the reply's list.
                                        productsObject.put("products", new JSArray(productDataList));
                                        call.resolve(productsObject);
                                        return;
                                    } catch (Exception e) {
                                        Log.e("IAP", "Error processing products: " + e.getMessage());
                                        call.reject("获取商品列表失败: " + e.getMessage(), null, null, null);
                                        return;
                                    }
                                }
                                // A non-zero result rejects with the debug message appended to
                                // the message.
                                call.reject("获取商品列表失败: " + billingResult.getDebugMessage(), null, null, null);

    }
}
