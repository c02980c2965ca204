package app.audio;

import android.os.Handler;

import com.velnenor.ai.MobileAudioPlugin;
import com.velnenor.ai.RecordingStoragePlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;

/**
 * The kind decides how the argument and the target are cast, so it must match what the caller
 * passed.
 */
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
                List purchases = (List) o;
                JSONArray products = new com.getcapacitor.s_2();
                for (Q3.l_2 purchase : (List<Q3.l_2>) purchases) {
                    String currency = null;
                    // Subscriptions take their currency from the first offer's first pricing
                    // phase. Other products use the first one-time offer. A product with neither
                    // is left out.
                    if ("subs".equals(purchase.d) && purchase.i != null && !purchase.i.isEmpty()) {
                        currency = ((Q3.j_2) ((Q3.k) purchase.i.get(0)).d.a.get(0)).b;
                    } else {
                        ArrayList oneTimePurchaseOfferDetailsList = purchase.j;
                        if (oneTimePurchaseOfferDetailsList != null && !oneTimePurchaseOfferDetailsList.isEmpty()) {
                            currency = ((Q3.i_2) oneTimePurchaseOfferDetailsList.get(0)).c;
                        }
                    }
                    if (currency != null) {
                        com.getcapacitor.t_2 product = new com.getcapacitor.t_2();
                        product.h("productId", purchase.c);
                        product.h("currency", currency);
                        products.put(product);
                    }
                }
                com.getcapacitor.t_2 result = new com.getcapacitor.t_2();
                result.e(products, "products");
                ((com.getcapacitor.z) this.target).k(result);
                return;
            }
            case 1: {
                List purchases = (List) o;
                // Exactly one product is expected. Zero or several products throw instead of one
                // being picked.
                if (purchases.size() != 1) {
                    throw new IllegalArgumentException();
                }
                Q3.l_2 purchase = (Q3.l_2) purchases.get(0);
                ((Consumer) this.target).accept(purchase);
                return;
            }
            case 2: {
                Runnable callback = (Runnable) o;
                IapManager iapManager = (IapManager) this.target;
                // Runs the callback now if the manager is ready, otherwise queues it until the
                // connection is up.
                if (iapManager.ready) {
                    callback.run();
                }  else {
                    ((IapManager) this.target).runWhenConnected(callback);
                }
                return;
            }
            case 3: {
                Runnable runnable = (Runnable)o;
                ((Handler) this.target).removeCallbacks(runnable);
                return;
            }
            case 4: {
                Boolean bool = (Boolean) o;
                MobileAudioPlugin.setWindowVisible((MobileAudioPlugin) this.target, bool);
                return;
            }
            // Every kind above 4 lands here.
            default: {
                com.getcapacitor.t_2 delta = (com.getcapacitor.t_2) o;
                RecordingStoragePlugin.onRecordingUpdate((RecordingStoragePlugin) this.target, delta);
                return;
            }
        }
    }
}
