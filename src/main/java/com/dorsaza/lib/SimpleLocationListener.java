/*
 * Receives location fixes for an activity and stores each one as the app's current location. The
 * provider is created lazily on first use through provider(), and the start and stop methods
 * delegate to it. After each fix, one-time mode leaves the provider running. Auto-stop mode stops
 * updates once a fix arrives on a started provider.
 */
package com.dorsaza.lib;

import android.app.Activity;
import android.location.Location;

import com.google.android.gms.location.LocationListener;
import com.fentavik.lib.MightyLog;
import com.dorsaza.radarnow.core.RadarNow;

public class SimpleLocationListener<T extends Activity> implements com.google.android.gms.location.LocationListener, LocationProvider.RadarNowLocationListener {

    protected T _activity;

    LocationProvider mProvider;

    public SimpleLocationListener(T a) {
        _activity = a;
    }

    public T activity() {
        return _activity;
    }

    /**
     * Created once and reused, so every start, stop and state check talks to the same provider.
     */
    public final LocationProvider provider() {
        if (mProvider == null) {
            mProvider = createProvider();
        }

        return mProvider;
    }

    /**
     * onCreate runs in finally, so a constructed provider is still initialised even if setActivity
     * or isAvailable throws; the exception then still propagates.
     */
    protected LocationProvider createProvider() {
        LocationProvider lp = null;
        try {
            lp = new LocationProvider.NewLocationProvider(this);
            lp.setActivity(activity());

            if (lp.isAvailable()) {
                MightyLog.i("SimpleLocationListener: created using New provider class.");
            }
        } finally {
            if (lp != null) {
                lp.onCreate();
            }
        }

        return lp;
    }

    public void startListeningForLocationUpdates() {
        MightyLog.i("SimpleLocationListener: starting.");
        provider().onStart();
        MightyLog.i("SimpleLocationListener: started.");
    }

    public void startListeningForLocationOneTime() {
        MightyLog.i("SimpleLocationListener: starting one time.");
        provider().onStartOneTime();
        MightyLog.i("SimpleLocationListener: started. one time.");
    }

    public void stopListeningForLocationUpdates() {
        provider().onStop();
        MightyLog.i("SimpleLocationListener: stopped.");
    }

    @Override
    public void onLocationChanged(Location loc) {
        // The override result is only logged here; the received Location object is what gets
        // stored.
        boolean override = LocationProvider.overrideLocation(loc);
        MightyLog.i("SimpleLocationListener: received location: [%s], is started: [%s], override = %s", loc, provider().isStarted(), override);

        RadarNow.core().currentLocation().set(loc);

        // mIsOneTime, mIsAutoStop and mIsStarted are read directly from the provider's fields.
        boolean oneTime = provider().mIsOneTime;

        if (oneTime) {
            MightyLog.i("SimpleLocationListener: Auto Stop");
            // let it continue
        } else {
            boolean autoStop = provider().mIsAutoStop;

            if (autoStop && provider().mIsStarted) {

                MightyLog.i("SimpleLocationListener: Auto Stop");

                stopListeningForLocationUpdates();
            }
        }
    }

    @Override
    public void onLocationUnavailable() {
        MightyLog.i("SimpleLocationListener: Location is unavailable.");
    }

    @Override
    public void onProviderStart() {
    }

    @Override
    public void onProviderStop() {
    }

    
}
