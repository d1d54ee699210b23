/*
 * Wraps a Google Play Billing client for one activity and keeps the app's premium flag in step
 * with it. The constructor builds the client and connects if the app is in the foreground. A
 * successful connection queries product details and then existing purchases to set the premium
 * state. New purchases arrive in onPurchasesUpdated, which reports them to the server on a worker
 * thread, acknowledges them and restarts the startup screen. The premium flag is a static field
 * backed by a cached setting, and each change goes out as a local broadcast.
 */
package com.dorsaza.radarnow.iab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.UIHelper;
import com.safedk.android.utils.Logger;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.StartupActivity;
import com.dorsaza.radarnow.api.networking.RegistrationManager;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.util.appcontext.App;

import java.util.ArrayList;
import java.util.List;

public class BillingPartial implements BillingConsts, PurchasesUpdatedListener {
    BillingClient billingClient;
    public static final String PREMIUM_STATUS_CHANGED = "com.mightygrocery.PremiumStatusChanged";
    /**
     * Static, so every instance shares it; it starts false in each process, and until it is set
     * isPremium() relies on the cached setting.
     */
    protected static boolean mIsPremium = false;
    static final String TAG = "BillingPartial";
    Activity mActivity;

    public BillingPartial(Activity parent) {
        mActivity = parent;
        onCreate();
    }

    public Activity activity() {
        return mActivity;
    }

    public static boolean isPremium() {
        // Either source being true counts as premium; setIsPremium writes both, so they can differ
        // only before the first update in a process.
        boolean isPremium = mIsPremium || SettingsWrapperRadarNow.getCachedPremium();

        return isPremium;
    }

    public static void setIsPremium(boolean isPremium) {
        mIsPremium = isPremium;
        SettingsWrapperRadarNow.setCachedPremium(mIsPremium);
    }

    /**
     * Returns a new list on each call, holding the test product id followed by the premium id.
     */
    public List<String> premiumSKUs() {
        List<String> skus = new ArrayList<>();
        skus.add(TEST_SKU_PURCHASED);
        skus.add(SKU_PREMIUM);
        return skus;
    }

    public void onCreate() {
        if (SettingsWrapperRadarNow.isDebug()) {
            UIHelper.toast("Debug: is premium: " + isPremium());
        }
        // Pending purchases are enabled, and this object receives purchase updates through
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        try
        {
            // Connection is attempted only while the app is in the foreground; any exception is
            // logged and the client stays unconnected.
            if(RadarNowApp.app().isAppForeground)
            {
                connectToGooglePlayBilling();
            }
        }catch (Exception ex)
        {
            MightyLog.e(ex.getMessage());
            ex.printStackTrace();
        }

    }

