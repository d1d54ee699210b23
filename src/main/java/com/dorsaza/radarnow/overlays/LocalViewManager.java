/*
 * Controls the local radar view: which station and product are shown, and the animation frames
 * built from that station's overlay index. setStation and setProduct share one path that may
 * downgrade the product without premium access, saves its ordinal, resets the frames and station
 * data, and starts an index request whose type depends on the station and product. When the index
 * arrives, onLoadedNewOverlayIndex reconciles frames by timestamp id, replaces the frame list in
 * one step and hands the request to each local view overlay. The two bitmap pools are shared by
 * every request and overlay and are cleared only when the station becomes null.
 */
package com.dorsaza.radarnow.overlays;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Timing;
import com.fentavik.lib.properties.Properties;
import com.dorsaza.radarnow.api.networking.DiskCacheQueue;
import com.dorsaza.radarnow.api.networking.LocalViewRequest;
import com.dorsaza.radarnow.api.networking.LocalViewRequestBackup;
import com.dorsaza.radarnow.api.networking.LocalViewRequestCanada;
import com.dorsaza.radarnow.api.networking.RNBitmapPool;
import com.dorsaza.radarnow.cache.CacheManager;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.model.RadarStation;
import com.dorsaza.radarnow.radarstations.LocalViewOverlayRecord;
import com.dorsaza.radarnow.radarstations.RadarProduct;
import com.dorsaza.radarnow.radarstations.RadarStationData;
import com.dorsaza.radarnow.util.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.osmdroid.views.Projection;

public class LocalViewManager {
    /**
     * Minutes during which a backup index that has already been loaded is not reloaded; read by
     * isTimeToUpdateIndex.
     */
    final int NO_REFRESH_MINUTES = 3;

    private final RNMapView mMapView;
    private RadarStation mStation;
    protected RadarStationData mStationData;
    private RadarProduct.Product mProduct;
    public Properties.BooleanProperty hasProductSelector = new Properties.BooleanProperty();
    public Properties.BooleanProperty canRejectClutter = new Properties.BooleanProperty();
    public Properties.BooleanProperty isRejectClutter = new Properties.BooleanProperty();

    protected final RNBitmapPool mDecodePool = new RNBitmapPool();
    /**
     * Passed to every request and to each LocalViewOverlay, so drawn bitmaps come from one pool
     * across frames.
     */
    protected final RNBitmapPool mDrawPool = new RNBitmapPool();
    private final Timing loadOverlayIndexTiming = new Timing(); 
    private final Timing uiOverlayIndexTiming = new Timing();
    private DiskCacheQueue mRequestQueue;
	private LocalViewRequest mRequest;

    //////////////

    public LocalViewManager(RNMapView mapView) {
        mMapView = mapView;
        // Restores the last product from the ordinal that setStation saves.
        mProduct = RadarProduct.Product.values()[Settings.radarProduct().get()];
        // mStation is still null here, so the initial data carries no station.
        mStationData = new RadarStationData(mStation, mProduct);
    }

    /////////////////////////////////////////

    public RNMapView getMapView() {
        return mMapView;
    }

    public RadarStation station() {
        return mStation;
    }

    public RadarProduct.Product product() {
        return mProduct;
    }
    public RadarStationData stationData() {
        return mStationData;
    }
    private void setStationData(RadarStationData stationData) {
        mStationData = stationData;
    }

    public boolean isAllowLongRange() {
    	return station() != null && station().isShortRangeOnly == false;
    }
    public Rect getStationRect() {
        final Projection proj = getMapView().getProjection();
        boolean isLongRange = stationData().product().isLongRange;
        RadarStation station = station();
        // The corner pair depends on whether the current product is long range. A station must be
        // set, because station() is dereferenced without a check.
        Point tlMercator = proj.toPixels(station.p1(isLongRange), null);
        Point brMercator = proj.toPixels(station.p2(isLongRange), null);
        Rect rect = new Rect(tlMercator.x, tlMercator.y, brMercator.x, brMercator.y);
        return rect;
    }

    public void setStation(RadarStation station) {
        setStation(station, product());
    }

    public void setProduct(RadarProduct.Product product) {
        setStation(station(), product);
    }

