/*
 * Consumer whose behaviour is chosen by an integer kind, with target holding a different object
 * for each kind: a PluginCall, a downstream Consumer, an IapManager or a Handler. Kind 0 turns a
 * product-details list into a products array of id and currency and resolves the call. Kind 1
 * unwraps a one-element list for the next consumer, kind 2 runs a Runnable now or once billing is
 * connected, and kind 3 cancels a Runnable posted to a Handler. Any other kind does nothing.
 */
package app.audio;

import android.os.Handler;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;

public final class CallbackDispatcher implements Consumer {
    public final int kind;
    public final Object target;

    public CallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override public final void accept(Object o) {
        switch (this.kind) {
            case 0: {
                JSONArray products = new JSArray();
                for (ProductDetails details : (List<ProductDetails>) o) {
                    String currency = null;
                    List<SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
                    if ("subs".equals(details.getProductType()) && offers != null && !offers.isEmpty()) {
                        // The currency comes from the first pricing phase of the first
                        // subscription offer. A subscription with no offers, or any other product
                        // type, falls back to the first one-time offer.
                        currency = offers.get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
                    } else {
                        List<OneTimePurchaseOfferDetails> oneTimePurchaseOfferDetailsList = details.getOneTimePurchaseOfferDetailsList();
                        if (oneTimePurchaseOfferDetailsList != null && !oneTimePurchaseOfferDetailsList.isEmpty()) {
                            currency = oneTimePurchaseOfferDetailsList.get(0).getPriceCurrencyCode();
                        }
                    }
                    // A product with no offer currency is left out of the array instead of being
                    // reported with a null currency.
                    if (currency != null) {
                        JSObject product = new JSObject();
                        product.put("productId", details.getProductId());
                        product.put("currency", currency);
                        products.put(product);
                    }
                }
                JSObject result = new JSObject();
                result.put("products", products);
                ((PluginCall) this.target).resolve(result);
                return;
            }
            case 1: {
                List<ProductDetails> products = (List<ProductDetails>) o;
                // Zero or several products throw, so a query for one productId must return exactly
                // one product.
                if (products.size() != 1) {
                    throw new IllegalArgumentException();
                }
                ((Consumer) this.target).accept(products.get(0));
                return;
            }
            case 2: {
                Runnable callback = (Runnable) o;
                IapManager iapManager = (IapManager) this.target;
                // Readiness decides between running the callback now on the calling thread and
                // handing it to runWhenConnected.
                if (iapManager.ready) {
                    callback.run();
                }  else {
                    iapManager.runWhenConnected(callback);
                }
                return;
            }
            case 3: {
                Runnable runnable = (Runnable)o;
                ((Handler) this.target).removeCallbacks(runnable);
                return;
            }
        }
    }
}
