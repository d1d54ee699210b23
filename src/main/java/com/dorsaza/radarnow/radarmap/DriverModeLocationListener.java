/*
 * Follows the device location while driver mode is active and keeps the map in step with it. Each
 * update moves the current-location overlay. Then it either re-centres the map on the new point,
 * when force-centre is on and the previous point had drifted from the centre, or scrolls the map
 * by the pixel distance moved, so the marker keeps its screen position.
 */
package com.dorsaza.radarnow.radarmap;

import android.graphics.Point;
import android.location.Location;

import com.fentavik.lib.MightyLog;
import com.dorsaza.lib.LocationProvider;
import com.dorsaza.lib.SimpleLocationListener;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.overlays.RNMapView;

import java.util.concurrent.atomic.AtomicInteger;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;

public class DriverModeLocationListener extends SimpleLocationListener<RadarMapActivity> {

	/**
	 * Shared counter. Each listener gets a distinct id, which separates log lines from listeners
	 * created on successive resumes.
	 */
	private static AtomicInteger _idGenerator = new AtomicInteger(0);
	private int _objectId = _idGenerator.incrementAndGet();

	
	/**
	 * Reused buffers that Projection.toPixels writes into on every update.
	 */
	Point previousPixel = new Point();
	Point currentPixel = new Point();

	public DriverModeLocationListener(RadarMapActivity activity) {
		super(activity);
	}

	
	public RNMapView getMapView() {
		return activity().getMapView();
	}
	
	@Override
	public LocationProvider createProvider() {
		// Takes the superclass provider and clears its auto-stop and timeout flags before
		// returning it.
		LocationProvider p = super.createProvider();
		p.mIsAutoStop = false;
		p.mIsTimeout = false;
		p.mIgnoreLocationChangesWhenDriverSimulation = true;
		return p;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Read before the superclass handler runs, so it is the location the app held before this
		// update.
		Location oldLocation = RadarNowApp.app().locationOrDefault();

		super.onLocationChanged(location);

		if (location == null)
			return;

		// Log
		MightyLog.i("DriverMode location changed [" + _objectId + "] to: " + location.getLatitude() + "; " + location.getLongitude());

		getMapView().getOverlayManager().setCurrentLocationForOverlay(location);

		// Checks the previous location, not the new one, against the screen centre.
		boolean isInScreenCenter = getMapView().isInScreenCenterWithTolerance(oldLocation);
		
		if (SettingsWrapperRadarNow.isTravelForceCenter() && !isInScreenCenter) {
			// scroll it on the screen center
			getMapView().scrollToLocation(location);
			
		} else if (oldLocation != null && location != null) {
			
			// scroll by the movement to keep the location's screen position
			Projection proj = getMapView().getProjection();
			// Example: the old point maps to (100,200) and the new one to (110,195), giving dx=10
			// and dy=-5, so the map scrolls by (10,-5).
			proj.toPixels(new GeoPoint(oldLocation), previousPixel);
			proj.toPixels(new GeoPoint(location), currentPixel);
			int dx = currentPixel.x - previousPixel.x;
			int dy = currentPixel.y - previousPixel.y;
			// Scrolls only when the previous point was on screen. Otherwise the map is left where
			// the user put it.
			if (proj.getScreenRect().contains(previousPixel.x, previousPixel.y))
				getMapView().scrollByInternal(dx, dy);
		}
	}

}
