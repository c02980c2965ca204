/*
 * Settles one Capacitor plugin call from several callback interfaces: AppsFlyer in-app purchase
 * validation and a credential-manager callback. Validation success resolves with {"res": "ok"},
 * and validation failure rejects with the given message. Both credential outcomes reject with
 * "User is not logged in", and the error path also logs the exception. onTokenRefreshError logs
 * the error and rejects with the error's text appended to a fixed prefix.
 */
package app.tracking;

import Z3.r_2;

import android.util.Log;

import androidx.credentials.CredentialManagerCallback;

import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import ee.forgr.capacitor.social.login.SocialLoginPlugin;

public final class PurchaseValidatorListener implements AppsFlyerInAppPurchaseValidatorListener, CredentialManagerCallback {

    public final PluginCall call;

    public PurchaseValidatorListener(PluginCall call) {
        this.call = call;
    }

    @Override
    public void onError(Object error) {
        // The cast requires the error to be an Exception; any other type throws ClassCastException
        // before the call is rejected.
        Log.e("GoogleProvider", "Saved access token isn't valid, but logout failed", (Exception) error);
        this.call.reject("User is not logged in", null, null, null);
    }

    public void onTokenRefreshError(r_2 error) {
        PluginCall call = this.call;
        Log.e(SocialLoginPlugin.LOG_TAG, "Facebook token refresh error", error);
        call.reject("Cannot refresh token. ".concat(error.toString()), null, null, null);
    }

    @Override
    public void onResult(Object result) {
        // A successful credential result still rejects, so the call fails on this path too.
        this.call.reject("User is not logged in", null, null, null);
    }

    @Override
    public void onValidateInApp() {
        JSObject jSObject = new JSObject();
        jSObject.put("res", "ok");
        this.call.resolve(jSObject);
    }

    @Override
    public void onValidateInAppFailure(String str) {
        this.call.reject(str, null, null, null);
    }
}
