package app.audio;

import android.util.Log;

import billing.BillingResult;
import billing.OneTimePurchaseOfferDetails;
import billing.PricingPhase;
import billing.ProductDetails;
import billing.ProductDetailsResponseListener;
import billing.SubscriptionOfferDetails;

import billingparams.PricingPhases;

import billingquery.QueryProductDetailsResult;

import ee.forgr.capacitor_updater.Callback;
import ee.forgr.capacitor_updater.CapacitorUpdaterPlugin;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves two roles chosen by the caller. As a product-details listener, call must be a PluginCall.
 * As an updater Callback, owner must be a CapacitorUpdaterPlugin and call a String. Invoking the
 * role it was not built for throws ClassCastException.
 */
public final class ProductListCallback implements ProductDetailsResponseListener, Callback {
    public final Object owner;   // IapManager | CapacitorUpdaterPlugin
    public final boolean subscriptionMode;
    public final Object call;    // PluginCall | String

    public ProductListCallback(Object owner, boolean subscriptionMode, Object call) {
        this.owner = owner;
        this.subscriptionMode = subscriptionMode;
        this.call = call;
    }

    /**
     * Resolves the call with a products array holding one entry per returned product, or rejects
     * it once with the prefixed message.
     */
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
        boolean filterSubscriptions = this.subscriptionMode;
        PluginCall productCall = (PluginCall) this.call;

        List productDetailsList = IapManager.listOrEmpty(productDetailsResult);
                                IapManager.logUnavailableProducts(productDetailsResult);
                                Log.d("IAP", "queryProductDetailsAsync responseCode=" + billingResult.a + ", productCount=" + productDetailsList.size());
                                // Any exception while building the list rejects the call rather
                                // than escaping the listener.
                                if (billingResult.a == 0) {
                                    try {
                                        JSObject productsObject = new JSObject();
                                        ArrayList<JSObject> productDataList = new ArrayList<>();
                                        Iterator productDetailsIterator = productDetailsList.iterator();
                                        while (productDetailsIterator.hasNext()) {
                                            ProductDetails productDetails = (ProductDetails) productDetailsIterator.next();
                                            JSObject productData = new JSObject();
                                            productData.h("productId", productDetails.c);
                                            productData.h("title", productDetails.e);
                                            productData.h("description", productDetails.f);

                                            // Price fields appear only for products with a
                                            // one-time offer.
                                            OneTimePurchaseOfferDetails priceInfo = productDetails.getOneTimePurchaseOfferDetails();
                                            if (priceInfo != null) {
                                                productData.h("price", priceInfo.a);
                                                productData.g("priceAmountMicros", priceInfo.b);
                                                productData.h("priceCurrencyCode", priceInfo.c);
                                            }
                                            List subscriptionOfferDetails = productDetails.i;

                                            // Outside subscription mode, or for products without
                                            // offers, the entry is added without
                                            // subscriptionPeriod.
                                            if (!filterSubscriptions || subscriptionOfferDetails == null || subscriptionOfferDetails.isEmpty()) {
                                                productDataList.add(productData);
                                                continue;
                                            }

                                            // Only the first offer is read, so subscriptionPeriod
                                            // comes from that offer's first pricing phase whatever
                                            // base plans exist.
                                            SubscriptionOfferDetails subscriptionOffer = (SubscriptionOfferDetails) subscriptionOfferDetails.get(0);
                                            if (subscriptionOffer == null) {
                                                productDataList.add(productData);
                                                continue;
                                            }

                                            PricingPhases pricingPhaseList = subscriptionOffer.d;
                                            if (pricingPhaseList != null) {
                                                // 提取订阅周期（取第一个计费阶段）
                                                ArrayList<PricingPhase> phases = pricingPhaseList.a;
                                                if (!phases.isEmpty()) {
                                                    PricingPhase firstPhase = (PricingPhase) phases.get(0);
                                                    productData.h("subscriptionPeriod", firstPhase.c);
                                                }
                                            }
                                            productDataList.add(productData);
                                        }
                                        productsObject.e(productDataList, "products");
                                        productCall.k(productsObject);
                                        return;
                                    } catch (Exception e) {
                                        Log.e("IAP", "Error processing products: " + e.getMessage());
                                        productCall.i("获取商品列表失败: " + e.getMessage(), null, null, null);
                                        return;
                                    }
                                }
                                // A non-zero result rejects with billingResult.c appended to the
                                // message.
                                productCall.i("获取商品列表失败: " + billingResult.c, null, null, null);

    }

    /**
     * Passes the constructor's flag and string to the updater along with args.
     */
    @Override
    public void callback(Map args) {
        CapacitorUpdaterPlugin.r((CapacitorUpdaterPlugin) this.owner, this.subscriptionMode, (String) this.call, args);
    }
}
