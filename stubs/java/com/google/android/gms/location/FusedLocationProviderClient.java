/* Stand-in for Google Play services (com.google.android.gms), whose app is absent here and which no registry here serves. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands every request on to android.location.LocationManager: each provider but the passive one
 * is asked for fixes, and each fix reaches the callback as it comes.
 */
public class FusedLocationProviderClient {
    private static final Map<LocationCallback, android.location.LocationListener> sRegistered = new HashMap<>();

    private final LocationManager mLocationManager;

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest fix any provider holds, or null when none has one. */
    public Task<Location> getLastLocation() {
        try {
            return Task.forResult(lastLocation());
        } catch (SecurityException e) {
            return Task.forException(e);
        }
    }

    Location lastLocation() {
        Location best = null;
        for (String provider : mLocationManager.getAllProviders()) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos())) {
                best = l;
            }
        }
        return best;
    }

    /** A null looper means the calling thread's looper. */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        Looper l = looper != null ? looper : Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        try {
            for (String provider : mLocationManager.getAllProviders()) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    mLocationManager.requestLocationUpdates(provider, request.mMinUpdateIntervalMillis, 0f, listener, l);
                }
            }
        } catch (SecurityException e) {
            mLocationManager.removeUpdates(listener);
            return Task.forException(e);
        }
        synchronized (sRegistered) {
            sRegistered.put(callback, listener);
        }
        return Task.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener listener;
        synchronized (sRegistered) {
            listener = sRegistered.remove(callback);
        }
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
        return Task.forResult(null);
    }
}
