/* Stand-in for the AppLovin MAX ads SDK (com.applovin), which no registry here serves: a plain banner view showing "Ad". */
package com.applovin.sdk;

public class AppLovinCmpError {
    private final String mMessage;

    public AppLovinCmpError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return "AppLovinCmpError: " + mMessage;
    }
}