    private void connectToGooglePlayBilling() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult setupBillingResult) {
                if (setupBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    MightyLog.d("Billing setup success");
                    // The billing client is ready. You can query purchases here.
                    querySkuDetails(((detailsResult, allSKUlist) -> {
                        if (detailsResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        allSKUlist != null && !allSKUlist.isEmpty()) {
                            queryPurchase(new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                    // The upgrade manager is told before the result is examined,
                                    // so it hears about success and failure alike.
                                    RadarNow.core().upgradeManager().finishedIABRequest();

                                    if (billingResult.getResponseCode() == 0) {
                                        // Only the first purchase and its first product id are
                                        // examined, and the comparison ignores case.
                                        if (list != null && !list.isEmpty() && !list.get(0).getSkus().isEmpty()) {
                                            List<String> skuList = list.get(0).getSkus();
                                            // If that id does not match the first product detail,
                                            // neither branch runs and the premium state stays as
                                            // it was. Example: purchase "one_time_premium" against
                                            // detail "one_time_premium" sets premium true when
                                            // PURCHASED and false when still PENDING.
                                            if (skuList.get(0).equalsIgnoreCase(allSKUlist.get(0).getSku())) {
                                                if (list.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                                                    setPremiumState(true);
                                                else
                                                    setPremiumState(false);
                                            }
                                        } else {
                                            setPremiumState(false);
                                        }
                                    } else {
                                        setPremiumState(false);
                                    }

                                }
                            });

                        }
                    }));
                } else {
                    // On setup failure the upgrade manager is still notified, an alert is shown,
                    // and premium is cleared both in memory and in the cache.
                    RadarNow.core().upgradeManager().finishedIABRequest();
                    String errorMessage = "Problem setting up in-app billing: " + setupBillingResult;
                    complain(errorMessage);
                    setPremiumState(false);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Reconnect while the activity is still usable and the app is in the foreground.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Reconnects only while the activity is alive and not finishing, because the
                    // client was built from it and alerts are shown on it.
                    if (!activity().isDestroyed() && !activity().isFinishing() && !activity().isActivityTransitionRunning())
                    {
                        try
                        {
                            if(RadarNowApp.app().isAppForeground)
                            {
                                connectToGooglePlayBilling();
                            }
                        }catch (Exception ex)
                        {
                            MightyLog.e(ex.getMessage());
                            ex.printStackTrace();
                        }
                    }

                }
            }
        });
    }

    /**
     * The flag is stored before the broadcast, so receivers that call isPremium() see the new
     * value.
     */
    public void setPremiumState(boolean isPremium) {
        setIsPremium(isPremium);
        broadcastPremiumStatusChange();
    }

    public void queryPurchase(PurchasesResponseListener purchasesResponseListener) {
        // Queries one-time in-app purchases only, not subscriptions.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,purchasesResponseListener);
    }

    public void querySkuDetails(SkuDetailsResponseListener skuListener) {
        // Copies the shared constant list so the request gets its own list object.
        List<String> skuList = new ArrayList<>(productSKUs);
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params,skuListener);
    }

    public void onDestroy() {
        // Ends the client's connection; the owning activity should call it when it is torn down.
        billingClient.endConnection();
    }

    void complain(String message) {
        // Logs the message and always shows an alert dialog on the activity.
        complain(message, true);
    }

    void complain(String message, boolean showAlert) {
        MightyLog.i("**** Billing Error: " + message);
        if (showAlert) {
            alert(message);
        }
    }

    /**
     * Needs a live activity to attach the dialog to; the title is the app name and the single OK
     * button only closes it.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(activity());
        bld.setTitle(Rx.about().appName());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        MightyLog.i("Showing alert dialog: " + message);
        bld.create().show();
    }

    public void initiatePurchase(SkuDetails details) {
        //prohibit double purchase.

        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (list == null || list.isEmpty())
                {
                    MightyLog.i("Starting Purchase UI");
                    BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(details).build();
                    // The launch result code is read and dropped; the outcome arrives later
                    // through onPurchasesUpdated.
                    billingClient.launchBillingFlow(BillingPartial.this.mActivity, params).getResponseCode();
                }
            }
        });
    }

    // Consumes the purchased premium product and drops the premium state.
    public void consumeAllPurchasedProducts() {
        querySkuDetails(new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult detailsResult, List<SkuDetails> allSKUlist) {
                if (detailsResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        allSKUlist != null && !allSKUlist.isEmpty()) {

                    queryPurchase(new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            // Consumes only the first purchase, and only when the query succeeded
                            // and that purchase's first product id matches the first product
                            // detail, ignoring case.
                            if (billingResult.getResponseCode() == 0 && list != null && !list.isEmpty() &&
                                    (list.get(0).getSkus() != null && !list.get(0).getSkus().isEmpty() &&
                                            list.get(0).getSkus().get(0).equalsIgnoreCase(allSKUlist.get(0).getSku()))) {
                                ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(list.get(0).getPurchaseToken())
                                                .build();
                                ConsumeResponseListener listener = new ConsumeResponseListener() {
                                    @Override
                                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            // Premium is cleared only after consumption is
                                            // confirmed; on any other result the state is left
                                            // unchanged.
                                            setPremiumState(false);
                                        }
                                    }
                                };
                                    billingClient.consumeAsync(consumeParams, listener);
                                }

                        }
                    });
                }
            }});
    }

    public static void broadcastPremiumStatusChange() {
        Intent broadcast = new Intent(PREMIUM_STATUS_CHANGED);
        // Uses the application context, so only receivers registered in this process get the
        // broadcast.
        LocalBroadcastManager.getInstance(App.context()).sendBroadcast(broadcast);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        MightyLog.i("Purchase finished: " + billingResult.getDebugMessage() + ", purchases: " + (list == null ? 0 : list.size()));
        // An OK result with a null or empty list falls to the error branch and shows the error
        // alert, as does any failure code, including a user cancel.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null &&
                !list.isEmpty()) {
            MightyLog.i("Purchase successful.");
            // Continues only when the first purchase's first id is the premium product and its
            // state is PURCHASED, so pending purchases are ignored here.
            if (list.get(0).getSkus().get(0).equalsIgnoreCase(SKU_PREMIUM) && list.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // notifyPurchase returns its result synchronously, so it runs on a new thread to
                // keep the billing callback's thread free.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RegistrationManager registrationManager = new RegistrationManager();
                        boolean success = registrationManager.notifyPurchase(list.get(0).getOriginalJson(), list.get(0).getSignature(), false, true);
                        MightyLog.i("Notified server about purchase: " + success);
                        // Acknowledges only after the server report succeeds and only if the
                        // purchase is not yet acknowledged; an already acknowledged purchase does
                        // not set premium here.
                        if (success && !list.get(0).isAcknowledged())
                        {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(list.get(0).getPurchaseToken())
                                            .build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        MightyLog.i("Purchase is premium upgrade. Congratulating user.");
                                        // Premium is granted only after the acknowledgement
                                        // succeeds.
                                        setPremiumState(true);

                                        UIHelper.showMessage(activity(),
                                                Rx.string(R.string.title_thank_you_for_premium),
                                                Rx.about().appName(),
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The restart starts and finishes activities, so it
                                                        // is posted to the UI thread.
                                                        activity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Intent intent = new Intent(activity(), StartupActivity.class);

                                                                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
                                                                if (intent != null) {
                                                                    activity().startActivity(intent);
                                                                }
                                                                // Finishes the current activity with no transition
                                                                // animation, so the app returns through
                                                                // StartupActivity with the new premium state.
                                                                activity().finish();
                                                                activity().overridePendingTransition(0, 0);
                                                            }
                                                        });

                                                    }
                                                });
                                    }
                                }
                            });
                        }
                    }
                });
                thread.start();
            }
        } else {
            // Handle any other error codes.
            complain("Error purchasing");
        }
    }
}
