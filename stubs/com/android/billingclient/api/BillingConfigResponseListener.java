// Stand-in for Google Play Billing's BillingConfigResponseListener (the Play Store's billing service is not rebuilt here).
package com.android.billingclient.api;

public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
