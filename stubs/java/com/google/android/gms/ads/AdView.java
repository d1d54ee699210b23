/* Stand-in for Google AdMob (com.google.android.gms.ads), which no registry here serves: a plain banner view showing "Ad". */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A banner (declared in a layout) that shows the word "Ad" when an ad is loaded. */
public class AdView extends FrameLayout {
    private AdListener mAdListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request) {
        if (getChildCount() == 0) {
            TextView label = new TextView(getContext());
            label.setGravity(Gravity.CENTER);
            label.setText("Ad");
            addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    /** The banner is drawn here and never refreshes, so pausing and resuming have nothing to do. */
    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        removeAllViews();
        mAdListener = null;
    }
}
