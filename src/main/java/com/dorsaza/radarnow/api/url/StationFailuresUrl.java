/*
 * Gives the url of a radar station status text file, from either cloud storage or a server picked
 * by balancer number. The choice follows the same setting as the full view. It is made lazily and
 * cached in a static field until the refresh listener clears it. Both implementations are
 * protected, so other packages reach them only through instance().
 */
package com.dorsaza.radarnow.api.url;

import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.ui.RefreshManager;

public abstract class StationFailuresUrl {

    /**
     * Resetting mInstance makes the next instance() call choose the source again.
     */
    protected RefreshManager.OnRefreshListener mRefreshListener = new RefreshManager.RefreshListener() {
        @Override
        public void onRefresh() {
            mInstance = null;
        }
    };

    public abstract String getUrl();

    ////////
    // Factory
    ///////
    protected static StationFailuresUrl mInstance;

    public static StationFailuresUrl instance() {
        if (mInstance == null) {
            mInstance = Settings.isUseGCloudForFullView().get() ? new StationFailuresGoogleCloud() : new StationFailuresOurServers();
        }
        return mInstance;
    }

    /////////////
    // Implementations
    /////////////
    protected static class StationFailuresGoogleCloud extends StationFailuresUrl {

        @Override
        public String getUrl() {
            return "https://storage.googleapis.com/storage.mapdata.example/data/NOAA_Radar_Status.txt";
        }

    }

    protected static class StationFailuresOurServers extends StationFailuresUrl {

        @Override
        public String getUrl() {
            return String.format("http://sc%d.tileservers.example/data/NOAA_WSR88D_Status.txt", RadarNowApp.balancerId());
        }

    }

}
