/*
 * Supplies locations through the platform LocationManager and forwards its callbacks to a Play
 * services LocationListener given by the caller. getLastLocation scans the enabled providers and
 * keeps the most accurate last fix. internalOnStart registers one shared bridging listener for
 * each of the network, GPS and passive providers that is enabled. internalOnStop unregisters that
 * listener and drops it, so the next start creates a fresh one. checkIfLocationServicesEnabled
 * offers the system location settings screen when neither GPS nor network is on.
 */
package com.dorsaza.radarnow.radarmap;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.location.LocationListener;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;
import com.dorsaza.lib.LocationProvider;
import com.dorsaza.radar_now.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class OldLocationProvider extends LocationProvider {

    public OldLocationProvider(LocationListener listener) {
        super(listener);
    }

    /**
     * Reports available unconditionally; individual providers are checked at start and in
     * checkIfLocationServicesEnabled.
     */
    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * Returns null when no enabled provider has a last known fix.
     */
    @Override
    public Location getLastLocation() {
        Location result = null;
        List<String> providers = locationManager().getProviders(true);

        for (String provider : providers) {
            Location l = locationManager().getLastKnownLocation(provider);
            result = getBestLocation(result, l);
        }

        return result;
    }

    /**
     * Keeps the fix with the smaller accuracy radius and skips nulls; on a tie l2, the newer
     * provider's fix, wins. Example: l1 at 20 m and l2 at 50 m returns l1, and a null l1 returns
     * l2 as it is.
     */
    private Location getBestLocation(Location l1, Location l2) {
        if (l1 != null) {
            if (l2 == null) {
                l2 = l1;
            } else {
                if (l1.getAccuracy() < l2.getAccuracy()) {
                    l2 = l1;
                }
            }
        }
        return l2;
    }

    /**
     * Holds the caller's listener weakly, so the system registration does not keep it alive; once
     * it is collected, updates are dropped.
     */
    private static class DisposableLocationListener implements android.location.LocationListener {
        WeakReference<LocationListener> owner;
        public DisposableLocationListener(LocationListener o) {
            owner = new WeakReference<LocationListener>(o);
        }
        @Override
        public void onLocationChanged(Location location) {
            MightyLog.i("onLocationChanged: " + location.getProvider());

            LocationListener o = owner.get();
            if (o != null) {
                o.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            MightyLog.i("Enabled location provider: " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            MightyLog.i("Disabled location provider: " + provider);
        }
    }

    /**
     * The same bridging instance is registered with each enabled provider, so a single
     * removeUpdates in internalOnStop stops them all.
     */
    @Override
    public void internalOnStart() {
        super.internalOnStart();

        boolean isNetworkEnabled = locationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (isNetworkEnabled) {
            locationManager().requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                mLocationServiceIntervalMs,
                mLocationServiceDistanceMeters,
                safeListener()
            );
        }

        boolean isGPSEnabled = locationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (isGPSEnabled) {
            locationManager().requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                mLocationServiceIntervalMs,
                mLocationServiceDistanceMeters,
                safeListener()
            );
        }

        // The passive provider also delivers fixes requested by other apps; like the others, it is
        // registered only when enabled.
        boolean isPassiveEnabled = locationManager().isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
        if (isPassiveEnabled) {
            locationManager().requestLocationUpdates(
                    LocationManager.PASSIVE_PROVIDER,
                    mLocationServiceIntervalMs,
                    mLocationServiceDistanceMeters,
                    safeListener()
            );
        }
    }

    @Override
    public void internalOnStop() {
        // Clearing the bridge makes the next start build a new one around the current listener.
        if (safeListener != null) {
            locationManager().removeUpdates(safeListener);
            safeListener = null;
        }
        super.internalOnStop();
    }

    protected DisposableLocationListener safeListener;
    protected android.location.LocationListener safeListener() {
        if (safeListener == null) {
            safeListener = new DisposableLocationListener(mListener);
        }
        return safeListener;
    }

    /**
     * Looked up from the application context on each call rather than cached.
     */
    public static LocationManager locationManager() {
        LocationManager locationManager =
                (LocationManager) ThisApp.context().getSystemService(Context.LOCATION_SERVICE);
        return locationManager;
    }

    /**
     * Returns true without checking when there is no activity. Otherwise it returns false after
     * showing the dialog if neither GPS nor network is enabled; the passive provider is not
     * counted.
     */
    public boolean checkIfLocationServicesEnabled() {
        boolean result = true;

        if (activity() != null) {
            if (!isAnyLocationProviderEnabled()) {
                buildAlertMessageNoGps();
                result = false;
            }
        }

        return result;
    }

    private boolean isAnyLocationProviderEnabled() {
        boolean isGPSEnabled = locationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return isGPSEnabled || isNetworkEnabled;
    }

    /**
     * "Yes" opens the system location settings; if starting them throws, the error is tracked and
     * a message is shown instead. "No" only logs.
     */
    private void buildAlertMessageNoGps() {
        MightyLog.i("[Dialog] Location services are disabled. Enable?");
        if (activity() != null) {
            UIHelper.showYesNoQuestion(activity(), R.string.msg_gps_disabled, R.string.app_name,
                    new Runnable() {
                        @Override
                        public void run() {
                            MightyLog.i("[Dialog] Yes, please.");
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            try {
                                OldLocationProvider.this.activity().startActivity(intent);
                            } catch (Exception e) {
                                ThisApp.instance().trackException("Exception trying to open GPS settings", e);
                                UIHelper.showMessage(
                                        OldLocationProvider.this.activity(),
                                        Rx.string(R.string.msg_unable_to_open_gps_settings),
                                        Rx.about().appName(), null);
                            }
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            MightyLog.i("[Dialog] No, location is unavailable.");
                        }
                    }
            );
        }
    }

}
