/*
 * Caches a FIPS code and county name read from settings. Each update() call copies both into
 * fields and then notifies listeners through this object's observable.
 */
package com.dorsaza.radarnow.core.app;

import com.fentavik.lib.properties.Properties;
import com.dorsaza.lib.Observable;
import com.dorsaza.radarnow.core.settings.Settings;

/**
 * Holds current FIPS code and county name
 */
public class CurrentFIPS {
    protected String fips;
    protected String countyName;
    protected Observable<CurrentFIPS> mObservableEvents = new Observable<CurrentFIPS>(this);
    public final Properties.BooleanProperty isUpdating = new Properties.BooleanProperty();

    public Observable<CurrentFIPS> events() {
        return mObservableEvents;
    }

    public void update() {
        // Both settings are read before the event fires, so listeners always see a matching pair.
        // Before the first call the getters return null.
        fips = Settings.lastFIPS().get();
        countyName = Settings.lastFIPSCountyName().get();
        events().notifyUpdate();
    }

    public String getFIPS() {
        return fips;
    }

    public String getCountyName() {
        return countyName;
    }
}
