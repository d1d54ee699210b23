/* Stand-in for the AppLovin MAX ads SDK (com.applovin), which no registry here serves: a plain banner view showing "Ad". */
package com.applovin.mediation;

import android.content.Context;
import android.util.DisplayMetrics;

import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAdFormat {
    /** A banner is 50 dp high, or 90 dp (leaderboard) where the screen is at least 728 dp wide. */
    public static final MaxAdFormat BANNER = new MaxAdFormat(50, 728, 90);

    private final int mHeightDp;
    private final int mWideScreenDp;
    private final int mWideHeightDp;

    private MaxAdFormat(int heightDp, int wideScreenDp, int wideHeightDp) {
        mHeightDp = heightDp;
        mWideScreenDp = wideScreenDp;
        mWideHeightDp = wideHeightDp;
    }

    /** The size in dp of a banner across the whole screen width. */
    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int widthDp = Math.round(metrics.widthPixels / metrics.density);
        return new AppLovinSdkUtils.Size(widthDp, widthDp >= mWideScreenDp ? mWideHeightDp : mHeightDp);
    }
}
