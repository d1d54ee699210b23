/*
 * Shows one radar station's local-view image as a map overlay stretched between two corner points
 * of the station. The bitmap comes from a LocalViewRequest and is wrapped with the record's
 * timestamp. It goes back to the shared bitmap pool when released or detached. Loaded state is
 * simply whether a drawable is held.
 */
package com.dorsaza.radarnow.overlays;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.android.volley.Request;
import com.fentavik.lib.MemoryAllocation;
import com.fentavik.lib.Promise;
import com.fentavik.lib.properties.Properties;
import com.dorsaza.radarnow.api.networking.LocalViewRequest;
import com.dorsaza.radarnow.api.networking.RNBitmapPool;
import com.dorsaza.radarnow.cache.CacheKey;
import com.dorsaza.radarnow.images.ImageSupervisor;
import com.dorsaza.radarnow.images.TrackableDrawable;
import com.dorsaza.radarnow.radarstations.LocalViewOverlayRecord;
import com.dorsaza.radarnow.radarstations.RadarStationData;

import org.osmdroid.views.MapView;

public class LocalViewOverlay extends DrawableOverlay implements LoadingStatus {

	private LocalViewOverlayRecord mStationOverlayRecord;
	private RadarStationData mStationData;	
	private LocalViewRequest mRequest;

	private final RNBitmapPool mDrawPool;
	private Properties.IntegerProperty mAlpha;
	
	public LocalViewOverlay(RNMapView mapView, RadarStationData stationData, LocalViewOverlayRecord stationOverlayRecord,
    		Properties.IntegerProperty alpha, RNBitmapPool p, Properties.BooleanProperty isStretchHalves)
	{
		// The corner points are taken from the station for the product's range, so long-range and
		// short-range products cover different extents. No drawable exists until a bitmap arrives.
		super(mapView, null,

				// get p1 and p2 from station based on SHORT_RANGE vs LONG_RANGE
				stationData.station().p1(stationData.product().isLongRange),
				stationData.station().p2(stationData.product().isLongRange));
		
		this.isStretchHalves = isStretchHalves;
		
		mAlpha = alpha;
		mStationData = stationData;
		mStationOverlayRecord = stationOverlayRecord;
		mDrawPool = p;
    }
	
	@Override
	public void onDetach(MapView mapView) {
		// The bitmap is returned to the pool before the superclass detaches the overlay.
		releaseBitmaps();		
		super.onDetach(mapView);
	}
	
	public void releaseBitmaps() {
		// When no image was loaded there is nothing to release, so repeated calls do nothing.
		if (getBitmapDrawable() == null) return;
		mDrawPool.returnBitmap( getBitmapDrawable().getBitmap());
		// Clearing the drawable makes isFullyLoaded false, so a later setLocalViewRequest loads
		// the image again.
		mDrawable = null;
	}
	
	@Override public boolean isFullyLoaded() {
		return mDrawable != null;
	}	
	@Override public boolean updateIsFullyLoaded(RNMapView mapView) {
		return isFullyLoaded();
	}
	/**
	 * This only reports state and starts no load; loading happens in setLocalViewRequest.
	 */
	@Override public boolean scheduleLoading(RNMapView mapView) {
		return isFullyLoaded();
	}

	@Override
	public Drawable getDrawable() {
		final Drawable d = super.getDrawable();

		if (d != null) {
			// Alpha is read from the property on every call, so an opacity change shows at the
			// next draw. Android alpha runs from 0 (clear) to 255 (opaque).
			d.setAlpha(getAlpha());
		}
		
		// Set the alpha of mPaint too.
		mPaint.setAlpha(getAlpha());

		return d;
	}
	
	// TODO: Is this method necessary?
	protected void setDrawable(CacheKey cacheKey) {
		final Bitmap bitmap = ImageSupervisor.instance().getBitmap(cacheKey);
		setDrawable(bitmap);
	}

	private void setDrawable(Bitmap bitmap) {
		// A null bitmap leaves the overlay in the unloaded state.
		mDrawable = bitmap != null ?
				new TrackableDrawable(bitmap, mStationOverlayRecord.getTimestamp()) :
				null;
		
		if (mStationData != null && mStationData.station() != null) {
			MemoryAllocation.tracker().add(bitmap, mStationData.station().id);
		}
		
		// postInvalidate works from any thread and queues a redraw that picks up the new image.
		mMapView.postInvalidate();
	}
	
	private int getAlpha() {
		return mAlpha.get().intValue();
	}
	
	public Promise<Bitmap> setLocalViewRequest(LocalViewRequest r) {
		mRequest = r;
		
		// An image that is already loaded is handed back at once in a resolved promise, and no
		// request is issued.
		if (isFullyLoaded()) {
			final Bitmap bitmap = getBitmapDrawable().getBitmap();
			// return a promise with the data set
			return new Promise<Bitmap>().set(bitmap);			
		}
		
		// otherwise load it from the request
		return mRequest.loadOverlayImage(mStationOverlayRecord, Request.Priority.NORMAL)
		.then(new Promise.PromisedRunnable<Bitmap>() {
		@Override public void run() {
			// Runs once the request's promise resolves and installs its bitmap as this overlay's
			// drawable.
			setDrawable(promise().get());
		}});
	}
	
}
