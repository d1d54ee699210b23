/* Stand-in for Google Play services (com.google.android.gms), whose app is absent here and which no registry here serves. */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/** The client-based form of FusedLocationProviderClient: fixes come from LocationManager too. */
public class FusedLocationProviderApi {
    private final Map<LocationListener, LocationCallback> mCallbacks = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static FusedLocationProviderClient client(GoogleApiClient apiClient) {
        if (!apiClient.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return new FusedLocationProviderClient(apiClient.getContext());
    }

    public Location getLastLocation(GoogleApiClient apiClient) {
        return client(apiClient).lastLocation();
    }

    public synchronized void requestLocationUpdates(GoogleApiClient apiClient, LocationRequest request, final LocationListener listener) {
        LocationCallback callback = mCallbacks.get(listener);
        if (callback == null) {
            callback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult result) {
                    for (Location l : result.getLocations()) {
                        listener.onLocationChanged(l);
                    }
                }
            };
            mCallbacks.put(listener, callback);
        }
        // Nothing is returned and the client's Task is dropped, where Play services returns a
        // PendingResult<Status> from this call.
        client(apiClient).requestLocationUpdates(request, callback, null);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient apiClient, LocationListener listener) {
        LocationCallback callback = mCallbacks.remove(listener);
        if (callback != null) {
            new FusedLocationProviderClient(apiClient.getContext()).removeLocationUpdates(callback);
        }
    }
}
