/*
 * Last step of a product-info request: it takes the single ProductDetails for the call, builds its
 * description with PurchaseStore.describeProduct using the call's arguments, and resolves the call
 * with that description.
 */
package app.audio;

import app.store.PurchaseStore;

import com.android.billingclient.api.ProductDetails;
import com.getcapacitor.PluginCall;

import java.util.function.Consumer;

public final class PurchaseInfoConsumer implements Consumer {
    public final PluginCall call;
    public final PurchaseStore store;

    public PurchaseInfoConsumer(PurchaseStore store, PluginCall call) {
        this.store = store;
        this.call = call;
    }

    @Override public final void accept(Object o) {
        ProductDetails product = (ProductDetails) o;
        this.call.resolve(PurchaseStore.describeProduct(product, this.call));
    }
}
