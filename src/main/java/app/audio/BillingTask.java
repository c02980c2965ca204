/*
 * Runs one asynchronous Play Billing request for a plugin call, using the billing client held by
 * the IapManager. Kind 0 asks for the billing configuration and answers the call directly, with
 * its country code or with a rejection carrying the debug message and response code. Other kinds
 * query product details for the call's productId and pass both the manager and the call to
 * PurchaseHistoryCallback, which receives the result.
 */
package app.audio;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Collections;

/**
 * Kind 0 answers the store country, any other kind the annual product's prices.
 */
public final class BillingTask implements Runnable {
    public final PluginCall call;
    public final IapManager manager;

    /**
     * 0 selects the country lookup; any other value selects the product query.
     */
    public final int kind;

    public BillingTask(IapManager manager, PluginCall call, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.call = call;
    }

    @Override public final void run() {
        switch (this.kind) {
            case 0 -> {
                BillingClient billingClient = manager.billingClient;
                billingClient.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), (result, config) -> {
                    // Response code 0 is BillingResponseCode.OK; any other code rejects the call.
                    if (result.getResponseCode() == 0) {
                        JSObject country = new JSObject();
                        country.put("countryCode", config.getCountryCode());
                        call.resolve(country);
                    } else {
                        // The reject code is the numeric response code as text; for example, a
                        // response code of 3 rejects with code "3".
                        call.reject(result.getDebugMessage(), String.valueOf(result.getResponseCode()));
                    }
                });
            }
            default -> {
                BillingClient billingClient = manager.billingClient;
                // Queries one subscription product. A missing productId becomes "". The answer
                // goes to PurchaseHistoryCallback.
                String productId = call.getString("productId", "");
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId).setProductType("subs").build();
                billingClient.queryProductDetailsAsync(
                        QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(),
                        new PurchaseHistoryCallback(manager, call));
            }
        }
    }
}
