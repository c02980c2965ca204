// Stand-in for Capacitor's PluginCall (Capacitor, the plugins' host, is not rebuilt here): the options
// of one call from the web layer, answered once by resolve or reject through the bridge.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginCall {
    private final Bridge bridge;
    private final String pluginId;
    private final String methodName;
    private final JSObject data;

    public PluginCall(Bridge bridge, String pluginId, String methodName, JSObject data) {
        this.bridge = bridge;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.data = data == null ? new JSObject() : data;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getMethodName() {
        return methodName;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Float getFloat(String name) {
        Object value = data.opt(name);
        if (value instanceof Float) {
            return (Float) value;
        }
        if (value instanceof Double) {
            return ((Double) value).floatValue();
        }
        if (value instanceof Integer) {
            return ((Integer) value).floatValue();
        }
        return null;
    }

    public Double getDouble(String name, Double defaultValue) {
        Object value = data.opt(name);
        if (value instanceof Double) {
            return (Double) value;
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Integer) {
            return ((Integer) value).doubleValue();
        }
        return defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSObject getObject(String name, JSObject defaultValue) {
        Object value = data.opt(name);
        if (value instanceof JSONObject) {
            try {
                return new JSObject(value.toString());
            } catch (Exception ignored) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public JSArray getArray(String name) {
        Object value = data.opt(name);
        if (value instanceof JSONArray) {
            try {
                return new JSArray(value.toString());
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    public void resolve() {
        bridge.sendResponse(this, new JSObject(), null);
    }

    public void resolve(JSObject data) {
        bridge.sendResponse(this, data == null ? new JSObject() : data, null);
    }

    public void reject(String msg) {
        reject(msg, null, null, null);
    }

    public void reject(String msg, Exception ex) {
        reject(msg, null, ex, null);
    }

    public void reject(String msg, String code) {
        reject(msg, code, null, null);
    }

    /**
     * This stub ignores the exception, unlike Capacitor, which logs it before sending the error
     * back.
     */
    public void reject(String msg, String code, Exception ex, JSObject data) {
        JSObject error = new JSObject();
        error.put("message", msg);
        error.put("code", code);
        if (data != null) {
            error.put("data", data);
        }
        bridge.sendResponse(this, null, error);
    }
}
