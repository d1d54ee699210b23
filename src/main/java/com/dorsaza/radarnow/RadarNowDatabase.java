/*
 * Supplies the app's SQLite database through the Sugar ORM layer and keeps it compact. The opener
 * lists the record classes the ORM manages. vacuumClean runs a VACUUM at most about once a day,
 * using a timestamp kept in the app settings.
 */
package com.dorsaza.radarnow;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;
import com.orm.Database;
import com.orm.SugarDb;
import com.orm.SugarRecord;
import com.dorsaza.RadarNowApp;
import com.dorsaza.radarnow.alerts.WarningRecord;

import java.util.ArrayList;
import java.util.List;

public class RadarNowDatabase extends Database {
	public RadarNowDatabase(Context context) {
		super(new RadarNowDbOpener(context));
	}
	
	@Override
	public SQLiteDatabase openDB() {
		return super.openDB();
	}
	
	/** Cleans databases every 1 day */
	public void vacuumClean() {
		// Skipped entirely below API level 8.
		if ( GenericUtils.isCompatibleWithApi(8) ) {
			long lastVacuumAt = SettingsWrapperRadarNow.getSettingLong("debugLastVacuumMs", 0l);
			final long currentTime = System.currentTimeMillis();
			// Because of Math.abs, a clock set back by a day or more also triggers a run. With no
			// stored time, the default 0 makes the first call vacuum.
			if ( Math.abs(lastVacuumAt - currentTime) >= DateUtils.DAY_IN_MILLIS ) {
				RadarNowApp.inDatabase(new Runnable() {
					@Override
					public void run() {
						MightyLog.i("Started vacuum.");
						try {
							openDB().execSQL("VACUUM");
						} catch (Exception e) {
							ThisApp.instance().trackException("MG Exception during Vacuum cleaning", e);
						}
						MightyLog.i("Finished vacuum.");
						// The timestamp is saved even when VACUUM throws, so a failure waits a day
						// before the next try. currentTime is the time of the check, not of
						// completion.
						SettingsWrapperRadarNow.saveSetting("debugLastVacuumMs", Long.valueOf(currentTime));
					}
				}, null);
			}
		}
	}
	
	/** Manually list all db classes */
	public static class RadarNowDbOpener extends SugarDb {
		public RadarNowDbOpener(Context context) {
			super(context);
		}
		
		@Override
		protected <T extends SugarRecord<?>> List<T> getDomainClasses(Context context) {
			// With this flag false, only WarningRecord is registered, so a new record class must
			// be added to the list below to be included.
			boolean useReflectionToGetDomainClasses = false;
			List<T> domainClasses;
			if ( useReflectionToGetDomainClasses ) {
				domainClasses = super.getDomainClasses(context);
			}
			else {
				domainClasses = new ArrayList<T>();
				domainClasses.add((T)new WarningRecord(context));
			}
			return domainClasses;
		}
	}
}
