/*
 * Bridges the billing library's consume response to the waiting plugin call: each response settles
 * that call once, by resolving it with the token or by rejecting it.
 */
package app.tracking;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

/**
 * Answers a consume call with the consumed token, or rejects it with the store's code.
 */
public final class ConsumeCallback implements ConsumeResponseListener {
    public final PluginCall call;

    public ConsumeCallback(PluginCall call) {
        this.call = call;
    }

    @Override
    public void onConsumeResponse(BillingResult result, String purchaseToken) {
        // Code 0 is the billing library's OK response; every other code, including a cancel, takes
        // the reject branch.
        if (result.getResponseCode() == 0) {
            JSObject consumed = new JSObject();
            consumed.put("purchaseToken", purchaseToken);
            call.resolve(consumed);
        } else {
            // The code is passed as decimal text, with no exception and no extra data attached.
            call.reject(result.getDebugMessage(), String.valueOf(result.getResponseCode()), null, null);
        }
    }
}
