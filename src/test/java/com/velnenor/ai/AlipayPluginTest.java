/*
 * Robolectric tests that call the payment plugin's openPay through WebLayer.call and read the
 * resolve or reject object it returns. A nonempty payInfo resolves with resultStatus "6001" and an
 * empty result string. An empty payInfo is rejected instead.
 */
package com.velnenor.ai;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlipayPluginTest {

    @Test
    public void openPayAnswersUnpaidFromAWorkerThread() throws Exception {
        WebLayer web = WebLayer.start();
        // The payInfo only has to be nonempty here; the test checks the answer, not how the string
        // is parsed.
        JSONObject result = web.call("Alipay", "openPay", new JSONObject().put("payInfo", "app_id=1&biz_content=x"));
        JSONObject resolve = result.getJSONObject("resolve");
        assertEquals("6001", resolve.getString("resultStatus"));
        assertEquals("", resolve.getString("result"));
    }

    @Test
    public void openPayRejectsAMissingPayInfo() throws Exception {
        WebLayer web = WebLayer.start();
        // An empty string counts as missing, so the call ends in reject rather than resolve.
        JSONObject result = web.call("Alipay", "openPay", new JSONObject().put("payInfo", ""));
        assertEquals("payInfo is required", result.getJSONObject("reject").getString("message"));
    }
}
