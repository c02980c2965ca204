package app.audio;

import app.store.PurchaseStore;

import java.util.function.Consumer;

/**
 * Resolves the call with the product description.
 */
public final class PurchaseInfoConsumer implements Consumer {
    public final com.getcapacitor.z call;
    public final PurchaseStore store;

    public PurchaseInfoConsumer(PurchaseStore store, com.getcapacitor.z c) {
        this.store = store;
        this.call = c;
    }

    @Override public final void accept(Object o) {
        Q3.l_2 product = (Q3.l_2) o;
        this.call.k(PurchaseStore.describeProduct(product, this.call));
    }
}
