/* Stand-in for Google Play services (com.google.android.gms), whose app is absent here and which no registry here serves. */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