    private void setStation(RadarStation station, RadarProduct.Product product) {
        // For example, a premium product with clutter rejection becomes shortRangeNoClutter, while
        // any other non-shortRange product, including null, becomes shortRange.
        if (!RadarNow.core().upgradeManager().ui(null ).checkIfAllowPremiumProducts() && product != RadarProduct.Product.shortRange) {
            // Without premium products, fall back to short range,
            // keeping clutter rejection if it was selected
            if (product != null && product.isClutterRejection) {
                product = RadarProduct.Product.shortRangeNoClutter;
            } else {
                product =  RadarProduct.Product.shortRange;
            }
        }

        // The product is saved by enum position and read back the same way in the constructor, so
        // reordering RadarProduct.Product changes what saved values mean.
        Settings.radarProduct().set(product.ordinal());

        mStation = station;
        mProduct = product;
        // show runs even when the station and product are unchanged, rebuilding everything from
        // scratch.
        show(station, product);
    }

    private void show(RadarStation station, RadarProduct.Product product) {
    	RadarNow.core().isInitialized.awaitSafe();
        // The cached queue exists only once core initialization has finished.
        mRequestQueue = RadarNow.core().cachedRequestQueue();

        // With the frames cleared first, the index loaded below finds no existing frames to reuse.
        getMapView().getOverlayManager().clearFrames();
        if (stationData() != null) {
            stationData().releaseBitmaps();
        }
        if (station == null) {
            // Pools are cleared only when leaving for no station; switching between stations keeps
            // pooled bitmaps.
            mDecodePool.clear();
            mDrawPool.clear();
        }
        setStationData( new RadarStationData(station, product) );
        if (station == null) {
            MightyLog.i("LocalView: Switch to [null] station");
        } else {
            MightyLog.i("LocalView: Switched to station [%s], start loading overlay index", station);
        }
        updateUIControls();
        loadOverlayIndex();
    }

    /**
     * Returns true unless the station's product has a backup local view whose index was loaded
     * within NO_REFRESH_MINUTES. Canadian stations and an absent station keep the default true.
     */
    public boolean isTimeToUpdateIndex() {
    	boolean needToUpdate = true;
    	if (stationData() != null && stationData().station() != null) {
    		if (stationData().station().isCanada) {
    			;
    		} else if (!stationData().product().hasBackupLocalView()) {
    		    // Always update products without a backup local view
                needToUpdate = true;
    		} else {
    		    // Backup index is refreshed at most every NO_REFRESH_MINUTES
    			RadarStation station = stationData().station();
    			if (station.whenBackupLocalViewIndexLoaded == null) {
    				needToUpdate = true;
    			} else {
    				final long current = System.currentTimeMillis();
    				final long loaded = station.whenBackupLocalViewIndexLoaded.getTime();
    				// current < loaded treats a clock that moved backwards as stale. For example,
    				// an index loaded 2 minutes ago gives false and one loaded 4 minutes ago gives
    				// true.
    				if (current < loaded || loaded < current - TimeUnit.MINUTES.toMillis(NO_REFRESH_MINUTES)) {
    					needToUpdate = true;
    				} else {
    					needToUpdate = false;
    				}
    			}
    		}
    	}

    	return needToUpdate;
    }

