/*
 * Opens the app's SQLite store through Sugar ORM, with WarningRecord as the only registered domain
 * class, and compacts the store with VACUUM at most about once a day. vacuumClean checks the time
 * of the last run, stored in the setting debugLastVacuumMs, and hands the work to
 * RadarNowApp.inDatabase.
 */
package com.dorsaza.radarnow.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.orm.Database;
import com.orm.SugarDb;
import com.orm.SugarRecord;
import com.dorsaza.radarnow.alerts.WarningRecord;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;

import java.util.ArrayList;
import java.util.List;

public class RadarNowDatabase extends Database {

    public RadarNowDatabase(Context context) {
        super(new RadarNowDbOpener(context));
    }

    public static class RadarNowDbOpener extends SugarDb {

        public RadarNowDbOpener(Context context) {
            super(context);
        }

        @Override
        protected <T extends SugarRecord<?>> List<T> getDomainClasses(Context context) {
            // The unchecked cast lets a WarningRecord stand in for T; every table the ORM should
            // know about needs an instance added to this list.
            List<T> domainClasses = new ArrayList<T>();
            domainClasses.add((T) new WarningRecord(context));
            return domainClasses;
        }

    }

    @Override
    public SQLiteDatabase openDB() {
        return super.openDB();
    }

    public void vacuumClean() {
        // On API levels below 8 nothing is vacuumed.
        if (!GenericUtils.isCompatibleWithApi(8))
            return;
        long lastVacuumMs = SettingsWrapperRadarNow.getSettingLong("debugLastVacuumMs", 0L);
        final long currentTime = System.currentTimeMillis();
        // 86,400,000 ms is one day. Math.abs also skips the run when the clock has gone back by
        // less than a day: last 90,000,000 and now 10,000,000 give 80,000,000, so the method
        // returns.
        if (Math.abs(lastVacuumMs - currentTime) < 24 * 60 * 60 * 1000) {
            return;
        }

        RadarNowApp.inDatabase(new Runnable() {
            @Override
            public void run() {
                MightyLog.i("Started vacuum.");
                try {
                    openDB().execSQL("VACUUM");
                } catch (Exception ex) {
                    // Vacuum is best effort; failures are ignored.
                }
                MightyLog.i("Finished vacuum.");
                // Saved after the try block, so a failed VACUUM still waits a day before the next
                // attempt; the stored time is the one read before scheduling.
                SettingsWrapperRadarNow.saveSetting("debugLastVacuumMs", currentTime);
            }
        }, null);
    }
}
