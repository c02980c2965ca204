// Stand-in for Capacitor's Plugin base class (Capacitor, the plugins' host, is not rebuilt here).
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import androidx.appcompat.app.AppCompatActivity;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {
    protected Bridge bridge;

    public void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public AppCompatActivity getActivity() {
        return bridge.getActivity();
    }

    /** Called once the plugin is registered with the bridge. */
    public void load() {
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.sendEvent(this, eventName, data);
    }

    private String[] permissionsFor(String alias) {
        CapacitorPlugin annotation = getClass().getAnnotation(CapacitorPlugin.class);
        if (annotation != null) {
            for (Permission permission : annotation.permissions()) {
                if (permission.alias().equals(alias)) {
                    return permission.strings();
                }
            }
        }
        return new String[0];
    }

    public PermissionState getPermissionState(String alias) {
        return bridge.getPermissionState(permissionsFor(alias));
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, permissionsFor(alias), call, callbackName);
    }

    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, call, intent, callbackName);
    }

    protected void handleOnResume() {
    }

    protected void handleOnPause() {
    }

    protected void handleOnStop() {
    }

    protected void handleOnDestroy() {
    }
}