    public void loadOverlayIndex() {
        // Must run on the UI thread, since mRequest and the frames are changed without locking.
        ThreadUtils.shouldBeUIThread();

    	// Any request still held is cancelled and dropped, so at most one request is kept at a
    	// time.
    	if (mRequest != null) {
    		mRequest.cancel();
    		mRequest = null;
    	}

    	// With no station, the method stops after cancelling and leaves no request in place.
    	if (station() == null)
    		return;
    	
    	// Show the bounding box
    	RadarStationBoundingBoxOverlay boundingBox = getMapView().getOverlayManager().ensureRadarBoundingBox(stationData());

        loadOverlayIndexTiming.startOver();

    	// Load the current overlay index
    	final RadarProduct.Product product = stationData().product();
    	final boolean isBackup = product.hasBackupLocalView();
    	final boolean isCanada = stationData().station().isCanada;
        // Canadian stations are checked first, so they use the Canadian request even when the
        // product has a backup view.
        if (isCanada) {
            mRequest = new LocalViewRequestCanada(stationData(), mRequestQueue, mDecodePool, mDrawPool);
        } else if (isBackup) {
    		mRequest = new LocalViewRequestBackup(stationData(), mRequestQueue, mDecodePool, mDrawPool);
    	} else {
    		mRequest = new LocalViewRequest(stationData(), mRequestQueue, mDecodePool, mDrawPool);
    	}
    	
    	mRequest.loadOverlayIndex().then(new Promise.PromisedRunnable<String>() {
			
			@Override
			public void run() {
                loadOverlayIndexTiming.checkpoint();

                // A composite product on a Canadian station switches the bounding box to a square
                // once the index has loaded.
                if (isCanada && product == RadarProduct.Product.composite) {
                    boundingBox.setBoxType(RadarStationBoundingBoxOverlay.BoxType.CanadaSquare);
                }

				onLoadedNewOverlayIndex();

                loadOverlayIndexTiming.checkpoint();
                MightyLog.i(
                    "LocalView: Load overlay index of [%s] took %s",
                    station(), loadOverlayIndexTiming.format());

            }
		});
    }
        
    private void onLoadedNewOverlayIndex() {
        uiOverlayIndexTiming.startOver();
		Map<String, RNMapViewFrame> currentOverlaysMap = new HashMap<String, RNMapViewFrame>();
		for (RNMapViewFrame frame : getMapView().getOverlayManager().frames()) {
		    // The map is keyed by frame id; if two frames share an id, the later one in the list
		    // wins.
		    currentOverlaysMap.put(frame.id(), frame);
		}

		// Prepare the new overlays for the full index
		final AtomicBoolean changed = new AtomicBoolean(false);
		final List<String> timestamps = new ArrayList<String>();
		
		// Frames in the order of the timestamps
		final List<RNMapViewFrame> allFrames = new ArrayList<RNMapViewFrame>(10);

        RadarStationData stationData = stationData();
		List<LocalViewOverlayRecord> stationOverlays = stationData.stationOverlays();
        { // Cache the latest frames and collect the timestamps
            CacheManager.localViewCache().latestFrames(stationOverlays);

            for (LocalViewOverlayRecord overlay : stationOverlays) {
                timestamps.add(overlay.getTimestamp());
            }
        }
        uiOverlayIndexTiming.checkpoint();

		{ // Add new records to view
            List<String> allTimestamps = new ArrayList<String>();
            for (LocalViewOverlayRecord overlay : stationOverlays) {
                allTimestamps.add(overlay.getTimestamp());
            }

            // Create frames for records that have none yet
			for (LocalViewOverlayRecord overlay : stationOverlays) {
				String timestamp = overlay.getTimestamp();
				if (currentOverlaysMap.containsKey(timestamp))
					continue;
				// Every new frame shares the same settings property, which createOverlay also
				// reads to build the label.
				final Properties.BooleanProperty stretch = RadarNow.core().settings().isStretchToFixProjection;
                RNMapViewFrame frame = createOverlay(stationData, overlay, stretch);
				currentOverlaysMap.put(timestamp, frame);
                changed.set(true);
			}
		}
        uiOverlayIndexTiming.checkpoint();

        // Prepare final array of overlays (some may be missing)
        for (LocalViewOverlayRecord record : stationOverlays) {
            String stamp = record.getTimestamp();
            // Each record looks up both its plain timestamp and the same timestamp with "*", and
            // appends whichever frames exist in that order. For record 1200 the result is frame
            // 1200, then frame 1200*.
            List<String> all = new ArrayList<String>();
            all.add(stamp);
            all.add(stamp + "*");
            for (String key : all) {
                RNMapViewFrame frame = currentOverlaysMap.get(key);
                if (frame != null)
                    allFrames.add(frame);
            }
        }

        // Check for overlays referenced by more than one timestamp
        List<RNMapViewFrame> clones = new ArrayList<RNMapViewFrame>(getMapView().getOverlayManager().frames());
        for (RNMapViewFrame frame : clones) {
            String timestamp = frame.id();
            RNMapViewFrame existing = currentOverlaysMap.get(timestamp);
            // A frame differs from the mapped one only when another frame with the same id
            // replaced it in the map; the earlier frame then takes the mapped frame's slot in
            // allFrames, and the mapped frame is removed from the manager.
            if (existing == frame)
                continue;

            int index = allFrames.indexOf(existing);
            if (existing != null && index >= 0) {
                // Swap, so that the current frame stays in the view
                getMapView().getOverlayManager().remove(existing);
                allFrames.remove(index);
                allFrames.add(index, frame);
            }

            currentOverlaysMap.put(timestamp, frame);
            MightyLog.i("LocalViewManager: WARNING! Replacing frame: [%s]", timestamp);
        }

		// Clean up the obsolete overlays
        for (String timestamp : new HashSet<String>(currentOverlaysMap.keySet())) {
        	if (!timestamps.contains(timestamp)) {
	            RNMapViewFrame frame = currentOverlaysMap.remove(timestamp);
	            getMapView().getOverlayManager().remove(frame);
                changed.set(true);
		        MightyLog.i("LocalView: Releasing memory for layer: [%s]", timestamp );
			}
		}

        // Add all overlays (animation sequence) at once
        getMapView().getOverlayManager().replaceFrames(allFrames);

        // Attach the request to the local view overlays, the latest one first
        final LinkedList<LocalViewOverlay> newOverlays = new LinkedList<LocalViewOverlay>();
        for (RNMapViewFrame frame : allFrames) {
            if (frame.overlay() instanceof LocalViewOverlay) {
                newOverlays.add((LocalViewOverlay)frame.overlay());
            }
        }
        // After reversing, the last frame of the sequence is handled first.
        Collections.reverse(newOverlays);
        if (!newOverlays.isEmpty()) {
            LocalViewOverlay firstInSequence = newOverlays.removeFirst();

            // The remaining overlays receive the request only inside the callback, after the first
            // overlay's returned result completes.
            firstInSequence.setLocalViewRequest(mRequest).then(new Runnable() {

                @Override
                public void run() {
                    for (LocalViewOverlay overlay : newOverlays) {
                        overlay.setLocalViewRequest(mRequest);
                    }
                }
            });
        }
        uiOverlayIndexTiming.checkpoint();

		// The view jumps to the newest frame only when a frame was created or removed.
		if (changed.get()) {
            getMapView().getOverlayManager().gotoLastFrame();
		}

        uiOverlayIndexTiming.checkpoint();

        MightyLog.i("LocalView: Current overlays of %s: [%s]. UI updated in %s",
            station(), TextUtils.join(",", timestamps), uiOverlayIndexTiming.format());
    }
    
