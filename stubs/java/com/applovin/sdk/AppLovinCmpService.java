/* Stand-in for the AppLovin MAX ads SDK (com.applovin), which no registry here serves: the SDK and its consent flow (CMP), which has no consent form to show here and completes with an error. */
package com.applovin.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** The consent flow: no ad network is here, so there is no consent form to show. */
public class AppLovinCmpService {
    public interface OnCompletedListener {
        void onCompleted(AppLovinCmpError error);
    }

    public void showCmpForExistingUser(Activity activity, final OnCompletedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(new AppLovinCmpError("No consent form: no ad network in this build."));
            }
        });
    }
}
