/*
 * Builds the urls for the full-view radar time index and its tiles, in one of two variants chosen
 * lazily from the same setting. The variant is kept in a static field until a refresh listener
 * clears it. Both variants first pass their templates through formatDayToken. The cloud variant
 * builds a WMS GetMap request: it turns the frame timestamp into an ISO UTC time and the tile
 * x/y/zoom into a bounding box, then puts both in by token replacement. The server variant fills
 * positional format specifiers with the balancer id, frame, tile coordinates and registration and
 * session ids.
 */
package com.dorsaza.radarnow.api.url;

import com.fentavik.lib.MightyLog;
import com.dorsaza.lib.CompositeTileUtils;
import com.dorsaza.radarnow.api.networking.RegistrationManager;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.ui.RefreshManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public abstract class FullViewUrls {

    /**
     * Clearing mInstance makes the next instance() call pick the variant again from the current
     * setting.
     */
    protected RefreshManager.OnRefreshListener mRefreshListener = new RefreshManager.RefreshListener() {
        @Override
        public void onRefresh() {
            mInstance = null;
        }
    };

    // Url
    public abstract String getIndexUrl(int balancerId); // index

    /**
     * Return url for directly display
     */
    public abstract String getImageUrl(int balancerId, String day, int zoom, int x, int y);

    /**
     * @param precipitation  false for standard radar view, true for precipitation view
     */
    public abstract String getImageUrl(int balancerId, String day, int zoom, int x, int y, boolean precipitation);

    /**
     *  Replaces the %day% token in the url.
     */
    public String formatDayToken(String url) {
        // Templates that do not contain %day% come back unchanged.
        String day = GoogleCloudUtils.getDayToken();
        Map<String, String> dictionary = new HashMap<>();
        dictionary.put("%day%", day);
        return replaceAll(url, dictionary);
    }

    /**
     * Each key is replaced literally wherever it occurs (String.replace, not a regex). HashMap
     * iteration order is unspecified, so no key may contain another key or appear inside a
     * replacement value.
     */
    protected String replaceAll(String url, Map<String, String> dictionary) {
        String result = url;
        for (Map.Entry<String, String> entry : dictionary.entrySet()) {
            result = result.replace(entry.getKey(), entry.getValue());
        }
        return result;
    }

    ////////
    // Factory
    ///////
    protected static FullViewUrls mInstance;

    /**
     * Created on first use; it stays fixed until a refresh clears mInstance.
     */
    public static FullViewUrls instance() {
        if (mInstance == null) {
            mInstance = Settings.isUseGCloudForFullView().get() ? new FullViewUrlsGoogleCloud() : new FullViewUrlsOurServers();
        }
        return mInstance;
    }

    /////////////
    // Implementations
    /////////////

    public static class FullViewUrlsGoogleCloud extends FullViewUrls {

        @Override
        public String getIndexUrl(int balancerId) {
            // The cloud index is one fixed file, so balancerId is ignored.
            String result = "https://storage.googleapis.com/storage.mapdata.example/radar/avgetutc.txt";
            result = formatDayToken(result);
            return result;
        }

        @Override
        public String getImageUrl(int balancerId, String day, int zoom, int x, int y) {
            return getImageUrl(balancerId, day, zoom, x, y, false);
        }

        @Override
        public String getImageUrl(int balancerId, String day, int zoom, int x, int y, boolean precipitation) {
            Map<String, String> dictionary = new HashMap<>();

            try {
                // day must be twelve digits, year, month, day, hour and minute, read as UTC.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = formatter.parse(day);

                // It is reformatted to ISO-8601 with milliseconds and a literal Z, the form used
                // for the WMS TIME parameter.
                formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                dictionary.put("%u", formatter.format(date));
                MightyLog.i("Time: %s", formatter.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
                MightyLog.e(e.getMessage());
            }

            // CompositeTileUtils works out the tile's bounding box, and its toString text becomes
            // the BBOX value.
            String bbox = CompositeTileUtils.tileToBbox(x, y, zoom).toString();
            dictionary.put("%bbox", bbox);

            // Both templates ask for a 256x256 transparent PNG in EPSG:3857 and differ only in the
            // layer name.
            String url = precipitation ?
                    "https://opengeo.ncep.noaa.gov/geoserver/conus/conus_pcpn_typ/ows?REQUEST=GetMap&SERVICE=WMS&VERSION=1.1.1&FORMAT=image/png&TRANSPARENT=true&TILES=true&LAYERS=conus_pcpn_typ&TIME=%u&WIDTH=256&HEIGHT=256&SRS=EPSG:3857&BBOX=%bbox" :
                    "https://opengeo.ncep.noaa.gov/geoserver/conus/conus_bref_qcd/ows?REQUEST=GetMap&SERVICE=WMS&VERSION=1.1.1&FORMAT=image/png&TRANSPARENT=true&TILES=true&LAYERS=conus_bref_qcd&TIME=%u&WIDTH=256&HEIGHT=256&SRS=EPSG:3857&BBOX=%bbox";
            url = formatDayToken(url);
            url = replaceAll(url, dictionary);

            MightyLog.i("baseUrl composite (%s): %s", precipitation ? "Precipitation" : "Radar", url);
            return url;
        }

    }

    public static class FullViewUrlsOurServers extends FullViewUrls {

        @Override
        public String getIndexUrl(int balancerId) {
            String result = "http://ts%d.tileservers.example/getutc.pl";

            result = formatDayToken(result);
            result = String.format(result, balancerId);

            return result;
        }

        @Override
        public String getImageUrl(int balancerId, String day, int zoom, int x, int y) {
            return getImageUrl(balancerId, day, zoom, x, y, false);
        }

        @Override
        public String getImageUrl(int balancerId, String day, int zoom, int x, int y, boolean precipitation) {
            // The seven specifiers are filled in order by the String.format call below: balancer
            // id, frame, zoom, x, y, registration id, session id. The precipitation flag is not
            // used here.
            String result = "http://ts%d.tileservers.example/tiles/radar.pl?U=%s&Z=%d&X=%d&Y=%d&rid=%s&sid=%s&D=M";

            result = formatDayToken(result);
            // Both ids come from RegistrationManager on every call; a null id is written into the
            // url as the text null by %s.
            String registrationId = RegistrationManager.registrationId();
            String sessionId = RegistrationManager.getSessionId();
            result = String.format(result, balancerId, day, zoom, x, y, registrationId, sessionId);

            return result;
        }
    }

}
