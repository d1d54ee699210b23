/* Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves: answers unpaid. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
