/*
 * Passes an AppsFlyer link-generation result back to a Capacitor plugin call. Success resolves the
 * call with {"link": url}, and failure rejects it with the error string as the message.
 */
package app.tracking;

import com.appsflyer.share.LinkGenerator;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

public final class AppsFlyerLinkListener implements LinkGenerator.ResponseListener {
    public final PluginCall call;

    public AppsFlyerLinkListener(PluginCall call) {
        this.call = call;
    }

    @Override
    public final void onResponse(String str) {
        JSObject jSObject = new JSObject();
        jSObject.put("link", str);
        this.call.resolve(jSObject);
    }

    @Override
    public final void onResponseError(String str) {
        // Only the message is passed; the code, exception and data arguments are null.
        this.call.reject(str, null, null, null);
    }
}
