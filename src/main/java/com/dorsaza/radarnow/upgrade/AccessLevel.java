/*
 * Snapshots the upgrade manager's premium, trial, paid and one-time-premium flags once at
 * construction, so later reads stay fixed even if registration or billing state changes
 * afterwards.
 */
package com.dorsaza.radarnow.upgrade;

public class AccessLevel {
    private final boolean mIsPremium;
    private final boolean mIsTrial;
    private final boolean mIsPaid;
    private final boolean mIsOneTimePremium;

    public AccessLevel(UpgradeManager upgradeManager) {
        mIsPremium = upgradeManager.isPremium();
        mIsTrial = upgradeManager.isTrial();
        mIsPaid = upgradeManager.isPaid();
        mIsOneTimePremium = upgradeManager.isOneTimePremium();
    }

    public boolean isPremium() {
        return mIsPremium;
    }

    public boolean isTrial() {
        return mIsTrial;
    }

    public boolean isPaid() {
        return mIsPaid;
    }

    public boolean isIsOneTimePremium() {
        return mIsOneTimePremium;
    }

    /**
     * Returns true regardless of the captured flags.
     */
    public boolean isPremiumOpenedToFree() {
        return true;
    }
}
