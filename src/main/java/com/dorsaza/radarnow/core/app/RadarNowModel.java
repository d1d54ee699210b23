/*
 * Holds shared app data. It has a weather station list built through the factory and a flag
 * telling whether that list holds a loaded temperature map. It also gives access to the radar
 * station list.
 */
package com.dorsaza.radarnow.core.app;

import com.fentavik.lib.properties.Properties;
import com.dorsaza.radarnow.model.RadarStationList;
import com.dorsaza.radarnow.model.TemperatureMap;
import com.dorsaza.radarnow.util.concurrent.ThreadUtils;

/**
 * RadarNow app model
 */
public class RadarNowModel {
    public final Properties.BooleanProperty isTemperatureMapAvailable = new Properties.BooleanProperty(false);

    protected final TemperatureMap.WeatherStationList mWeatherStations;

    public RadarNowModel(Factory factory) {
        mWeatherStations = factory.newWeatherStationList();
    }

    /**
     * Must be called on the UI thread. It returns the same list object every time, and
     * RadarNowDataLoader fills that list in place.
     */
    public TemperatureMap.WeatherStationList weatherStations() {
        ThreadUtils.shouldBeUIThread();
        return mWeatherStations;
    }

    public RadarStationList radarStations() {
        return RadarStationList.stations();
    }
}
