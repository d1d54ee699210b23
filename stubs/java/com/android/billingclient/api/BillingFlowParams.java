/* Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves: answers unpaid. */
package com.android.billingclient.api;

public class BillingFlowParams {
    final SkuDetails mSkuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        mSkuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails mSkuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mSkuDetails = skuDetails;
            return this;
        }

        /**
         * No SkuDetails is needed here; Play Billing's build throws when none is set.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(mSkuDetails);
        }
    }
}
