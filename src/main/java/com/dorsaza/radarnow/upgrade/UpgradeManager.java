/*
 * Derives subscription state from the current registration, the one-time billing purchase and a
 * debug paid setting, and turns it into a status code, display text and an expiration notice.
 * AccessLevel snapshots and CheckAccessLevelUI gates come from the factory, built from these live
 * checks at call time. isTrial, isTrialAvailable and the status code all give way to paid.
 */
package com.dorsaza.radarnow.upgrade;

import android.app.Activity;
import android.text.TextUtils;

import com.fentavik.lib.Rx;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.api.networking.RegistrationManager;
import com.dorsaza.radarnow.core.app.Factory;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.iab.BillingPartial;

public class UpgradeManager {
    /**
     * Starts false; only finishedIABRequest sets it, and nothing in this class resets it.
     */
    protected boolean mIsIABRequestFinished;

    private final Factory mFactory;

    public UpgradeManager(Factory factory) {
        mFactory = factory;
    }

    /**
     * Builds a fresh snapshot on every call, so an AccessLevel held earlier does not see later
     * changes.
     */
    public AccessLevel accessLevel() {
        return mFactory.newAccessLevel(this);
    }

    public boolean isIABRequestFinished() {
        return mIsIABRequestFinished;
    }

    public void finishedIABRequest() {
        mIsIABRequestFinished = true;
    }

    public CheckAccessLevelUI ui(Activity activity) {
        return mFactory.newCheckAccessLevelUI(activity, accessLevel());
    }

    protected boolean isPremium() {
        return isPaid() || isTrial() || isOneTimePremium();
    }

    protected boolean isOneTimePremium() {
        return BillingPartial.isPremium();
    }

    protected boolean isPaid() {
        boolean isPaid = RegistrationManager.currentRegistration() != null
                && RegistrationManager.currentRegistration().isPaid();

        boolean debugIsPaidMode = SettingsWrapperRadarNow.debugIsPaidMode();

        // A paid registration, the debug paid switch or a one-time purchase each count as paid, so
        // one-time buyers are paid too.
        return isPaid || debugIsPaidMode || isOneTimePremium();
    }

    protected boolean isTrial() {
        // Checked first so a paid user whose registration also reports a trial counts only as
        // paid.
        if (isPaid())
            return false;

        return (RegistrationManager.currentRegistration() != null
                && RegistrationManager.currentRegistration().isTrial());
    }

    public boolean isTrialAvailable() {
        RegistrationManager.RegistrationResult registration = RegistrationManager.currentRegistration();
        boolean isTrial = registration != null && registration.isTrialAvailable();
        boolean isPaid = isPaid();

        return isTrial && !isPaid;
    }

    protected boolean isAppInducedStatus() {
        return isOneTimePremium();
    }

    /**
     * Paid is tested before trial, so a paid user in trial gets "paid"; anything else, including
     * no registration, is "free".
     */
    public String getSubscriptionStatusCode() {
        if (isPaid())
            return "paid";

        if (isTrial())
            return "trial";

        return "free";
    }

    public String getSubscriptionStatus() {
        if (isAppInducedStatus()) {
            String title = Rx.string(R.string.title_free_mode);
            if (isPaid())
                title = Rx.string(R.string.title_premium_mode);
            return title;
        }

        RegistrationManager.RegistrationResult registrationResult = RegistrationManager.currentRegistration();
        if (registrationResult != null) {
            String status = registrationResult.getSubscriptionStatus();

            // Expired is tested before active, so a registration reporting both yields "used";
            // e.g. status s with an unexpired, inactive trial renders as "s (trial: available)".
            String trialStatus = "trial: " + (registrationResult.isTrialExpired()
                    ? "used"
                    : registrationResult.isTrial()
                    ? "active"
                    : "available");

            return status + String.format(" (%s)", trialStatus);
        } else {
            return "no registration";
        }
    }

    public ExpirationNotice getExpirationNotice() {
        String status = "";
        boolean isExpired = false;
        boolean isShowExpiredNotice = false;

        RegistrationManager.RegistrationResult registrationResult = RegistrationManager.currentRegistration();
        if (registrationResult == null) {
            return new ExpirationNotice();
        }

        status = registrationResult.getSubscriptionStatus();
        isExpired = registrationResult.isExpired();

        boolean isStillPremium = isPremium();
        // The notice counts as already shown when the stored confirmed status equals the current
        // status text, so a different status makes it showable again.
        boolean isAlreadyShown = TextUtils.equals(status, Settings.confirmedExpirationStatus().get());

        // Example: expired, not premium through any path, and the stored status differs, so the
        // notice shows; a one-time purchase keeps it hidden because isPremium stays true.
        isShowExpiredNotice = isExpired && !isStillPremium && !isAlreadyShown;

        return new ExpirationNotice(isExpired, isShowExpiredNotice, status);
    }

    public static class ExpirationNotice {
        public final boolean isExpired;
        public final boolean isShow;
        public final String text;

        protected ExpirationNotice() {
            isExpired = false;
            isShow = false;
            text = "";
        }

        protected ExpirationNotice(boolean isExpired, boolean isShow, String text) {
            this.isExpired = isExpired;
            this.isShow = isShow;
            this.text = text;
        }
    }
}
