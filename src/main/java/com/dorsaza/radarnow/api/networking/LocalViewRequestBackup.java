/*
 * Reads the backup index format: a JSON object with a server prefix, an images array of timestamp
 * and relative url pairs, a created time, and a station notice with its sequence number. Each
 * image becomes a LocalViewOverlayRecord whose timestamp is reformatted into the station date
 * format. The notice fields are copied onto the RadarStation on the UI thread and announced with a
 * local broadcast. Image loading and everything else comes from LocalViewRequest.
 */
package com.dorsaza.radarnow.api.networking;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;
import com.dorsaza.radarnow.model.RadarStation;
import com.dorsaza.radarnow.radarstations.LocalViewOverlayRecord;
import com.dorsaza.radarnow.radarstations.RadarStationData;
import com.dorsaza.radarnow.radarstations.StationOverlayRecord;
import com.dorsaza.radarnow.util.appcontext.App;
import com.dorsaza.radarnow.util.concurrent.ThreadUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalViewRequestBackup extends LocalViewRequest {

    public LocalViewRequestBackup(RadarStationData stationData, DiskCacheQueue requestQueue, RNBitmapPool decoderBitmapPool, RNBitmapPool bitmapPool) {
        super(stationData, requestQueue, decoderBitmapPool, bitmapPool);
        mAnalyticsAction = "Local View Index Backup";
    }

    @Override
    protected String getStationOverlayIndexURL() {
        // The backup index lives at a different URL from the primary one, and the inherited
        // loadOverlayIndex fetches from here.
        return getStationData().getStationBackupOverlayIndexURL();
    }

    /**
     * Runs on the Volley worker thread. Any JSONException keeps the records parsed so far,
     * possibly none, as the new index, and the notice update is skipped.
     */
    protected void parseOverlayIndex(String json) {
        ThreadUtils.shouldBeBackgroundThread();

        List<LocalViewOverlayRecord> newOverlayIndex = new ArrayList<>();

        try {
            final JSONObject schedule = new JSONObject(json);

            String serverUrl = schedule.getString("server");
            JSONArray imageRecords = schedule.getJSONArray("images");
            for (int i = 0; i < imageRecords.length(); i++) {
                JSONObject imageRecordJSON = imageRecords.getJSONObject(i);
                String timeStamp = imageRecordJSON.getString("timestamp");
                // Image URLs in the index are relative; they are joined to the server prefix by
                // plain concatenation.
                String imageURL = serverUrl + imageRecordJSON.getString("url");

                // If the timestamp fails to parse, the record is stamped with the current time
                // instead.
                Date dateTime = new Date();
                String normalizedDateTime;
                // The shared date formats are not thread-safe, and index requests run on several
                // threads: they are used under the lock that StationOverlayRecord takes.
                synchronized (StationOverlayRecord.class) {
                    try {
                        dateTime = GenericUtils.UTC_DATE_PARSER2.parse(timeStamp);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    normalizedDateTime = StationOverlayRecord.srcStationDateTime.format(dateTime);
                }
                LocalViewOverlayRecord record = StationOverlayRecord.createUSLocalViewOverlayRecord(getStationData().station(), getStationData().product(), normalizedDateTime, imageURL);
                newOverlayIndex.add(record);
            }

            // A created value that fails to parse leaves the load time null, but a missing key
            // still throws and ends parsing.
            String createdString = schedule.getString("created");
            Date createdDateTime = null;
            synchronized (StationOverlayRecord.class) {
                try {
                    createdDateTime = GenericUtils.UTC_DATE_PARSER2.parse(createdString);
                } catch (Exception t) {
                }
            }

            String message = schedule.getString("message");
            final int message_seq = schedule.getInt("message_seq");
            final RadarStation station = getStationData().station();
            final Date whenIndexLoaded = createdDateTime;
            // The station fields are changed only on the UI thread, and the broadcast tells
            // listeners the notice may have changed.
            ThisApp.postOnUIThread("Save Backup Local View params", new Runnable() {
                @Override
                public void run() {
                    station.whenBackupLocalViewIndexLoaded = whenIndexLoaded;
                    station.notice = message;
                    station.noticeSeq = message_seq;

                    Intent intent = new Intent("com.mightygrocery.RadarStationMessageUpdated");
                    LocalBroadcastManager.getInstance(App.context()).sendBroadcast(intent);
                }
            });
        } catch (JSONException e) {
            MightyLog.e("Error while parsing backup overlay index:\n%s", e);
        }
        // Set outside the try, so the listener in loadOverlayIndex always finds a list, which is
        // empty when the JSON was unusable.
        mNewOverlayIndex = newOverlayIndex;
        MightyLog.d(json);
    }


}
