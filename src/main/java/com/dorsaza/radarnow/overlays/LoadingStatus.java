/*
 * Reports whether something is fully loaded and schedules loading for a map view.
 */
package com.dorsaza.radarnow.overlays;

public interface LoadingStatus {

	public abstract boolean isFullyLoaded();

    public boolean updateIsFullyLoaded(RNMapView mapView);

	public abstract boolean scheduleLoading(RNMapView mapView);
	
}
