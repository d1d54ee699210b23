/*
 * Builds the index for Canadian stations locally instead of downloading one. It finds the latest
 * six-minute slot, probes one image URL with a HEAD request to choose between the short-range and
 * composite product, and creates eight overlay records. The work runs on a background operation
 * queue, and the then step switches the station product and installs the new index. Images then
 * load through the inherited path with a Canada-specific decoder.
 */
package com.dorsaza.radarnow.api.networking;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.ThisApp;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.model.RadarStation;
import com.dorsaza.radarnow.radarstations.LocalViewOverlayRecord;
import com.dorsaza.radarnow.radarstations.RadarProduct;
import com.dorsaza.radarnow.radarstations.RadarStationData;
import com.dorsaza.radarnow.radarstations.StationInCanadaOverlayRecord;
import com.dorsaza.radarnow.core.settings.RadarNowSettings;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocalViewRequestCanada extends LocalViewRequest {

    /**
     * Minutes between Canadian images; the request time is rounded down to a multiple of this.
     */
    public static final int CANADA_LOCAL_VIEW_INTERVAL = 6;

    public LocalViewRequestCanada(RadarStationData stationData, DiskCacheQueue requestQueue, RNBitmapPool decoderBitmapPool, RNBitmapPool bitmapPool) {
        super(stationData, requestQueue, decoderBitmapPool, bitmapPool);
        // Replaces the decoder picked by the superclass, so the clutter rejection choice never
        // applies here.
        imageDecoder = new StationInCanadaOverlayRecord.CanadaImageDecoder(decoderBitmapPool, bitmapPool);
    }

    /**
     * The returned promise holds an empty string. The index and the composite flag pass from the
     * background step to the then step through the final list and the AtomicBoolean.
     */
    public Promise<String> loadOverlayIndex() {
        final List<LocalViewOverlayRecord> newOverlayIndex = new ArrayList<LocalViewOverlayRecord>();
        final AtomicBoolean isComposite = new AtomicBoolean(false);

        return ThisApp.instance().inBackground( new OperationQueue.BackgroundRunnable<String>("Load Canada Radar Index") {
            @Override
            protected void internalRun() {
                loadInBackground(newOverlayIndex, isComposite);
                promise().set("");
            }
        }).then(new Promise.PromisedRunnable<String>() {
            @Override
            public void run() {
                getStationData().setProduct(isComposite.get() ? RadarProduct.Product.composite : RadarProduct.Product.shortRange);
                getStationData().setOverlayIndex(newOverlayIndex);
            }
        });
    }

    private void loadInBackground(List<LocalViewOverlayRecord> newOverlayIndex, AtomicBoolean isComposite) {
        Date time = new Date(new Date().getTime() - GenericUtils.getTimeDifferenceGMT());
        time = GenericUtils.addToDate(time, Calendar.MINUTE, -3);

        // Example: at 14:47 the three-minute step back gives 14:44; 44 / 6 = 7 in integer
        // division, and 7 * 6 = 42, so the request slot is 14:42.
        int roundedMinute = (time.getMinutes() / CANADA_LOCAL_VIEW_INTERVAL) * CANADA_LOCAL_VIEW_INTERVAL;
        int year = time.getYear();
        int month = time.getMonth();
        int day = time.getDate();
        int hours = time.getHours();
        // Rebuilding the date from its fields drops seconds and milliseconds, leaving an exact
        // slot boundary.
        Date requestDate = new Date(year, month, day, hours, roundedMinute);

        Date firstOverlayDate = RadarStationData.getDatetimeForCanadaOverlayRecord(requestDate, 2);
        String dateString = StationInCanadaOverlayRecord.utcFormatterCanada.format(firstOverlayDate);

        RadarStation station = getStationData().station();
        // Only one short-range image URL is probed. If it is missing or the probe fails, all eight
        // records are built as composite.
        isComposite.set(!checkUrl(StationInCanadaOverlayRecord.formatCanadaOverlayUrl(station, false, dateString)));
        for (int j = 0; j < 8; j++) {
            newOverlayIndex.add(getStationData().createCanadaStationOverlayRecord(isComposite.get(), requestDate, j));
        }
        // Records are created for j from 0 to 7 and then reversed, so the list ends with the
        // record for j = 0.
        Collections.reverse(newOverlayIndex);
    }


    /**
     * Reports whether the URL exists. Only a 404 answer counts as missing, but any exception, such
     * as having no network, also yields false.
     */
    private boolean checkUrl(String imageURL) {
        // In debug builds, URLs containing WSO count as absent, which makes loadInBackground pick
        // composite.
        if (Settings.isDebug().get() && imageURL.contains("WSO")) {
            // simulate 404 urls for WSO radar images
            return false;
        }
        HttpURLConnection huc = null;
        try {
            URL url = new URL(RadarNowSettings.overrideUrl(imageURL));
            huc = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            // A HEAD request asks only for the status, not the image body.
            huc.setRequestMethod("HEAD");
            huc.connect();
            int code = huc.getResponseCode();
            return code != HttpURLConnection.HTTP_NOT_FOUND;
        } catch (Exception e) {
            MightyLog.i("Problem when checking existence of url [%s]: %s", imageURL, e);
        } finally {
            if (huc != null) {
                huc.disconnect();
            }
        }
        return false;
    }

}
