/*
 * Drives the GooglePlayIAP plugin end to end through WebLayer, sets up store products and flow
 * outcomes with BillingClient's static controls, and checks the JSON each plugin method resolves
 * or rejects with. Each test begins with setUp clearing the shared manager and store state, then
 * starts a WebLayer and issues calls. The web.call method waits for a reply, while web.send starts
 * a call that web.await finishes later, so tests can overlap purchases or queries. Some checks
 * also read the plugin's SharedPreferences files directly to see what an order or switch left on
 * disk.
 */
package com.velnenor.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import app.audio.IapManager;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.getcapacitor.PluginCall;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayIapPluginTest {
    /**
     * A one-time product whose single offer costs 4990000 micros, which the campaign test expects
     * as 499 minor units (4990000 / 10000).
     */
    private static final String COINS = "{\"productId\":\"coins\",\"type\":\"inapp\",\"title\":\"Coins\",\"description\":\"A pack\","
            + "\"oneTimePurchaseOfferDetailsList\":[{\"formattedPrice\":\"$4.99\",\"priceAmountMicros\":4990000,"
            + "\"priceCurrencyCode\":\"USD\",\"offerToken\":\"t-coins\"}]}";
    /**
     * A subscription with two base plans, year and month; only year has a P1Y phase, which
     * annualProduct needs.
     */
    private static final String PRO = "{\"productId\":\"pro\",\"type\":\"subs\",\"title\":\"Pro\",\"description\":\"Plan\","
            + "\"subscriptionOfferDetails\":["
            + "{\"basePlanId\":\"year\",\"offerToken\":\"t-year\",\"pricingPhases\":[{\"priceAmountMicros\":59990000,"
            + "\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"P1Y\",\"billingCycleCount\":0,\"recurrenceMode\":1}]},"
            + "{\"basePlanId\":\"month\",\"offerToken\":\"t-month\",\"pricingPhases\":[{\"priceAmountMicros\":6990000,"
            + "\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"P1M\",\"billingCycleCount\":0,\"recurrenceMode\":1}]}]}";

    /**
     * IapManager.instance and BillingClient's products and queued flows are static, so without
     * this reset one test's store and manager would carry into the next.
     */
    @Before
    public void setUp() {
        IapManager.instance = null;
        BillingClient.reset();
    }

    /**
     * The plugin replies with a JSON object holding either "resolve" or "reject"; the whole reply
     * is the assertion message, so a wrong branch shows what came back.
     */
    private static JSONObject answer(JSONObject result) throws Exception {
        assertTrue(result.toString(), result.has("resolve"));
        return result.getJSONObject("resolve");
    }

    private static JSONObject rejection(JSONObject result) throws Exception {
        assertTrue(result.toString(), result.has("reject"));
        return result.getJSONObject("reject");
    }

    private static JSONObject coinPurchase(String orderNo) throws Exception {
        return new JSONObject().put("productId", "coins").put("isSubscription", false).put("outerOrderNo", orderNo);
    }

    @Test
    public void productsCountryAndAnnualPrices() throws Exception {
        BillingClient.addProduct(COINS);
        BillingClient.addProduct(PRO);
        WebLayer web = WebLayer.start();
        // Asks for one known and one unknown id; the unknown "missing" is dropped rather than
        // failing the call, so one product comes back.
        JSONArray products = answer(web.call("GooglePlayIAP", "getProducts", new JSONObject()
                .put("productIds", new JSONArray().put("coins").put("missing")).put("isSubscription", false)))
                .getJSONArray("products");
        assertEquals(1, products.length());
        assertEquals("$4.99", products.getJSONObject(0).getString("price"));
        assertEquals("USD", products.getJSONObject(0).getString("priceCurrencyCode"));
        // Without isSubscription the call still finds the subscription, and its period is the year
        // plan's P1Y billingPeriod.
        JSONObject plan = answer(web.call("GooglePlayIAP", "getProducts",
                new JSONObject().put("productIds", new JSONArray().put("pro")))).getJSONArray("products").getJSONObject(0);
        assertEquals("P1Y", plan.getString("subscriptionPeriod"));
        // An empty request has no productIds and is refused with this fixed message.
        assertEquals("必须提供非空productIds", rejection(web.call("GooglePlayIAP", "getProducts", new JSONObject())).getString("message"));

        assertEquals("US", answer(web.call("GooglePlayIAP", "storeCountry", new JSONObject())).getString("countryCode"));

        // The year plan's 59990000 micros give 5999 minor units for both the first and the renewal
        // price, since its one phase recurs.
        JSONObject annual = answer(web.call("GooglePlayIAP", "annualProduct", new JSONObject().put("productId", "pro")));
        assertEquals(5999, annual.getLong("minor"));
        assertEquals(5999, annual.getLong("renewalMinor"));
        assertEquals("USD", annual.getString("currency"));
        // PRO has no "week" base plan, so the annual lookup fails.
        assertEquals("Annual store product is unavailable", rejection(web.call("GooglePlayIAP", "annualProduct",
                new JSONObject().put("productId", "pro").put("basePlanId", "week"))).getString("message"));
    }

    @Test
    public void purchaseIsUnpaidUntilTheFlowCompletesAndPendingIsNotPaid() throws Exception {
        WebLayer web = WebLayer.start();
        // No outerOrderNo is refused before the store is asked; with no products added the store
        // then rejects with code 0.
        assertEquals("Missing Google Play order number", rejection(web.call("GooglePlayIAP", "purchase",
                new JSONObject().put("productId", "coins"))).getString("message"));
        // The store does not know the product.
        assertEquals("0", rejection(web.call("GooglePlayIAP", "purchase", coinPurchase("O1"))).getString("code"));

        BillingClient.addProduct(COINS);
        // The product exists now but no flow outcome is queued, so the flow ends rejected with
        // code 1.
        assertEquals("1", rejection(web.call("GooglePlayIAP", "purchase", coinPurchase("O1"))).getString("code"));

        // The flow queued with 4 is reported as PURCHASE_PENDING under code 0, so a pending
        // purchase never resolves as paid.
        BillingClient.completeNextFlow(4);
        JSONObject pending = rejection(web.call("GooglePlayIAP", "purchase", coinPurchase("O2")));
        assertEquals("0", pending.getString("code"));
        assertEquals("PURCHASE_PENDING", pending.getString("message"));

        BillingClient.completeNextFlow(1);
        JSONObject bought = answer(web.call("GooglePlayIAP", "purchase", coinPurchase("O3")));
        assertEquals("coins", bought.getString("productId"));
        assertEquals("O3", bought.getString("obfuscatedProfileId"));
        String token = bought.getString("purchaseToken");

        JSONArray owned = answer(web.call("GooglePlayIAP", "getPurchases", new JSONObject().put("isSubscription", false)))
                .getJSONArray("purchases");
        // Two purchases are listed even though only O3 resolved.
        assertEquals(2, owned.length());
        assertEquals(token, answer(web.call("GooglePlayIAP", "consume", new JSONObject().put("purchaseToken", token)))
                .getString("purchaseToken"));
        // Consuming the same token a second time is rejected with code 8.
        assertEquals("8", rejection(web.call("GooglePlayIAP", "consume", new JSONObject().put("purchaseToken", token)))
                .getString("code"));
        // After consuming, the listing with no isSubscription flag is empty.
        assertEquals(0, answer(web.call("GooglePlayIAP", "getPurchases", new JSONObject())).getJSONArray("purchases").length());

        // Destroying the layer disconnects the manager, seen as ready turning false.
        web.lifecycle("destroy");
        assertFalse(IapManager.instance.ready);
    }

    /** A purchase record as the store would send it. */
    private static Purchase purchase(String orderNo, String productId) throws Exception {
        return new Purchase(new JSONObject().put("orderId", "GPA.1").put("productIds", new JSONArray().put(productId))
                .put("purchaseToken", "token-" + orderNo).put("purchaseState", 1).put("obfuscatedProfileId", orderNo)
                .toString(), "");
    }

    @Test
    public void purchaseChecksMatchTheOrderAndAllowOneConfirmingFlow() throws Exception {
        BillingClient.addProduct(COINS);
        BillingClient.addProduct(PRO);
        WebLayer web = WebLayer.start();
        // Purchases of another order or another product do not answer the open purchase.
        PluginCall open = web.send("GooglePlayIAP", "purchase", coinPurchase("O1"));
        BillingResult ok = BillingResult.newBuilder().setResponseCode(0).build();
        // One update is for another order and the other for another product, so neither matches
        // order O1 with product coins.
        IapManager.instance.onPurchasesUpdated(ok, List.of(purchase("O9", "coins"), purchase("O1", "pro")));
        // The mismatched updates do not resolve the open call; it ends rejected with code 1.
        assertEquals("1", rejection(web.await(open)).getString("code"));

        // While an annual switch confirms, no other purchase starts.
        PluginCall annual = web.send("GooglePlayIAP", "purchaseAnnualSwitch", annualSwitch("R5", "A5"));
        // The switch sent just above is still open, so a plain purchase is refused with code 5.
        JSONObject busy = rejection(web.call("GooglePlayIAP", "purchase", coinPurchase("O2")));
        assertEquals("5", busy.getString("code"));
        assertEquals("Purchase is already confirming", busy.getString("message"));
        assertEquals("Another purchase is confirming", rejection(web.call("GooglePlayIAP", "purchaseCampaign",
                campaign("C1", "u1"))).getString("message"));
        // With no flow outcome queued, the switch itself ends with code 1 once awaited.
        assertEquals("1", rejection(web.await(annual)).getString("code"));
    }

    /**
     * A campaign order keyed by order number and owner; purchase tests add attempt, price and
     * protocol on top.
     */
    private static JSONObject campaign(String orderNo, String owner) throws Exception {
        return new JSONObject().put("orderNo", orderNo).put("owner", owner).put("productId", "coins");
    }

    @Test
    public void campaignOrdersArePreparedPurchasedRecoveredAndFinished() throws Exception {
        BillingClient.addProduct(COINS);
        WebLayer web = WebLayer.start();
        // The capability reports protocol 1 and store pricing version 2.
        JSONObject capability = answer(web.call("GooglePlayIAP", "campaignCapability", new JSONObject()));
        assertEquals(1, capability.getInt("protocol"));
        assertEquals(2, capability.getInt("storePricingVersion"));

        JSONObject described = answer(web.call("GooglePlayIAP", "campaignProduct",
                new JSONObject().put("productId", "coins").put("kind", "coin")));
        assertEquals(499, described.getLong("minor"));
        JSONArray listed = answer(web.call("GooglePlayIAP", "campaignProducts", new JSONObject().put("products",
                new JSONArray().put(new JSONObject().put("productId", "coins").put("kind", "coin"))
                        .put(new JSONObject().put("productId", "gone").put("kind", "coin"))))).getJSONArray("products");
        // The unknown product "gone" is left out of the list.
        assertEquals(1, listed.length());
        assertEquals("USD", listed.getJSONObject(0).getString("currency"));

        // Preparing records the order for its owner and returns an attempt id that the purchase
        // must echo.
        JSONObject prepared = answer(web.call("GooglePlayIAP", "prepareCampaignPurchase", campaign("C1", "u1")));
        assertTrue(prepared.getBoolean("canStart"));
        String attempt = prepared.getString("attempt");
        // The same order number under another owner is refused.
        assertEquals("Pending purchase identity mismatch", rejection(web.call("GooglePlayIAP", "prepareCampaignPurchase",
                campaign("C1", "u2"))).getString("message"));
        assertEquals("C1", answer(web.call("GooglePlayIAP", "pendingCampaignPurchases", new JSONObject().put("owner", "u1")))
                .getJSONArray("orders").getString(0));

        // A 65-character order number is refused with the same identity message.
        assertEquals("Pending purchase identity mismatch", rejection(web.call("GooglePlayIAP", "prepareCampaignPurchase",
                campaign("C".repeat(65), "u1"))).getString("message"));

        JSONObject purchase = campaign("C1", "u1").put("attempt", attempt).put("protocol", 1).put("kind", "coin")
                .put("expectedMinor", 499).put("currency", "USD");
        // The price, the attempt and the owner must match the prepared order.
        for (JSONObject wrong : new JSONObject[] {new JSONObject(purchase.toString()).put("expectedMinor", 399),
                new JSONObject(purchase.toString()).put("attempt", "other"), new JSONObject(purchase.toString()).put("owner", "u2")}) {
            // Each case copies the purchase through its JSON string and changes one field, so the
            // original stays intact for later calls.
            assertEquals("Campaign product is unavailable", rejection(web.call("GooglePlayIAP", "purchaseCampaign", wrong))
                    .getString("message"));
        }
        // No outcome is queued, so the flow is cancelled and the stored order for C1 is marked
        // CANCELED.
        assertEquals("1", rejection(web.call("GooglePlayIAP", "purchaseCampaign", purchase)).getString("code"));
        SharedPreferences orders = RuntimeEnvironment.getApplication().getSharedPreferences("native_campaign_purchase", 0);
        assertEquals("CANCELED", new JSONObject(orders.getString("C1", "{}")).getString("state"));

        // A cancelled order can be prepared again under the same owner.
        assertTrue(answer(web.call("GooglePlayIAP", "prepareCampaignPurchase", campaign("C1", "u1"))).getBoolean("canStart"));
        BillingClient.completeNextFlow(1);
        JSONObject bought = answer(web.call("GooglePlayIAP", "purchaseCampaign", purchase));
        assertEquals("PURCHASED", bought.getString("status"));
        String token = bought.getString("purchaseToken");
        // The flow is still running for this order until it is finished.
        assertEquals("PENDING", answer(web.call("GooglePlayIAP", "purchaseCampaign", purchase)).getString("status"));

        // Recovery returns the order's stored token and PENDING status until it is finished.
        JSONObject recovered = answer(web.call("GooglePlayIAP", "recoverCampaignPurchase", campaign("C1", "u1")));
        assertEquals("PENDING", recovered.getString("status"));
        assertEquals(token, recovered.getString("purchaseToken"));

        // Finishing removes the order, so the owner's pending list becomes empty.
        assertTrue(web.call("GooglePlayIAP", "finishCampaignPurchase", campaign("C1", "u1")).has("resolve"));
        assertEquals(0, answer(web.call("GooglePlayIAP", "pendingCampaignPurchases", new JSONObject().put("owner", "u1")))
                .getJSONArray("orders").length());
    }

    @Test
    public void atMostFourStoreQueriesRunAtOnceAndEachTimesOut() throws Exception {
        WebLayer web = WebLayer.start();
        List<PluginCall> calls = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            calls.add(web.send("GooglePlayIAP", "recoverCampaignPurchase", campaign("R" + i, "u1")));
        }
        // The fifth query finds all four slots taken and is refused at once, while the first
        // completes with NOT_STARTED.
        assertEquals("Store query busy", rejection(web.await(calls.get(4))).getString("message"));
        assertEquals("NOT_STARTED", answer(web.await(calls.get(0))).getString("status"));

        // A store that does not answer times out after 15 s and frees its slot.
        BillingClient.stall();
        // The earlier queries have answered, so four new ones fit; calls.set reuses the list's
        // first four places.
        for (int i = 0; i < 4; i++) {
            calls.set(i, web.send("GooglePlayIAP", "recoverCampaignPurchase", campaign("S" + i, "u1")));
        }
        // Advances 15000 ms, the timeout each stalled query waits before it is rejected.
        web.idle(15_000);
        for (int i = 0; i < 4; i++) {
            assertEquals("Store query timed out", rejection(web.await(calls.get(i))).getString("message"));
        }
    }

    /**
     * A deferred switch from the old token to the pro year plan at 5999 USD minor units under
     * reservation reservationNo.
     */
    private static JSONObject annualSwitch(String reservationNo, String orderNo) throws Exception {
        return new JSONObject().put("protocol", 1).put("reservationNo", reservationNo).put("oldPurchaseToken", "old")
                .put("originalProductId", "pro").put("replacementMode", "DEFERRED").put("orderNo", orderNo)
                .put("basePlanId", "year").put("productId", "pro").put("region", "global")
                .put("expectedMinor", 5999).put("currency", "USD");
    }

    @Test
    public void annualSwitchCommitsItsRouteConfirmsOnceAndFinishes() throws Exception {
        BillingClient.addProduct(PRO);
        BillingClient.addProduct(COINS);
        WebLayer web = WebLayer.start();
        assertEquals(1, answer(web.call("GooglePlayIAP", "annualSwitchCapability", new JSONObject())).getInt("protocol"));
        // Only the DEFERRED replacement mode is accepted; NOW is refused as an invalid protocol.
        assertEquals("Invalid annual switch protocol", rejection(web.call("GooglePlayIAP", "purchaseAnnualSwitch",
                annualSwitch("R1", "A1").put("replacementMode", "NOW"))).getString("message"));

        SharedPreferences routes = RuntimeEnvironment.getApplication().getSharedPreferences("native_annual_switch", 0);
        // A cancelled switch writes nothing to the route file.
        assertEquals("1", rejection(web.call("GooglePlayIAP", "purchaseAnnualSwitch", annualSwitch("R0", "A0"))).getString("code"));
        assertTrue(routes.getAll().isEmpty());
        // The cancelled switch no longer blocks the next purchase.
        BillingClient.completeNextFlow(1);
        assertTrue(answer(web.call("GooglePlayIAP", "purchase", coinPurchase("O1"))).has("purchaseToken"));

        BillingClient.completeNextFlow(1);
        // The completed switch is CONFIRMING and stores its reservation and, under schedule:R1,
        // its purchase token.
        JSONObject confirming = answer(web.call("GooglePlayIAP", "purchaseAnnualSwitch", annualSwitch("R1", "A1")));
        assertEquals("CONFIRMING", confirming.getString("status"));
        String token = confirming.getString("purchaseToken");
        assertEquals("R1", routes.getString("reservationNo", null));
        assertEquals(token, routes.getString("schedule:R1", null));
        // No further flow outcome is queued, yet the repeat resolves with the same token, so it
        // does not complete a new flow.
        JSONObject repeated = answer(web.call("GooglePlayIAP", "purchaseAnnualSwitch", annualSwitch("R1", "A1")));
        assertEquals(token, repeated.getString("purchaseToken"));

        // Finishing the reservation empties the route file.
        assertTrue(web.call("GooglePlayIAP", "finishAnnualSwitch", new JSONObject().put("reservationNo", "R1")).has("resolve"));
        assertTrue(routes.getAll().isEmpty());
        // With no reservation given, finishing is refused.
        assertEquals("Cannot finish annual switch", rejection(web.call("GooglePlayIAP", "finishAnnualSwitch",
                new JSONObject())).getString("message"));
    }
}
