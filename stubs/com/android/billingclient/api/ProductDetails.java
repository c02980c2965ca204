// Stand-in for Google Play Billing's ProductDetails (the Play Store's billing service is not rebuilt
// here): a catalogue product read from a JSON record.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Play Billing's ProductDetails also has getName, which this stub lacks.
 */
public final class ProductDetails {
    private final JSONObject json;
    private final List<OneTimePurchaseOfferDetails> oneTimeOffers = new ArrayList<>();
    private final List<SubscriptionOfferDetails> subscriptionOffers;

    ProductDetails(String jsonString) throws JSONException {
        json = new JSONObject(jsonString);
        JSONArray oneTime = json.optJSONArray("oneTimePurchaseOfferDetailsList");
        for (int i = 0; oneTime != null && i < oneTime.length(); i++) {
            oneTimeOffers.add(new OneTimePurchaseOfferDetails(oneTime.getJSONObject(i)));
        }
        JSONArray subscriptions = json.optJSONArray("subscriptionOfferDetails");
        if (subscriptions == null) {
            subscriptionOffers = null;
        } else {
            subscriptionOffers = new ArrayList<>();
            for (int i = 0; i < subscriptions.length(); i++) {
                subscriptionOffers.add(new SubscriptionOfferDetails(subscriptions.getJSONObject(i)));
            }
        }
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getProductType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers;
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return oneTimeOffers.isEmpty() ? null : oneTimeOffers;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffers.isEmpty() ? null : oneTimeOffers.get(0);
    }

    public static final class OneTimePurchaseOfferDetails {
        private final JSONObject json;

        OneTimePurchaseOfferDetails(JSONObject json) {
            this.json = json;
        }

        public String getOfferId() {
            return json.optString("offerId", null);
        }

        public String getFormattedPrice() {
            return json.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return json.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return json.optString("priceCurrencyCode");
        }

        public String getOfferToken() {
            return json.optString("offerToken");
        }
    }

    /**
     * Play Billing's SubscriptionOfferDetails also has getOfferTags, which this stub lacks.
     */
    public static final class SubscriptionOfferDetails {
        private final JSONObject json;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(JSONObject json) throws JSONException {
            this.json = json;
            List<PricingPhase> phases = new ArrayList<>();
            JSONArray list = json.optJSONArray("pricingPhases");
            for (int i = 0; list != null && i < list.length(); i++) {
                phases.add(new PricingPhase(list.getJSONObject(i)));
            }
            pricingPhases = new PricingPhases(phases);
        }

        public String getBasePlanId() {
            return json.optString("basePlanId");
        }

        public String getOfferId() {
            return json.optString("offerId", null);
        }

        public String getOfferToken() {
            return json.optString("offerToken");
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    /**
     * Play Billing's PricingPhase also has getFormattedPrice, which this stub lacks, so a
     * subscription phase's price can only be read here as micros and a currency code.
     */
    public static final class PricingPhase {
        private final JSONObject json;

        PricingPhase(JSONObject json) {
            this.json = json;
        }

        public long getPriceAmountMicros() {
            return json.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return json.optString("priceCurrencyCode");
        }

        public String getBillingPeriod() {
            return json.optString("billingPeriod");
        }

        public int getBillingCycleCount() {
            return json.optInt("billingCycleCount");
        }

        public int getRecurrenceMode() {
            return json.optInt("recurrenceMode");
        }
    }
}
