package app.media;

import android.content.SharedPreferences;

import app.audio.IapManager;
import app.audio.PurchaseResultListener;
import app.audio.RoutePrefs;

import com.android.billingclient.api.Purchase;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.velnenor.ai.GooglePlayIapPlugin;

/**
 * Answers one annual switch. A purchase confirms it (a scheduled switch also stores its
 * reservation and token); a pending purchase confirms without a token; any other error removes
 * the committed route. Either end frees the manager for the next purchase.
 */
public final class ProductSession implements PurchaseResultListener {
    public GooglePlayIapPlugin plugin;
    public SharedPreferences prefs;
    public String orderNo;
    public PluginCall call;
    public String routeKey;

    @Override
    public void onPurchase(Purchase purchase) {
        if (routeKey.startsWith("schedule:")) {
            synchronized (RoutePrefs.class) {
                prefs.edit()
                        .putString("reservationNo", routeKey.substring("schedule:".length()))
                        .putString("purchaseToken", purchase.getPurchaseToken())
                        .commit();
            }
        }
        release();
        JSObject result = new JSObject();
        result.put("status", "CONFIRMING");
        result.put("purchaseToken", purchase.getPurchaseToken());
        call.resolve(result);
    }

    @Override
    public void onError(int code, String message) {
        // A pending purchase keeps this callback registered; the purchase may still complete.
        if (code == 0 && "PURCHASE_PENDING".equals(message)) {
            JSObject result = new JSObject();
            result.put("status", "CONFIRMING");
            call.resolve(result);
            return;
        }
        synchronized (RoutePrefs.class) {
            SharedPreferences.Editor editor = prefs.edit();
            RoutePrefs.clearRoute(prefs, editor, routeKey);
            editor.commit();
        }
        release();
        call.reject(message, String.valueOf(code));
    }

    private void release() {
        IapManager manager = GooglePlayIapPlugin.implementationOf(plugin);
        synchronized (manager) {
            if (manager.pendingCallback == this) {
                manager.pendingRequest = null;
                manager.pendingCallback = null;
            }
        }
    }
}
