/*
 * Checks whether Google Play services can be used on the device. When they can't, it either shows
 * the library's recovery dialog on the wrapped activity or logs that the device is unsupported.
 * show() does nothing; checkPlayServices() does the work.
 */
package com.dorsaza.radarnow.gcm;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dorsaza.radarnow.ui.AbsActivityPartial;

public class CheckPlayServicesUI extends AbsActivityPartial<Activity> {

	private static final String TAG = "CheckPlayServicesUI";

	public CheckPlayServicesUI(Activity a) {
		super(a);
	}

	@Override
	public void show() {

	}

	/**
	 * Request code passed to the error dialog, so any result it produces comes back to the
	 * activity under this code.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Returns true only for a SUCCESS code; every other code returns false, even when a recovery
	 * dialog was shown, so callers treat services as unavailable until they check again.
	 */
	public boolean checkPlayServices() {

		int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity());

		boolean gmsOk = (resultCode == ConnectionResult.SUCCESS);

		if (!gmsOk) {
        	if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        		GooglePlayServicesUtil.getErrorDialog(resultCode, 
                		activity(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
				Log.i(TAG, "This device is not supported with Play Services.");
			}
			return false;
		}
		return true;
	}
	
}
