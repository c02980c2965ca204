/*
 * Exposes two methods to the web layer. One reports a single Android permission's state as
 * "granted", "deny" or "prompt". The other resolves with a fixed hint telling the user to enable
 * permissions in settings. Neither requests a permission or opens a screen, and any exception is
 * logged and turned into a rejection with a prefixed message.
 */
package com.velnenor.ai;

import app.media.SchemaUtil;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Permission")
public class PermissionPlugin extends Plugin {
    private static final String TAG = "PermissionPlugin";

    @PluginMethod
    public void getPermissionStatus(PluginCall call) {
        try {
            String permission = call.getString("permission", null);
            // Both null and empty names are rejected before any permission check runs.
            if (permission == null || permission.isEmpty()) {
                call.reject("request permission must be not null");
                return;
            }
            final boolean isPermissionGranted =
                    ContextCompat.checkSelfPermission(getContext(), permission)
                            == PackageManager.PERMISSION_GRANTED;
            // Granted answers at once. Otherwise the rationale flag splits the result: true gives
            // "deny" and false gives "prompt".
            if (isPermissionGranted) {
                JSObject result = new JSObject();
                result.put("permission", permission);
                result.put("status", "granted");
                call.resolve(result);
            } else {
                if (getContext() instanceof Activity) {
                    // Android reports false both before the first request and after a denial with
                    // don't-ask-again, so "prompt" covers both cases.
                    boolean shouldShowRequestPermissionRationale =
                            ActivityCompat.shouldShowRequestPermissionRationale(
                                    (Activity) getContext(), permission);
                    JSObject result = new JSObject();
                    result.put("permission", permission);
                    result.put("status", shouldShowRequestPermissionRationale ? "deny" : "prompt");
                    call.resolve(result);
                } else {
                    // The rationale check needs an Activity, so any other context type ends in a
                    // rejection.
                    call.reject("checkSelfPermission must use in Activity");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "shouldShowRequestPermissionRationale error", e);
            call.reject(SchemaUtil.buildMessage(e,
                    new StringBuilder("shouldShowRequestPermissionRationale error: ")));
        }
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            JSObject result = new JSObject();
            result.put("success", true);
            // The result is always success with a fixed message asking the user to open the
            // settings page manually; no settings screen is launched here.
            result.put("message", "请手动前往设置页面开启权限");
            Log.d(TAG, "引导用户到设置页面");
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "打开应用设置页面失败", e);
            call.reject(SchemaUtil.buildMessage(e, new StringBuilder("打开应用设置页面失败: ")));
        }
    }
}
