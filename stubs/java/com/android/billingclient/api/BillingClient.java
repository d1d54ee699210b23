/* Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves: answers unpaid. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Setup succeeds and each requested product has details, but no store app is here: nothing is
 * owned and a purchase flow ends as unavailable. Only a test may own purchases, through
 * setTestPurchases. Every answer arrives on the main looper.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final List<Purchase> sTestPurchases = new ArrayList<>();

    private static final List<BillingClient> sConnected = new ArrayList<>();

    /**
     * Test hook: the purchases the store answers as owned from now on (null or empty: none). As
     * the store does for a purchase made outside the app, the ones not yet acknowledged are also
     * handed to the listener of each connected client.
     */
    public static void setTestPurchases(List<Purchase> purchases) {
        final List<Purchase> fresh = new ArrayList<>();
        synchronized (sTestPurchases) {
            sTestPurchases.clear();
            if (purchases != null) {
                sTestPurchases.addAll(purchases);
                for (Purchase p : purchases) {
                    if (!p.isAcknowledged()) fresh.add(p);
                }
            }
        }
        if (fresh.isEmpty()) return;
        synchronized (sConnected) {
            for (final BillingClient client : sConnected) {
                client.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        client.mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), fresh);
                    }
                });
            }
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;
    private boolean mConnected;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Only the listener is checked; Play Billing's build also throws when
         * enablePendingPurchases was not called.
         */
        public BillingClient build() {
            if (mListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(mListener);
        }
    }

    /**
     * Setup always answers OK, and onBillingServiceDisconnected is never called; Play Billing
     * binds to the store and reports the real result.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mConnected = true;
        synchronized (sConnected) {
            sConnected.add(this);
        }
        final BillingResult result = new BillingResult(BillingResponseCode.OK, "");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result);
            }
        });
    }

    public void endConnection() {
        mConnected = false;
        synchronized (sConnected) {
            sConnected.remove(this);
        }
    }

    private BillingResult result(int okCode, String message) {
        return mConnected ? new BillingResult(okCode, message)
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service is not connected.");
    }

    /**
     * The type is ignored and every test purchase is listed, while Play Billing lists only
     * purchases of the requested type.
     */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final BillingResult result = result(BillingResponseCode.OK, "");
        final List<Purchase> owned = new ArrayList<>();
        if (mConnected) {
            synchronized (sTestPurchases) {
                owned.addAll(sTestPurchases);
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result, owned);
            }
        });
    }

    /**
     * Details are made for every requested id, known or not; Play Billing returns only products
     * the store has.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final BillingResult result = result(BillingResponseCode.OK, "");
        final List<SkuDetails> details = mConnected ? new ArrayList<SkuDetails>() : null;
        if (mConnected) {
            for (String sku : params.mSkus) {
                details.add(new SkuDetails(sku, params.mType));
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result, details);
            }
        });
    }

    /** No store app can take the payment, so the flow ends at once without a purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult result = result(BillingResponseCode.BILLING_UNAVAILABLE,
                "No store app is available to buy " + params.mSkuDetails.getSku() + ".");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(result, null);
            }
        });
        return result;
    }

    private Purchase ownedPurchase(String token) {
        synchronized (sTestPurchases) {
            for (Purchase p : sTestPurchases) {
                if (p.getPurchaseToken().equals(token)) {
                    return p;
                }
            }
        }
        return null;
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.mPurchaseToken;
        Purchase p = mConnected ? ownedPurchase(token) : null;
        if (p != null) {
            synchronized (sTestPurchases) {
                sTestPurchases.remove(p);
            }
        }
        final BillingResult result = p != null ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result, token);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        Purchase p = mConnected ? ownedPurchase(params.mPurchaseToken) : null;
        if (p != null) {
            // This marks the shared Purchase object itself; in Play Billing a Purchase never
            // changes, and only a fresh query shows the new state.
            p.mAcknowledged = true;
        }
        final BillingResult result = p != null ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }
}
