/*
 * Picks one of two county tile URL schemes from the Settings.isUseGCloudForFullView flag and keeps
 * it in a shared static field. The first instance() call builds it, and later calls reuse it until
 * a refresh listener clears the field. Each scheme gives a base url, a suffix and a formatUrl step
 * that fills placeholders. The cloud scheme has no placeholders. The server scheme puts the
 * balancer id into its base url.
 */
package com.dorsaza.radarnow.api.url;

import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.ui.RefreshManager;

public abstract class CountyUrls {

    // Base url
    public abstract String getBaseUrl();
    // Suffix
    public abstract String getSuffix();
    /**
     *  replace dynamic variables by server data.
     *  for example "%d" for balancerId.
     */
    public abstract String formatUrl(String message);

    /**
     * When onRefresh runs it drops the shared instance, so the next instance() call reads the
     * setting again and builds a fresh one.
     */
    protected RefreshManager.OnRefreshListener mRefreshListener = new RefreshManager.RefreshListener() {
        @Override
        public void onRefresh() {
            mInstance = null;
        }
    };

    ////////
    // Factory
    ///////
    protected static CountyUrls mInstance;

    /**
     * Built lazily on first use, so a change to the setting has no effect until mInstance has been
     * cleared.
     */
    public static CountyUrls instance() {
        if (mInstance == null) {
            mInstance = Settings.isUseGCloudForFullView().get() ? new CountyUrlsGoogleCloud() : new CountyUrlsOurServers();
        }
        return mInstance;
    }

    /////////////
    // Implementations
    /////////////
    public static class CountyUrlsGoogleCloud extends CountyUrls {

        @Override
        public String getBaseUrl() {
            return "https://storage.googleapis.com/storage.mapdata.example/county/";
        }

        @Override
        public String getSuffix() {
            return ".png";
        }

        @Override
        public String formatUrl(String url) {
            // Cloud urls carry no placeholders, so the url is returned unchanged.
            return url;
        }

    }

    public static class CountyUrlsOurServers extends CountyUrls {

        @Override
        public String getBaseUrl() {
            return "http://sd%d.tileservers.example/tiles/top/";
        }

        @Override
        public String getSuffix() {
            return ".png";
        }

        @Override
        public String formatUrl(String url) {
            // The balancer id is read on every call, so a new id takes effect without rebuilding
            // the instance; the url must hold format specifiers that fit one int argument.
            return String.format(url, RadarNowApp.balancerId());
        }
    }

}
