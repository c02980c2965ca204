/*
 * Drives the Permission plugin through WebLayer calls under Robolectric and checks the JSON each
 * call answers with: a "resolve" object carries the result and a "reject" object the message. The
 * status test moves one permission through prompt, deny and granted by changing the shadow package
 * manager and application between calls on the same WebLayer, so those steps must run in order.
 * Another test builds the plugin by hand with an Application context and captures the bridge's
 * error response directly.
 */
package com.velnenor.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionPluginTest {

    /**
     * Builds the argument object with the permission name under the key "permission", as the
     * getPermissionStatus calls below pass it.
     */
    private static JSONObject permission(String name) throws Exception {
        return new JSONObject().put("permission", name);
    }

    @Test
    public void getPermissionStatusReportsGrantedPromptAndDeny() throws Exception {
        WebLayer web = WebLayer.start();
        Application app = RuntimeEnvironment.getApplication();

        // With RECORD_AUDIO neither granted nor flagged for a rationale, the status reads
        // "prompt".
        JSONObject prompt = web.call("Permission", "getPermissionStatus", permission(Manifest.permission.RECORD_AUDIO));
        assertEquals("prompt", prompt.getJSONObject("resolve").getString("status"));

        // Flagging the rationale turns the same ungranted permission into "deny".
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        JSONObject deny = web.call("Permission", "getPermissionStatus", permission(Manifest.permission.RECORD_AUDIO));
        assertEquals("deny", deny.getJSONObject("resolve").getString("status"));

        // The rationale flag is still set here, so "granted" takes precedence over it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        JSONObject granted = web.call("Permission", "getPermissionStatus", permission(Manifest.permission.RECORD_AUDIO));
        assertEquals(Manifest.permission.RECORD_AUDIO, granted.getJSONObject("resolve").getString("permission"));
        assertEquals("granted", granted.getJSONObject("resolve").getString("status"));
    }

    @Test
    public void getPermissionStatusRejectsWithoutNameOrActivity() throws Exception {
        WebLayer web = WebLayer.start();
        // An empty argument object has no permission name and is rejected with this exact message.
        JSONObject missing = web.call("Permission", "getPermissionStatus", new JSONObject());
        assertEquals("request permission must be not null", missing.getJSONObject("reject").getString("message"));

        // Outside an Activity the rationale cannot be asked for.
        Context app = RuntimeEnvironment.getApplication();
        // The subclass reports the Application, not an Activity, as its context.
        PermissionPlugin plugin = new PermissionPlugin() {
            @Override
            public Context getContext() {
                return app;
            }
        };
        plugin.setBridge(web.bridge);
        // One-slot array, so the anonymous callback, which can only capture effectively final
        // locals, can store the error it receives.
        JSONObject[] answer = new JSONObject[1];
        // Replacing the bridge's web layer routes this call's response into answer; only the error
        // argument is kept and events are ignored.
        web.bridge.webLayer = new com.getcapacitor.Bridge.WebLayer() {
            @Override
            public void onResponse(PluginCall call, JSObject success, JSObject error) {
                answer[0] = error;
            }

            @Override
            public void onEvent(String pluginId, String eventName, JSObject data) {
            }
        };
        // The assertion right after reads answer[0], so it relies on the response having arrived
        // by the time this direct call returns.
        plugin.getPermissionStatus(new PluginCall(web.bridge, "Permission", "getPermissionStatus",
                new JSObject(permission(Manifest.permission.CAMERA).toString())));
        assertEquals("checkSelfPermission must use in Activity", answer[0].getString("message"));
    }

    @Test
    public void openAppSettingsAnswersWithoutOpeningAnything() throws Exception {
        WebLayer web = WebLayer.start();
        JSONObject result = web.call("Permission", "openAppSettings", new JSONObject());
        assertTrue(result.getJSONObject("resolve").getBoolean("success"));
        assertTrue(result.getJSONObject("resolve").has("message"));
        // The call resolves with success and a message, yet the shadow records no started
        // activity.
        assertEquals(null, shadowOf(web.activity).getNextStartedActivity());
    }
}
