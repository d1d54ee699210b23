/*
 * Gates premium features for an activity against an AccessLevel snapshot. Each feature check
 * passes its own bundled help page to one shared helper, which opens that page through
 * MarketingActivity and returns false when the user is not premium. Full view instead defers to
 * isPremiumOpenedToFree.
 */
package com.dorsaza.radarnow.upgrade;

import android.app.Activity;

import com.dorsaza.radarnow.activities.MarketingActivity;

public class CheckAccessLevelUI {
    private final Activity mActivity;
    private final AccessLevel mAccessLevel;

    public CheckAccessLevelUI(Activity activity, AccessLevel accessLevel) {
        mActivity = activity;
        mAccessLevel = accessLevel;
    }

    protected Activity activity() {
        return mActivity;
    }

    protected AccessLevel accessLevel() {
        return mAccessLevel;
    }

    /**
     * Does not consult the premium flag, so this check passes whenever isPremiumOpenedToFree does.
     */
    public boolean checkIfAllowFullView() {
        return accessLevel().isPremiumOpenedToFree();
    }

    public boolean checkIfAllowFavorites() {
        return checkPremiumMode("file:///android_asset/help/learn_more_fav.html");
    }

    public boolean checkIfAllowSelectRadarStation() {
        return checkPremiumMode("file:///android_asset/help/learn_more_station_list.html");
    }

    public boolean checkIfAllowTravelMode() {
        return checkPremiumMode("file:///android_asset/help/learn_more_travel_mode.html");
    }

    public boolean checkIfAllowPremiumProducts() {
        return checkPremiumMode("file:///android_asset/help/learn_more_lrr.html");
    }

    private boolean checkPremiumMode(String learnMoreUrl) {
        if (!accessLevel().isPremium()) {
            // With no activity the check still denies access, just without showing the help page.
            if (activity() != null) {
                MarketingActivity.showMarketingText(activity(), learnMoreUrl);
            }
            return false;
        }

        return true;
    }
}
