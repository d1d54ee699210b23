/*
 * Wraps one map overlay with an id and title, for the frame lists that the overlay manager hands
 * out. Loading-status calls go to the overlay when it implements LoadingStatus; any other overlay
 * counts as loaded.
 */
package com.dorsaza.radarnow.overlays;

import android.graphics.Rect;

import org.osmdroid.views.overlay.Overlay;

public class RNMapViewFrame implements LoadingStatus {

    // ===========================================================
    // Fields
    // ===========================================================

    private final String mId;

    private final String mTitle;

    private final Overlay mOverlay;

    // ===========================================================
    // Constructors
    // ===========================================================

    public RNMapViewFrame(String id, String title, Overlay overlay) {
        mId = id;
        mTitle = title;
        mOverlay = overlay;
    }
    
    // ===========================================================
    // Getters & Setters
    // ===========================================================

    public String id() {
        return mId;
    }

    public String title() {
        return mTitle;
    }

    public Overlay overlay() {
        return mOverlay;
    }

    // ===========================================================
    // Methods
    // ===========================================================

    @Override
    public boolean isFullyLoaded() {
        if (mOverlay instanceof LoadingStatus)
            return ((LoadingStatus) mOverlay).isFullyLoaded();
        else
            return true;
    }

    @Override
    public boolean updateIsFullyLoaded(RNMapView mapView) {
        if (mOverlay instanceof LoadingStatus)
            return ((LoadingStatus) mOverlay).updateIsFullyLoaded(mapView);
        else
            return true;
    }

    @Override
    public boolean scheduleLoading(RNMapView mapView) {
        // Refuses to schedule loading while the map is scrolling, and returns false so the caller
        // can try later.
        if(mapView.isScrolling()) {
            return false;
        }

        if (mOverlay instanceof LoadingStatus)
            return ((LoadingStatus) mOverlay).scheduleLoading(mapView);
        else
            return true;
    }

	/**
	 * Only acts on an enabled RNFullViewTilesOverlay when the zoom actually changed. Its tile
	 * provider then rescales the cached tiles from the source rectangle.
	 */
	public void rescaleCache(int oldZoom, int newZoom, Rect source) {
		if(!overlay().isEnabled())
			return;

		if(oldZoom == newZoom)
			return;

		if(!(mOverlay instanceof RNFullViewTilesOverlay))
			return;

		((RNFullViewTilesOverlay)mOverlay).getTileProvider().rescaleCache(oldZoom, newZoom, source);
	}
}
