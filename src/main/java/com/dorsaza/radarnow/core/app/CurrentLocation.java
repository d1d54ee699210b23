/*
 * Keeps the app's current Location. update() loads it from settings. set() takes a new fix,
 * notifies listeners and writes it back to settings.
 */
package com.dorsaza.radarnow.core.app;

import android.location.Location;

import com.fentavik.lib.MightyLog;
import com.dorsaza.lib.Observable;
import com.dorsaza.radarnow.core.settings.Settings;

/**
 * Holds current coordinates
 */
public class CurrentLocation {
    protected Location value;
    protected Observable<CurrentLocation> mObservableEvents = new Observable<CurrentLocation>(this);

    public Observable<CurrentLocation> events() {
        return mObservableEvents;
    }

    /**
     * Unlike set(), reloading from settings fires no update event.
     */
    public void update() {
        value = Settings.lastKnownAppLocation().get();
    }

    public Location get() {
        return value;
    }

    public void set(Location location) {
        MightyLog.i("RadarNowApp.setLocation: [%s]", location);
        // A null fix is logged but otherwise ignored, so the previous value and the stored setting
        // are kept.
        if (location == null) return;
        value = location;
        events().notifyUpdate();
        Settings.lastKnownAppLocation().set(value);
    }
}
