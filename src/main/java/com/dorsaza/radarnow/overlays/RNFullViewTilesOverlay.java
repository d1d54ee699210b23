/*
 * Draws an RNFullViewTileProvider's tiles as a map overlay and tracks whether the visible area is
 * fully loaded. scheduleLoading checks the viewport, requests missing tiles and starts a timer
 * when loading begins. updateIsFullyLoaded only checks, and once all tiles are present it logs the
 * elapsed time and drops the timer. Detaching clears the provider's tile cache.
 */
package com.dorsaza.radarnow.overlays;

import android.graphics.Canvas;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Timing;
import com.quaberio.swing.RNTilesOverlay;
import com.dorsaza.radarnow.images.ImageSupervisor;

import org.osmdroid.views.MapView;

public class RNFullViewTilesOverlay extends RNTilesOverlay implements LoadingStatus, ImageSupervisor.ImageOwner {

	private final RNMapView mMapView;
	private boolean _isFullyLoaded;
	
	public RNFullViewTilesOverlay(RNMapView mapView, RNFullViewTileProvider provider) {
		super(provider, mapView.getContext());
		mMapView = mapView;
	}
	
	public RNFullViewTileProvider getTileProvider() {
		return (RNFullViewTileProvider)mTileProvider;
	}
	
	public RNMapView getMapView () {
		return mMapView;
	}
	
	@Override
	public void onDetach(MapView mapView) {
		releaseBitmaps();
		super.onDetach(mapView);
	}
	
	@Override
	public void releaseBitmaps() {
  	    getTileProvider().clearTileCache();
	}
    
	public boolean isFullyLoaded() {
		return _isFullyLoaded;
	}
	
	/**
	 * The flag is reset first, so it stays false on each early return.
	 */
	public boolean updateIsFullyLoaded(RNMapView mapView)  {
		_isFullyLoaded = false;
		
		if (getTileProvider().hasPendingTasks()) {
			return false;
		}		
		
		if (!getTileProvider().checkHasAllNeededTiles(mapView, false)) {
			return false;
		}

		if (loadingTiming != null) {
			MightyLog.i("FullViewTilesOverlay: finished loading " +
					getTileProvider().getTileCache().getCachedTiles().size() +
					" tiles for " + getTileProvider().utc() + " in " + loadingTiming);
			loadingTiming = null;
		}
			
		_isFullyLoaded = true;
		return true;
	}
	
	/**
	 * Returns false while the map is scrolling and leaves _isFullyLoaded untouched, so the
	 * previous state is kept.
	 */
	public boolean scheduleLoading(RNMapView mapView) {
        if (getMapView().isScrolling()) {
            // dont load while user is scrolling
            return false;
        }
		_isFullyLoaded = true;
		
		if (getTileProvider().hasPendingTasks()) {
			_isFullyLoaded = false;
		} else
		
		if (!getTileProvider().checkHasAllNeededTiles(mapView, true)) {
			_isFullyLoaded = false;
		}
		
		// A timer is started only if none is running, so repeated calls during one load keep the
		// first start time.
		if (!_isFullyLoaded && loadingTiming == null) {
			loadingTiming = new Timing();
			MightyLog.i("FullViewTilesOverlay: started loading tiles for " + getTileProvider().utc());
		}
		
		return _isFullyLoaded;
	}

	protected Timing loadingTiming;
	
   @Override
    protected void draw(Canvas c, MapView osmv, boolean shadow) {
        super.draw(c, osmv, shadow);
    }
}
