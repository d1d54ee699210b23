/* Stand-in for the AppLovin MAX ads SDK (com.applovin), which no registry here serves: the SDK and its consent flow (CMP), which has no consent form to show here and completes with an error. */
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
