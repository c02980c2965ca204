package app.audio;

import android.text.TextUtils;

import billing.BillingResult;
import billing.PricingPhase;
import billing.ProductDetails;
import billing.ProductDetailsResponseListener;
import billing.Purchase;
import billing.PurchasesResponseListener;
import billing.SubscriptionOfferDetails;

import billingquery.QueryProductDetailsResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Answers one PluginCall, either with the purchase list or with the prices of one subscription
 * offer.
 */
public final class PurchaseHistoryCallback
implements PurchasesResponseListener,
ProductDetailsResponseListener {
    public final IapManager plugin;
    public final PluginCall call;

    public PurchaseHistoryCallback(IapManager plugin, PluginCall call) {
        this.plugin = plugin;
        this.call = call;
    }

    /**
     * Resolves with a purchases array, and a null list resolves an empty array. A non-zero result
     * rejects with result.c appended, and any exception while mapping rejects with its message.
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult result, List purchases) {
        PluginCall call = this.call;
        IapManager plugin = this.plugin;
        
                                try {
                                    if (result.a == 0) {
                                        // 检查是否有购买记录
                                        ArrayList<JSObject> purchaseList = new ArrayList<>();
                                        if (purchases != null) {
                                            for (Object item : purchases) {
                                                Purchase purchase = (Purchase) item;
                                                JSObject purchaseObject = new JSObject();
                                                ArrayList products = purchase.getProducts();
                                                // productId is the first product id, or null when
                                                // the purchase lists none; the full list goes into
                                                // products.
                                                String productId = products.isEmpty() ? null : (String) products.get(0);
                                                purchaseObject.h("productId", productId);
                                                // 购买包含的全部商品 ID
                                                purchaseObject.e(new JSArray(products), "products");
                                                purchaseObject.h("purchaseToken", purchase.getPurchaseToken());
                                                if (purchase.getAccountIdentifiers() != null) {
                                                    purchaseObject.h("obfuscatedProfileId", purchase.getAccountIdentifiers().b);
                                                }

                                                JSONObject purchaseReceipt = purchase.c;
                                                String orderId = purchaseReceipt.optString("orderId");
                                                // An empty or missing orderId is sent as null rather
                                                // than as an empty string.
                                                if (TextUtils.isEmpty(orderId)) {
                                                    orderId = null;
                                                }
                                                purchaseObject.h("orderId", orderId);
                                                // A missing purchaseTime reads as 0.
                                                purchaseObject.g("purchaseTime", purchaseReceipt.optLong("purchaseTime"));
                                                // 收据中 purchaseState 为 4 时映射为 2，其余映射为 1
                                                int purchaseStateCode =
                                                        purchaseReceipt.optInt("purchaseState", 1) == 4 ? 2 : 1;
                                                // A missing purchaseState defaults to 1 and so is
                                                // also reported as 1.
                                                purchaseObject.d(purchaseStateCode, "purchaseState");
                                                // A missing acknowledged flag is reported as true.
                                                purchaseObject.i("acknowledged", purchaseReceipt.optBoolean("acknowledged", true));
                                                purchaseObject.h("packageName", plugin.appContext.getPackageName());

                                                purchaseList.add(purchaseObject);
                                            }
                                        }

                                        JSObject response = new JSObject();
                                        JSArray jsArray = new JSArray(purchaseList);
                                        response.e(jsArray, "purchases");
                                        call.k(response);
                                    } else {
                                        call.i("获取购买记录失败: " + result.c, null, null, null);
                                    }
                                } catch (Exception e) {
                                    call.i("处理购买记录失败: " + e.getMessage(), null, null, null);
                                }
    }

    /**
     * Needs exactly one product. basePlanId defaults to "year" and offerId is optional. Every
     * failure, including a missing offer or pricing phase, rejects with the same message.
     */
    @Override
    public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult products) {
        PluginCall call = this.call;
        
                                try {
                                    List productDetailsList = IapManager.listOrEmpty(products);
                                    if (result.a == 0 && productDetailsList.size() == 1) {
                                        ProductDetails productDetails = (ProductDetails) productDetailsList.get(0);
                                        String basePlanId = call.h("basePlanId", "year");
                                        String offerId = call.h("offerId", null);
                                        SubscriptionOfferDetails offer = IapManager.selectOffer(productDetails, basePlanId, offerId);
                                        ArrayList<PricingPhase> phases = offer.d.a;
                                        PricingPhase priceAmount = (PricingPhase) phases.get(0);
                                        // minor comes from the first pricing phase and
                                        // renewalMinor from the last, so a single-phase offer
                                        // reports the same value twice.
                                        PricingPhase renewalPriceAmount = (PricingPhase) phases.get(phases.size() - 1);
                                        JSObject resultPayload = new JSObject();
                                        resultPayload.h("productId", productDetails.c);
                                        resultPayload.g("minor", IapManager.toMicros(priceAmount));
                                        resultPayload.g("renewalMinor", IapManager.toMicros(renewalPriceAmount));
                                        resultPayload.h("currency", priceAmount.b);
                                        call.k(resultPayload);
                                    } else {
                                        throw new IllegalArgumentException();
                                    }
                                } catch (Exception exception) {
                                    call.i("Annual store product is unavailable", null, null, null);
                                }
    }
}
