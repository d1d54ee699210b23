/*
 * Builds the in-app purchase menu and reports billing events to the user. show() fills a menu from
 * the product list held by the current registration, and falls back to hardcodedProducts when that
 * list yields no entries. Choosing an item calls initiatePurchase, which passes the SKU to
 * BillingService. Results come back through RadarNowPurchaseObserver, which the constructor and
 * onStart register with BillingResponseHandler and onStop unregisters, so the owning activity must
 * forward onStart, onStop and onDestroy.
 */
package com.dorsaza.radarnow.ui;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.UIHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.RegistrationManager;
import com.dorsaza.radarnow.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.billing.BillingResponseHandler;
import com.dorsaza.radarnow.billing.BillingService;
import com.dorsaza.radarnow.billing.Consts;
import com.dorsaza.radarnow.billing.PurchaseObserver;
import com.dorsaza.radarnow.radarmap.StartupManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PurchaseUI extends AbsActivityPartial<Activity> {
    
    private BillingService _billingService;
    private RadarNowPurchaseObserver _radarNowPurchaseObserver;
    private Handler _handler;
    
    
    /**
     * A double bar separates entries and a single bar separates fields within an entry, in the
     * order title, SKU, price; MarketProducts parses this same layout from the registration's
     * product string.
     */
    public static final String hardcodedProducts =
        "Subscription: 1 year|sub1y|$2.99"
        + "||"
        + "Subscription: 2 years|sub2y|$2.99"
    ;

    
    public static class MarketProducts {
        String[] subscriptionsArray;
     
        
        public MarketProducts(String subscriptions) {
            // Every bar becomes a tab first, so a double bar becomes the entry separator: this
            // turns the constant into two entries such as "Subscription: 1 year\tsub1y\t$2.99".
            subscriptionsArray = TextUtils.split(subscriptions.replace("|", "\t"), "\t\t");
        }
        
    
        
        /**
         * Adds one item for each entry that has a title, a SKU and a non-empty third field, and
         * returns how many entries matched. With a null ui or menu it only counts them, so the
         * count also works as a validity check. Entries with fewer than three tab-separated fields
         * are skipped without notice, and only the title appears in the menu.
         */
        public int populateMenu(final PurchaseUI ui, MightyMenu menu) {
            int count = 0;
            Pattern pattern = Pattern.compile("^(.+?)\t(.+?)\t(.+?)");
            for(final String s: subscriptionsArray) {
                Matcher m = pattern.matcher(s);
                if(m.find()) {
                    count++;
                    if( null != menu && null != ui) {
                        final String title = m.group(1);
                        final String sku = m.group(2);
                        // Title and SKU are held in final locals, so each item's runnable requests
                        // its own SKU.
                        menu.addItem(title, 0, new Runnable() { public void run() {
                            ui.initiatePurchase(sku);
                        }});
                    }
                }
            }
            return count;
        }
    }
    
    
    class RadarNowPurchaseObserver extends PurchaseObserver {

        public RadarNowPurchaseObserver(Activity activity, Handler handler) {
            super(activity, handler);
        }

        protected void reportEvent(String s) {
            MightyLog.i(s);
        }
        
        public void onBillingSupported(boolean supported) {
            reportEvent("onBillingSupported: " + supported);
        }
        
        @Override
        public void onPurchaseStateChange(Consts.PurchaseState ps, String itemId, int quantity, long purchaseTime, String developerPayload) {
            // markerId picks the message for the three handled states; any other state leaves it
            // at 0.
            int markerId = 0;
            switch(ps) {
            
            case PURCHASED:
                markerId = R.string.msg_purchase_successful;
                break;
                
            case CANCELED:
                markerId = R.string.msg_purchase_canceled;
                break;
                
            case REFUNDED:
                markerId = R.string.msg_purchase_refunded;
                break;
                
            default:
                break;
            }
            
            String msg = PurchaseUI.this.getString(markerId);
            
            // A pending info message from the registration replaces the state message and is
            // cleared once shown, so it appears only once.
            if(RegistrationManager.currentRegistration().hasInfoMessage()) {
                msg = RegistrationManager.currentRegistration().infoMessage();
            }
            
            reportEvent("onPurchaseStateChange: " + itemId + ", state: " + ps);
            reportEvent("[Message]: " + msg);
            
            UIHelper.showMessage(PurchaseUI.this.activity(), msg, PurchaseUI.this.getString(R.string.app_name), null);
            RegistrationManager.currentRegistration().clearInfoMessage();
            
            // This call runs for every state that reaches the handler, always with the same
            // arguments.
            StartupManager.setPaidStatusBadge(PurchaseUI.this.activity(), true, 10000L); 
        
        }

        @Override
        public void onCouldNotReachServer(final String signedData, final String signature) {
            // If the server cannot be reached, the runnable given to showMessage opens a contact
            // form titled for a manual purchase. Its body carries the signed data and the
            // signature under the labels 1 and 2.
            UIHelper.showMessage(PurchaseUI.this.activity(),  PurchaseUI.this.activity().getString(R.string.msg_purchase_could_not_reach_server), PurchaseUI.this.activity().getString(R.string.app_name), new Runnable() {
                public void run() {
                    ContactUsUI contactUsUI = new ContactUsUI(PurchaseUI.this.activity());
                    contactUsUI.setSubject(PurchaseUI.this.activity().getString(R.string.title_subject_manual_purchase));
                    contactUsUI.setExtraText("1:\n" + signedData + "\n\n2:\n" + signature );
                    contactUsUI.show();
                }
            });
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            reportEvent("onRequestPurchaseResponse: " + request.mProductId + ", response: " + responseCode);
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                reportEvent("onRestoreTransactionsResponse: OK");
            }
            else {
                reportEvent("RestoreTransactions error: " + responseCode);
            }
        }
        
    }
    

    // -------------------------- METHODS --------------------------
    
    public PurchaseUI(Activity activity) {
        this(activity, new Handler());
    }

    /**
     * The observer is created and registered before the support check. setContext runs before
     * checkBillingSupported so the service has its context when the check runs. If billing is
     * unsupported, only a toast appears, and the menu can still be opened.
     */
    public PurchaseUI(Activity activity, Handler handler) {
        super(activity);
        _handler = handler;
        _radarNowPurchaseObserver = new RadarNowPurchaseObserver(activity(), _handler);
        _billingService = new BillingService();
        _billingService.setContext(activity());
        BillingResponseHandler.register(_radarNowPurchaseObserver);
        
        if(!_billingService.checkBillingSupported()) {
            onBillingNotSupportedError();
        }
    }
    

    private void onBillingNotSupportedError() {
        UIHelper.toast(R.string.msg_billing_not_supported);
    }

    @Override
    public void show() {
        MightyMenu menu = new MightyMenu(activity(), R.string.title_upgrade);
        // When the registration's product string gives no valid entries, the count is zero, so the
        // hardcoded list fills a menu that is still empty.
        MarketProducts products = new MarketProducts(RegistrationManager.currentRegistration().getMarketProducts());
        int count = products.populateMenu(this, menu);
        if(count <= 0) {
            products= new MarketProducts(hardcodedProducts);
            products.populateMenu(this, menu);
        }
        // Debug builds append the platform's reserved android.test SKUs, so each billing response
        // can be tried without a real product.
        if(SettingsWrapperRadarNow.isDebug()) {
            for(final String sku: new String[] {
                    "android.test.purchased",
                    "android.test.canceled",
                    "android.test.refunded",
                    "android.test.item_unavailable",
            }) {
                menu.addItem(sku, 0, new Runnable() { public void run() {
                    initiatePurchase(sku);
                }});
            }
        }
        menu.addCancel();
        menu.show();
    }

    
    /**
     * A false return from requestPurchase gets the same billing-not-supported toast that the
     * constructor uses.
     */
    public void initiatePurchase(final String sku) {
        MightyLog.i("initiatePurchase: " + sku);
        if (!_billingService.requestPurchase(sku, null)) {
            onBillingNotSupportedError();
        }
    }

 
    // --- lifecycle methods
    
    public void onStart() {
        BillingResponseHandler.register(_radarNowPurchaseObserver);
    }
    
    public void onStop() {
        BillingResponseHandler.unregister(_radarNowPurchaseObserver);
    }
    
    
    /**
     * Unbinds the billing service; call this from the activity's onDestroy.
     */
    public void onDestroy() { 
        _billingService.unbind();
    }
        
    
}
