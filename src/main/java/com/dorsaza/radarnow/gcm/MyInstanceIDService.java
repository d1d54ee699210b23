/*
 * Responds to the token refresh callback by resetting the stored push registration, which deletes
 * the old instance id and requests a new token.
 */
package com.dorsaza.radarnow.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.dorsaza.radarnow.core.RadarNow;

public class MyInstanceIDService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        RadarNow.core().gcmRegistration().resetGCMRegId();
    }
}
