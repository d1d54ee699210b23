/*
 * A scheduled task that clears the stored GCM registration id once its interval has passed,
 * keeping its last-run time in a settings entry that ScheduledRunnable reads and writes through
 * getLastRun and setLastRun.
 */
package com.dorsaza;

import com.fentavik.lib.MightyLog;
import com.dorsaza.lib.ScheduledRunnable;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;

public class GCMRegistrationRefreshRunnable extends ScheduledRunnable {

	public static final String SETTING_REFRESH_GCM_REGISTRATION_TIMESTAMP = "gcmRegistrationTimestamp";
	
	public GCMRegistrationRefreshRunnable() {
	}

	@Override
	public long getLastRun() {
		return SettingsWrapperRadarNow.getSettingLong(SETTING_REFRESH_GCM_REGISTRATION_TIMESTAMP, 0);
	}

	@Override
	public void setLastRun(long time) {
		SettingsWrapperRadarNow.saveSetting(SETTING_REFRESH_GCM_REGISTRATION_TIMESTAMP, time);
	}

	@Override
	public long interval() {
		// 24*60*60*1000 is 86,400,000, well inside int range, so the int product widens to long
		// unchanged.
		return 24*60*60*1000; // every 24 hours
	}

	@Override
	public void internalRun() {
		MightyLog.i("RefreshGCMRegistraion: run");
		SettingsWrapperRadarNow.clearGCMRegId();
	}

}
