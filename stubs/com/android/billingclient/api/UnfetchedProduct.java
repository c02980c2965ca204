// Stand-in for Google Play Billing's UnfetchedProduct (the Play Store's billing service is not rebuilt here).
package com.android.billingclient.api;

public final class UnfetchedProduct {
    /** The stand-in's status for an id that its catalogue does not hold. */
    static final int PRODUCT_NOT_FOUND = 3;

    private final String productId;
    private final String productType;
    private final int statusCode;

    UnfetchedProduct(String productId, String productType, int statusCode) {
        this.productId = productId;
        this.productType = productType;
        this.statusCode = statusCode;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
