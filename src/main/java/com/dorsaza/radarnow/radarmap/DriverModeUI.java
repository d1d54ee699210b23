/*
 * Switches the map's driver mode on and off and ties its location listener to the activity
 * lifecycle. setDriverMode stores the setting, keeps the screen on while driver mode is active,
 * and shows a warning dialog. Only the dialog's OK button starts a DriverModeLocationListener
 * through onResume. onPause stops and drops the listener, and the finally block always copies the
 * final on/off state into the UI controller.
 */
package com.dorsaza.radarnow.radarmap;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.UIHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.ui.AbsActivityPartial;
import com.dorsaza.radarnow.upgrade.UpgradeManager;

/**
 * UI items for driver mode.
 */
public class DriverModeUI extends AbsActivityPartial<RadarMapActivity> {

	public DriverModeLocationListener travelLocationListener;

	public DriverModeUI(RadarMapActivity activity) {
		super(activity);
	}
	
	protected UpgradeManager upgradeManager() {
		return RadarNow.core().upgradeManager();
	}

	/**
	 * Starts a new listener only when both the driver-mode setting and premium access hold.
	 */
	public void onResume() {
		// subscribe to GPS listener if needed
		if (SettingsWrapperRadarNow.isDriverMode() && upgradeManager().accessLevel().isPremium())
		{
			travelLocationListener = new DriverModeLocationListener(activity());
			travelLocationListener.startListeningForLocationUpdates();
		}
	}
	
	public void onPause() {
		// clean up GPS subscription
		if (travelLocationListener == null)
			return;
		// The field is cleared after stopping, so repeated onPause calls do nothing.
		travelLocationListener.stopListeningForLocationUpdates();
		travelLocationListener = null;
	}

	public void show() {
		// nothing here
	}

	public void setDriverMode(boolean enable) {
		try {
			// are we allowed to start this?
			if (enable && !upgradeManager().ui(activity()).checkIfAllowTravelMode()) {
				// no, quit the driver mode
				MightyLog.i("UI: Driver is not allowed");
				
				onPause();
				SettingsWrapperRadarNow.setDriverMode(false);

				activity().getMapView().setKeepScreenOn(false);
				// Needed because the finally block reads enable. Without it, the controller would
				// be set to true even though driver mode was refused.
				enable = false;
				return;
			}

			// yes
			enable = enable && upgradeManager().accessLevel().isPremium();
			SettingsWrapperRadarNow.setDriverMode(enable);
			activity().getMapView().setKeepScreenOn(enable);
			
			if (enable) {
				MightyLog.i("UI: Driver ON");
				UIHelper.showMessage(activity(), Rx.string(R.string.msg_travel_mode_warning), Rx.about().appName(), new Runnable() { @Override public void run() {
					MightyLog.i("[Dialog] Driver warning: OK");
					onResume();
				}});
			} else {
		        MightyLog.i("UI: Driver OFF");
		    	onPause();
			}
		} finally {
			activity().ui().controller.isDriverMode.set(enable);
		}
	}

}
