/*
 * Gives the url of the current temperature data file, from cloud storage or a server picked by
 * balancer number. instance() chooses by the shared setting and caches the result in a static
 * field until the refresh listener clears it. The two public factory methods return a new instance
 * of a given source each time. They skip both the setting and the cache.
 */
package com.dorsaza.radarnow.api.url;

import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.ui.RefreshManager;

public abstract class TemperatureMapUrl {

    /**
     * Clearing mInstance makes the next instance() call apply the setting again.
     */
    protected RefreshManager.OnRefreshListener mRefreshListener = new RefreshManager.RefreshListener() {
        @Override
        public void onRefresh() {
            mInstance = null;
        }
    };

    // getter
    public abstract String getUrl();

    ////////
    // Factory
    ///////
    protected static TemperatureMapUrl mInstance;

    /**
     * The choice is made once and reused until a refresh clears it.
     */
    public static TemperatureMapUrl instance() {
        if (mInstance == null) {
            mInstance = Settings.isUseGCloudForFullView().get() ? urlToGoogleCloud() : urlToRadarNowAPI();
        }
        return mInstance;
    }

    /**
     * Returns a new server-backed instance on every call and leaves mInstance alone.
     */
    public static TemperatureMapUrl urlToRadarNowAPI() {
        return new TemperatureMapOurServers();
    }

    /**
     * Like urlToRadarNowAPI, it builds a new instance without caching, here for the cloud source.
     */
    public static TemperatureMapUrl urlToGoogleCloud() {
        return new TemperatureMapGoogleCloud();
    }

    /////////////
    // Implementations
    /////////////
    protected static class TemperatureMapOurServers extends TemperatureMapUrl {

        @Override
        public String getUrl() {
            return String.format("http://sc%d.tileservers.example/data/setcurtemp.txt", RadarNowApp.balancerId());
        }
    }

    protected static class TemperatureMapGoogleCloud extends TemperatureMapUrl {
        @Override
        public String getUrl() {
            return "https://storage.googleapis.com/storage.mapdata.example/data/setcurtemp_v72.txt";
        }
    }

}
