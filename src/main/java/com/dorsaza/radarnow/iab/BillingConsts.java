/*
 * Billing constants shared by implementing classes: product ids, the purchase request code and the
 * list of ids queried for details.
 */
package com.dorsaza.radarnow.iab;

import java.util.Arrays;
import java.util.List;

public interface BillingConsts {
    String SKU_PREMIUM = "one_time_premium";
    String TEST_SKU_PURCHASED = "android.test.purchased";
    int RC_REQUEST = 10001;
    List<String> productSKUs = Arrays.asList(SKU_PREMIUM);
}
