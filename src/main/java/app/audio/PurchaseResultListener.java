/*
 * Receives a purchase attempt's outcome: the Purchase, or an error code and message.
 */
package app.audio;

import com.android.billingclient.api.Purchase;

public interface PurchaseResultListener {
    void onPurchase(Purchase purchase);
    void onError(int code, String message);
}
