/*
 * Offers the upgrade choices: buying through in-app billing, which opens the PurchaseUI menu, and
 * starting a trial when the current registration still allows one. A PurchaseUI can be supplied
 * through setPurchaseUI; otherwise onUpgrade creates one on first use and keeps it for later
 * calls.
 */
package com.dorsaza.radarnow.ui;

import android.app.Activity;

import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.UIHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.RegistrationManager;

import java.util.regex.Pattern;

public class UpgradeUI extends AbsActivityPartial<Activity> {
    
    private PurchaseUI _purchaseUI;
    
    /**
     * When false, the upgrade entry only shows a coming-soon toast instead of the purchase menu.
     */
    private boolean _allowInAppBilling = true;
    

    // -------------------------- METHODS --------------------------
    
    
    public UpgradeUI(Activity activity) {
        super(activity);
    }

    public void setPurchaseUI(PurchaseUI purchaseUI) {
        _purchaseUI = purchaseUI;
    }
    
    public void show() {
        MightyMenu menu = new MightyMenu(activity(), R.string.title_upgrade);
        menu.addItem(R.string.title_upgrade_android_market, new Runnable() { public void run() {
            onUpgrade();
        }} );
        if(RegistrationManager.currentRegistration().isTrialAvailable()) {
            menu.addItem(R.string.title_upgrade_start_trial, new Runnable() { public void run() {
                onStartTrial();
            }} );
        }
        menu.addCancel();
        menu.show();
    }
 
    public void onUpgrade() {
        if(_allowInAppBilling) {
            if(null == _purchaseUI) {
                _purchaseUI = new PurchaseUI(activity());
            }
            _purchaseUI.show();
        } else {
            UIHelper.toast(R.string.msg_coming_soon);
        }
    }
    
    /**
     * Pattern.matches needs the whole string to match, so the code must be exactly eight letters,
     * digits or underscores: "AB12cd_9" passes, while "AB12-cd9" and any nine-character code fail.
     */
    public static boolean validateUnlockCode(final String unlockCode) {
        boolean r = Pattern.matches("\\w{8}", unlockCode);        
        return r;
    }
    
    protected void onStartTrial() {
        new RegistrationUI.StartTrialUI(activity()).show();
    }
    
    
    
    // -------------------------- CLASSES --------------------------

    
    class ShowUpgradeResult implements Runnable {
        
        int _msgResId;

        public ShowUpgradeResult(int msgResId) {
            _msgResId = msgResId;
        }

        /**
         * Dismisses the current dialog before showing the result message named by the stored
         * resource id.
         */
        public void run() {
            dismissDialog();
            UIHelper.showMessage(activity(), getString(_msgResId), getString(R.string.app_name), null);
        }
        
    };
    
    
}
