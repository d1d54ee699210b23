package com.dorsaza.radarnow;

import android.app.Activity;
import android.location.Location;

import com.fentavik.lib.CompletionSignal;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;
import com.dorsaza.lib.LocationProvider;
import com.dorsaza.lib.SimpleLocationListener;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.Settings;

public class ReportCurrentLocation extends SimpleLocationListener<Activity> {

    CompletionSignal    isFinished = new CompletionSignal();
    private static final long TIMEOUT_GAP = 5;

    public ReportCurrentLocation(Activity context) {
        super(context);
    }

    /**
     *  Create location provider instance and modify its settings to silent mode.
     */

    @Override
    public LocationProvider createProvider() {
        LocationProvider result = super.createProvider();
        result.mLocationTimeoutMs = 15000;     // in ms, as LocationProvider posts it
        result.mIsSilent = true;
        return result;
    }

    private CompletionSignal getCompletionSignal() {
        return isFinished;
    }

    @Override
    public void startListeningForLocationUpdates() {
        isFinished = new CompletionSignal();
        ThisApp.handler().post(new Runnable() {
            @Override
            public void run() {
                ReportCurrentLocation.super.startListeningForLocationUpdates();
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        MightyLog.i("GCM REPORT: current location: " + location);
        isFinished.complete();
    }

    @Override
    public void onLocationUnavailable() {
        super.onLocationUnavailable();
        MightyLog.i("GCM REPORT: current location timeout.");
        isFinished.complete();
    }

    public void perform() {

        Settings.lastRegisteredLocation().set(null);
        Location lt = provider().getLastLocation();
        if (lt != null) {
            RadarNowApp.app().setLocation(lt);
        }
        startListeningForLocationUpdates();
        CompletionSignal s = getCompletionSignal();
        s.await(provider().mLocationTimeoutMs / 1000 + TIMEOUT_GAP);
    }

    public void setAccuracy(float value) {
        provider().mAccuracy = value;
    }

    public void setTimeout(long seconds) {
        provider().mLocationTimeoutMs = seconds * 1000;
    }
}
