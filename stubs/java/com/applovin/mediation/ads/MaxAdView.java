/* Stand-in for the AppLovin MAX ads SDK (com.applovin), which no registry here serves: a plain banner view showing "Ad". */
package com.applovin.mediation.ads;

import android.app.ActivityThread;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAdViewConfiguration;

/** A banner that shows the word "Ad" once loaded. It is built on the application context, as it is given none. */
public class MaxAdView extends FrameLayout {
    private final String mAdUnitId;
    private final TextView mLabel;
    private String mPlacement;

    public MaxAdView(String adUnitId, MaxAdViewConfiguration configuration) {
        super(ActivityThread.currentApplication());
        mAdUnitId = adUnitId;
        mLabel = new TextView(getContext());
        mLabel.setGravity(Gravity.CENTER);
        mLabel.setTextColor(Color.WHITE);
        addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlacement(String placement) {
        mPlacement = placement;
    }

    public void loadAd() {
        mLabel.setText("Ad");
    }

    /** The banner is drawn here, so there is nothing to fetch again. */
    public void startAutoRefresh() {
    }

    public void destroy() {
    }
}