    protected RNMapViewFrame createOverlay(RadarStationData stationData, LocalViewOverlayRecord record, Properties.BooleanProperty productBounds) {
        AbsRectOverlay overlay = new LocalViewOverlay(
        	getMapView(), stationData,record, RadarNow.core().settings().radarOpacity, mDrawPool, productBounds);
        // Local view overlays start disabled, unlike full-view overlays, which are enabled when
        // they are created.
        overlay.setEnabled(false);

        String timestamp = record.getTimestamp();
        // The "*" marks frames drawn without the stretch setting: local time 10:15 with it off
        // gives the label 10:15*, while the id stays unstarred.
        String label = record.getLocalTime() + (productBounds.get() ? "" : "*");
        RNMapViewFrame frame = new RNMapViewFrame(timestamp, label, overlay);
        return frame;
    }
    
    public void updateUIControls() {
        // Playback is reset through the map view's listener, not a listener held by this class.
        if (getMapView().isMyListener()) {
            getMapView().myListener().resetPlayback();
        }

        // With no station this is false, so the product selector is hidden.
        boolean isLocalLongProduct = station() != null && station().isShortRangeOnly == false;
        hasProductSelector.set(isLocalLongProduct );

        boolean canRejectClutterOnStation = stationData().product().canDoClutterRejection();
        // Clutter rejection is offered only in local view mode, and isRejectClutter is set only
        // when the current product also has clutter rejection on.
        canRejectClutter.set(canRejectClutterOnStation && getMapView().isLocalView());
        isRejectClutter.set( canRejectClutterOnStation && getMapView().localViewManager().product().isClutterRejection );
    }

}
