/* Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves: answers unpaid. */
package com.android.billingclient.api;

public class SkuDetails {
    private final String mSku;
    private final String mType;

    public SkuDetails(String sku, String type) {
        mSku = sku;
        mType = type;
    }

    public String getSku() {
        return mSku;
    }

    /** No store is reachable, so the product is named by its id. */
    public String getTitle() {
        return mSku;
    }

    /** No store is reachable, so there is no price to show. */
    public String getPrice() {
        return "(no store)";
    }

    @Override
    public String toString() {
        return "SkuDetails: {sku: " + mSku + ", type: " + mType + "}";
    }
}
