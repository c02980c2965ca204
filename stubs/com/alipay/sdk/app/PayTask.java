// Stand-in for the Alipay SDK's PayTask: the SDK is not served by any registry here and a payment
// service is not rebuilt. payV2 always answers unpaid, as if the user cancelled (resultStatus "6001").
package com.alipay.sdk.app;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "User cancelled");
        return result;
    }
}
