// Stand-in for Capacitor's Bridge (Capacitor, the plugins' host, is not rebuilt here). It holds the
// activity, the WebView and the registered plugins, delivers the web layer's calls to their
// @PluginMethod methods, hands answers and events back to the web layer, and routes permission and
// activity results to the plugins' @PermissionCallback and @ActivityCallback methods.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.WebView;
import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Bridge {
    private static final String TAG = "Capacitor";

    /** Receives every answer and every event, as the web layer would. */
    public interface WebLayer {
        void onResponse(PluginCall call, JSObject success, JSObject error);

        void onEvent(String pluginId, String eventName, JSObject data);
    }

    private final AppCompatActivity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, SavedCall> savedCalls = new HashMap<>();
    private final Set<String> deniedPermissions = new HashSet<>();
    private int nextRequestCode = 9100;
    public volatile WebLayer webLayer;

    private static final class SavedCall {
        final Plugin plugin;
        final PluginCall call;
        final String callbackName;

        SavedCall(Plugin plugin, PluginCall call, String callbackName) {
            this.plugin = plugin;
            this.call = call;
            this.callbackName = callbackName;
        }
    }

    public Bridge(AppCompatActivity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.put(pluginId(pluginClass), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), e);
            }
        }
    }

    private static String pluginId(Class<?> pluginClass) {
        CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
        return annotation != null && !annotation.name().isEmpty() ? annotation.name() : pluginClass.getSimpleName();
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    /** The web assets' base path; relative, so it names a folder under the app's assets. */
    public String getServerBasePath() {
        return "public";
    }

    /** Runs one call from the web layer; an unknown plugin or method rejects it. */
    public void callPluginMethod(String pluginId, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginId);
        if (plugin == null) {
            call.reject("Unable to find plugin: " + pluginId, "UNIMPLEMENTED");
            return;
        }
        Method method;
        try {
            method = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("No method " + methodName + " on plugin " + pluginId, "UNIMPLEMENTED");
            return;
        }
        // The method runs at once on the caller's thread, while Capacitor runs plugin methods on
        // its own background plugin thread.
        invoke(plugin, method, call);
    }

    private static void invoke(Plugin plugin, Method method, Object... args) {
        try {
            method.setAccessible(true);
            method.invoke(plugin, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void sendResponse(PluginCall call, JSObject success, JSObject error) {
        WebLayer target = webLayer;
        if (target != null) {
            target.onResponse(call, success, error);
        } else {
            // With no web layer set, an answer only goes to the log, while Capacitor hands it to
            // the WebView's JavaScript.
            Log.d(TAG, call.getPluginId() + "." + call.getMethodName() + " answered " + (success != null ? success : error));
        }
    }

    void sendEvent(Plugin plugin, String eventName, JSObject data) {
        WebLayer target = webLayer;
        String pluginId = pluginId(plugin.getClass());
        if (target != null) {
            target.onEvent(pluginId, eventName, data);
        } else {
            // With no web layer set, an event only goes to the log, while Capacitor delivers it to
            // listeners in the WebView's JavaScript.
            Log.d(TAG, pluginId + " event " + eventName + " " + data);
        }
    }

    PermissionState getPermissionState(String[] permissions) {
        PermissionState state = PermissionState.GRANTED;
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                if (deniedPermissions.contains(permission)) {
                    return PermissionState.DENIED;
                }
                state = PermissionState.PROMPT;
            }
        }
        return state;
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        int requestCode = nextRequestCode++;
        savedCalls.put(requestCode, new SavedCall(plugin, call, callbackName));
        activity.requestPermissions(permissions, requestCode);
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        int requestCode = nextRequestCode++;
        savedCalls.put(requestCode, new SavedCall(plugin, call, callbackName));
        activity.startActivityForResult(intent, requestCode);
    }

    /** Hands the answer to a permission request to the plugin's @PermissionCallback method. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SavedCall saved = savedCalls.remove(requestCode);
        if (saved == null) {
            return false;
        }
        for (int i = 0; i < permissions.length; i++) {
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.remove(permissions[i]);
            } else {
                deniedPermissions.add(permissions[i]);
            }
        }
        Method callback = findCallback(saved, PluginCall.class);
        if (callback != null) {
            invoke(saved.plugin, callback, saved.call);
        }
        return true;
    }

    /** Hands an activity result to the plugin's @ActivityCallback method. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        SavedCall saved = savedCalls.remove(requestCode);
        if (saved == null) {
            return false;
        }
        Method callback = findCallback(saved, PluginCall.class, ActivityResult.class);
        if (callback != null) {
            invoke(saved.plugin, callback, saved.call, new ActivityResult(resultCode, data));
        }
        return true;
    }

    private static Method findCallback(SavedCall saved, Class<?>... parameterTypes) {
        for (Class<?> type = saved.plugin.getClass(); type != null; type = type.getSuperclass()) {
            try {
                return type.getDeclaredMethod(saved.callbackName, parameterTypes);
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            }
        }
        saved.call.reject("No callback " + saved.callbackName + " on plugin " + pluginId(saved.plugin.getClass()));
        return null;
    }

    public void onResume() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnResume();
        }
    }

    public void onPause() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnPause();
        }
    }

    public void onStop() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnStop();
        }
    }

    public void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }
}
