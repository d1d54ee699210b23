/* Stand-in for Google Play services (com.google.android.gms), whose app is absent here and which no registry here serves. */
package com.google.android.gms.common;

import android.content.Context;

/**
 * Answers SUCCESS: the services the app uses (fused location, tasks, instance id tokens, push
 * messages) are all served by the stand-ins beside this class.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
