/* Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry here serves: hits are only logged. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String mScreenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d(GoogleAnalytics.TAG, "hit on screen " + mScreenName + ": " + hit);
    }
}
