/* Stand-in for the AppLovin MAX ads SDK (com.applovin), which no registry here serves: the SDK and its consent flow (CMP), which has no consent form to show here and completes with an error. */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static AppLovinSdk sInstance;
    private final AppLovinCmpService mCmpService = new AppLovinCmpService();

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppLovinSdk();
        }
        return sInstance;
    }

    public AppLovinCmpService getCmpService() {
        return mCmpService;
    }
}
