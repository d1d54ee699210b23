/* Stand-in for Firebase Analytics (com.google.firebase.analytics), which no registry here serves: events are only logged. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d("FA-stand-in", "event " + name + (params == null ? "" : " " + params));
    }
}
