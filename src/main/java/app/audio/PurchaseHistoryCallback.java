/*
 * Answers a PluginCall in one of two ways, depending on which billing reply reaches it. As a
 * purchases listener it maps each Purchase through toJson and resolves with the array. As a
 * product-details listener it resolves with the first-phase and last-phase prices and currency of
 * one subscription offer. toJson builds each purchase object from the Purchase getters, the parsed
 * original JSON receipt and the app context's package name. Both paths catch exceptions into a
 * reject.
 */
package app.audio;

import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseHistoryCallback
implements PurchasesResponseListener,
ProductDetailsResponseListener {
    public final IapManager manager;
    /**
     * Also read for basePlanId and offerId on the product-details path.
     */
    public final PluginCall call;

    public PurchaseHistoryCallback(IapManager manager, PluginCall call) {
        this.manager = manager;
        this.call = call;
    }

    /**
     * Resolves with a purchases array, and a null list resolves an empty array. A non-zero result
     * rejects with the debug message appended, and any exception while mapping rejects with its message.
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                                try {
                                    if (result.getResponseCode() == 0) {
                                        // 检查是否有购买记录
                                        ArrayList<JSObject> purchaseList = new ArrayList<>();
                                        if (purchases != null) {
                                            for (Purchase item : purchases) {
                                                // The manager's appContext supplies the package
                                                // name. A JSONException from one receipt aborts the
                                                // loop, so the other purchases are not sent either.
                                                JSObject purchaseObject = toJson(item, manager.appContext);
                                                purchaseList.add(purchaseObject);
                                            }
                                        }

                                        JSObject response = new JSObject();
                                        JSArray jsArray = new JSArray(purchaseList);
                                        response.put("purchases", jsArray);
                                        call.resolve(response);
                                    } else {
                                        call.reject("获取购买记录失败: " + result.getDebugMessage(), null, null, null);
                                    }
                                } catch (Exception e) {
                                    call.reject("处理购买记录失败: " + e.getMessage(), null, null, null);
                                }
    }

    @Override
    public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult products) {
                                try {
                                    List<ProductDetails> productDetailsList = IapManager.listOrEmpty(products);
                                    // Exactly one product is required. Zero or several products,
                                    // or a non-zero code, go to the single fixed rejection below.
                                    if (result.getResponseCode() == 0 && productDetailsList.size() == 1) {
                                        ProductDetails productDetails = productDetailsList.get(0);
                                        // basePlanId falls back to "year" and offerId to null when
                                        // the call omits them; both go to IapManager.selectOffer.
                                        String basePlanId = call.getString("basePlanId", "year");
                                        String offerId = call.getString("offerId", null);
                                        SubscriptionOfferDetails offer = IapManager.selectOffer(productDetails, basePlanId, offerId);
                                        List<PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                                        PricingPhase firstPhase = phases.get(0);
                                        // The last phase is taken as the renewal price. A
                                        // single-phase plan gives equal minor and renewalMinor,
                                        // while an intro phase followed by the regular phase gives
                                        // different values.
                                        PricingPhase renewalPhase = phases.get(phases.size() - 1);
                                        JSObject resultPayload = new JSObject();
                                        resultPayload.put("productId", productDetails.getProductId());
                                        resultPayload.put("minor", IapManager.priceInMinorUnits(firstPhase));
                                        resultPayload.put("renewalMinor", IapManager.priceInMinorUnits(renewalPhase));
                                        resultPayload.put("currency", firstPhase.getPriceCurrencyCode());
                                        call.resolve(resultPayload);
                                    } else {
                                        throw new IllegalArgumentException();
                                    }
                                } catch (Exception exception) {
                                    // Every failure, including an exception from selectOffer or an
                                    // empty phase list, rejects with this same text. The cause is
                                    // neither logged nor passed on.
                                    call.reject("Annual store product is unavailable", null, null, null);
                                }
    }

    /**
     * The purchase as the web layer gets it.
     */
    public static JSObject toJson(Purchase purchase, Context context) throws JSONException {
        JSObject purchaseObject = new JSObject();

        List<String> products = purchase.getProducts();
        // An empty product list gives a null productId, and only the first id is used when there
        // are several.
        String productId = products.isEmpty() ? null : products.get(0);
        purchaseObject.put("productId", productId);
        // 购买包含的全部商品 ID
        purchaseObject.put("products", new JSArray(products));
        purchaseObject.put("purchaseToken", purchase.getPurchaseToken());
        // The profile id key is omitted, not set to null, when the purchase has no account
        // identifiers. When present, it carries the order number ProductDetailsCallback attached
        // to the billing flow, if one was given.
        if (purchase.getAccountIdentifiers() != null) {
            purchaseObject.put("obfuscatedProfileId", purchase.getAccountIdentifiers().getObfuscatedProfileId());
        }

        // Malformed receipt JSON throws JSONException to the caller.
        JSONObject purchaseReceipt = new JSONObject(purchase.getOriginalJson());
        String orderId = purchaseReceipt.optString("orderId");
        // An absent or empty orderId is sent as null rather than as an empty string.
        if (TextUtils.isEmpty(orderId)) {
            orderId = null;
        }
        purchaseObject.put("orderId", orderId);
        purchaseObject.put("purchaseTime", purchaseReceipt.optLong("purchaseTime"));
        // 收据中 purchaseState 为 4 时映射为 2，其余映射为 1
        int purchaseStateCode =
                purchaseReceipt.optInt("purchaseState", 1) == 4 ? 2 : 1;
        purchaseObject.put("purchaseState", purchaseStateCode);
        // acknowledged defaults to true when the key is absent, as purchaseTime above defaults to
        // 0.
        purchaseObject.put("acknowledged", purchaseReceipt.optBoolean("acknowledged", true));
        purchaseObject.put("packageName", context.getPackageName());
        return purchaseObject;
    }
}
