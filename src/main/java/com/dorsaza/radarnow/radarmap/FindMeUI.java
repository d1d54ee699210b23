/*
 * Finds the user's position once when the map activity resumes and applies it to the map.
 * FindmeLocationListener shows the status bar while the provider runs and hides it when the
 * provider stops. Each location it receives moves the current-location overlay and, if the
 * activity allows automatic panning, scrolls the map to it. When no location is available, it
 * shows a message and calls the outer onPause, which stops the listener and clears it.
 */
package com.dorsaza.radarnow.radarmap;

import android.location.Location;

import com.fentavik.lib.UIHelper;
import com.dorsaza.lib.SimpleLocationListener;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.ui.AbsActivityPartial;

public class FindMeUI extends AbsActivityPartial<RadarMapActivity> {

	private FindmeLocationListener _findmeLocationListener;

	public FindMeUI(RadarMapActivity activity) {
		super(activity);
	}

	public void onResume() {
		// A new listener is created on every resume and asks for a single location.
		_findmeLocationListener = new FindmeLocationListener(activity());
		_findmeLocationListener.startListeningForLocationOneTime();
	}
	
	public void onPause() {
		if (_findmeLocationListener == null)
			return;
		_findmeLocationListener.stopListeningForLocationUpdates();
		_findmeLocationListener = null;
	}

	public void show() {
		// nothing here
	}

	protected void onUseLocation(Location loc) {
		// Null locations are ignored, leaving the overlay and the map where they are.
		if (loc == null)
			return;
		
		activity().getOverlayManager().setCurrentLocationForOverlay(loc);
		
		if (((RadarMapActivity)activity())._isAutomaticMapPanOnLocationChange)
			activity().getMapView().scrollToLocation(loc);
	}

	public void showFindmeStatusIndicator(boolean show) {
		UIHelper.showView(activity(), R.id.StatusBar, show);
	}

	protected class FindmeLocationListener extends SimpleLocationListener<RadarMapActivity> {

		public FindmeLocationListener(RadarMapActivity contextActivity) {
			super(contextActivity);
		}

		@Override
		public void onProviderStart() {
			super.onProviderStart();
			showFindmeStatusIndicator(true);
		}

		@Override
		public void onProviderStop() {
			// The indicator is hidden before the superclass handles the stop, the reverse of
			// onProviderStart.
			showFindmeStatusIndicator(false);
			super.onProviderStop();
		}

		@Override
		public void onLocationChanged(Location location) {
			super.onLocationChanged(location);
			onUseLocation(location);
		}

		@Override
		public void onLocationUnavailable() {
			super.onLocationUnavailable();
			provider().onStatusMessage(R.string.msg_location_is_unavailable);
			// Calls the outer class's onPause, which stops this listener and clears the field.
			FindMeUI.this.onPause();
		}
	};

}
