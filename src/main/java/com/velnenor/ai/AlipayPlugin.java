/*
 * Exposes a Capacitor plugin named Alipay whose openPay method checks the payInfo string sent from
 * JavaScript and starts a new background thread for it. That thread hands the string to the Alipay
 * SDK's PayTask.payV2 and resolves the call with the resultStatus, result and memo entries of the
 * returned map. A missing or empty payInfo is rejected before any thread starts.
 */
package com.velnenor.ai;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

@CapacitorPlugin(name = "Alipay")
public class AlipayPlugin extends Plugin {
    private static final String TAG = "AlipayPlugin";

    // Runs the blocking Alipay payment and resolves the call with its result.
    public static void payWithAlipay(AppCompatActivity activity, String orderInfo, final PluginCall call) {
        // payV2 blocks until the payment flow ends, which is why openPay calls this method off the
        // main thread.
        Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
        Log.i(TAG, "Alipay pay result: " + result);
        JSObject jsObject = new JSObject();
        jsObject.put("resultStatus", result.get("resultStatus"));
        jsObject.put("result", result.get("result"));
        jsObject.put("memo", result.get("memo"));
        call.resolve(jsObject);
    }

    // 对外接口
    @PluginMethod()
    public void openPay(PluginCall call) {
        String payInfo = call.getString("payInfo", null);
        if (payInfo != null && !payInfo.isEmpty()) {
            Log.i("openPay payInfo", payInfo);
            AppCompatActivity activity = getBridge().getActivity();
            // One new thread per call; the activity is read here on the calling thread and
            // captured by the lambda.
            new Thread(() -> payWithAlipay(activity, payInfo, call)).start();
        } else {
            call.reject("payInfo is required", null, null, null);
        }
    }
}
