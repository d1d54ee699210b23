/*
 * Holds the radar overlay frames for one station and one radar product. The constructor picks a
 * LocalViewConstProvider for the requested product, falls back to short range where long range is
 * not allowed, and stores the product it used in Settings. loadLocalViewOverlaysIndexFromServer
 * fetches the overlay index from the provider's URL, rebuilds _overlayIndex, releases images that
 * are no longer listed and copies the cache keys into _radarKeys. loadAllBitmaps, called on the
 * main thread, subscribes to cached images and queues the rest for download. _radarKeys has its
 * own lock because an animation thread reads frames by index while the UI thread may refill the
 * list.
 */
package com.dorsaza.radarnow;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Timing;
import com.fentavik.lib.URLStream;
import com.dorsaza.RadarNowApp;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.cache.CacheKey;
import com.dorsaza.radarnow.images.DownloadWorkerMonitor;
import com.dorsaza.radarnow.images.ImageSupervisor;
import com.dorsaza.radarnow.radarstations.RadarProduct;
import com.dorsaza.radarnow.radarstations.StationOverlayRecord;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Radar images set for one station */
public class RadarStationData extends ImageSupervisor.AbsImageOwner {

	public static final int [] productNames = new int [] { 
		R.string.title_short_range_radar,
		R.string.title_long_range_radar,
		R.string.title_product_reflectivity_composite,
		R.string.title_product_velocity_storm_relative,
		R.string.title_product_velocity_base,
		R.string.title_product_rainfall_1hour,
		R.string.title_product_rainfall_total,
	};
	
	private final RadarStation _station;
	/**
	 * Replaced as a whole by parse rather than edited in place.
	 */
	public List<StationOverlayRecord> _overlayIndex = new ArrayList<StationOverlayRecord>();
    /**
     * Snapshot of the overlay cache keys, read and written only under synchronized(_radarKeys).
     */
    protected List<CacheKey> _radarKeys = new ArrayList<CacheKey>();
	private LocalViewConstProvider _constProvider;
	
	/**
	 * The station may be null, as it is when the single-argument constructor is used.
	 */
	public RadarStationData(RadarStation station, RadarProduct.Product bestAvailableProduct) {
		_station = station;
		initializeWithProduct(bestAvailableProduct);
	}

	public RadarStationData(RadarProduct.Product product) {
		this(null, product);
	}
	
	public RadarStation station() { return _station; }
	
	public List<StationOverlayRecord> stationOverlays() {
		return _overlayIndex;
	}
	
	public LocalViewConstProvider constProvider() {
		return _constProvider;
	}
	
	public boolean isAllowLongRange() {
		return station()!=null && ! station().isShortRangeOnly;
	}
	
	private void initializeWithProduct(RadarProduct.Product bestAvailableRadarProduct) {
		RadarProduct.Product product = bestAvailableRadarProduct;
		// When UpgradeManager does not allow long range, every product other than shortRange
		// becomes shortRange. For example, velocityBase falls back to shortRange.
		if (!UpgradeManager.checkIfAllowLongRangeRadar(null, false) && product!=RadarProduct.Product.shortRange) {
			product = RadarProduct.Product.shortRange;
		}
		switch (product) {
			case shortRange: 
				_constProvider = new LocalViewConstProvider.ShortRangeConstProvider(station());
				break;
			case longRange: 
				// do not allow long range on short-range-only stations
				if (station()!=null && station().isShortRangeOnly) {
					_constProvider = new LocalViewConstProvider.ShortRangeConstProvider(station());
				} else {
					_constProvider = new LocalViewConstProvider.LongRangeConstProvider(station());
				}
				break;
			case composite: 
				_constProvider = new LocalViewConstProvider.ShortRangeConstProviderNCR(station());
				break;
			case velocityStormRelative: 
				_constProvider = new LocalViewConstProvider.ShortRangeConstProviderN0S(station());
				break;
			case velocityBase: 
				_constProvider = new LocalViewConstProvider.ShortRangeConstProviderN0V(station());
				break;
			case rainfall1hour: 
				_constProvider = new LocalViewConstProvider.ShortRangeConstProviderN1P(station());
				break;
			case rainfallTotal: 
				_constProvider = new LocalViewConstProvider.ShortRangeConstProviderNTP(station());
				break;
			default:
				_constProvider = new LocalViewConstProvider.ShortRangeConstProvider(station());
				break;
		}
		// Saves the product actually used, which may differ from the one requested.
		Settings.radarProduct().set(product.ordinal());
	}
	
	public void loadLocalViewOverlaysIndexFromServer() { 
		boolean responseOK = false;
		String response = null;
		Timing timer = new Timing();
		// try up to 10 times in a row to read the radar overlay index
		for (int i=0; i<10; i++) {
			String indexUrl = _constProvider.getStationOverlayURL();
			response = URLStream.readURLAsString(indexUrl);
			timer.checkpoint();
			responseOK = response!=null && response.length()>5;
			MightyLog.i("LocalView: Radar overlay index sized "+(responseOK?response.length():0)+" bytes, loaded in " + timer + ", attempt "+(i+1)+" of 10 ");
			if (responseOK) break;
		}
		if (!responseOK) 			
			MightyLog.i("WARNING: Could not read radar overlay index file from station " + (station()!=null ? station().id : "none") + " in 10 attempts.");
		// A non-null response of 5 characters or fewer is still parsed and replaces the index.
		if (response!=null) {
			parseOverlayIndex(response);
			populateRadarKeys();
		}
	}
	
	// called from UI thread, will delegate the load operation to background
	public void loadAllBitmaps(final Runnable runWhenFinished) {
		ImageSupervisor.instance().checkMainThread();
		// Collects every overlay that is not cached so the downloads are submitted together.
		final DownloadWorkerMonitor monitor = new DownloadWorkerMonitor(this,null);
		// subscribe to images already cached, queue the rest for download
		for (StationOverlayRecord rec : stationOverlays()) {
			CacheKey key = rec.cacheKey();
			// A cached image is subscribed so that this owner holds it. Otherwise its URL is
			// queued on the monitor.
			if (ImageSupervisor.instance().contains(key)) {
				ImageSupervisor.instance().subscribe(key, this);
			} else {
				monitor.add(key, rec.getBitmapURL());
			}
		}			
		// start download of all radar images, then run runWhenFinished once they are done
		monitor.submit();
		if (runWhenFinished!=null) {
			// The wait runs off the UI thread, and runWhenFinished is handed to doInBackgroundAsap
			// as the follow-up.
			RadarNowApp.doInBackgroundAsap(new Runnable() {
				@Override
				public void run() {
					// wait for the downloads to complete
					monitor.awaitAllTasksCompleted(5);
				}						
			}, runWhenFinished);
		}
	}
	
	public Drawable getDrawableAt(int index) {
		// The index refers to _overlayIndex, which matches _radarKeys only after populateRadarKeys
		// has run.
		StationOverlayRecord rec = stationOverlays().get(index);
		return rec==null?null : new BitmapDrawable(ImageSupervisor.instance().getBitmap(rec.cacheKey()));
	}
	
    private void parseOverlayIndex(String textFile) {
    	// Converts the text with the platform default charset and skips no header lines.
    	InputStream inputStream = new ByteArrayInputStream(textFile.getBytes());
    	parse(inputStream, 0); 
	}    
    
	private void parse(InputStream inputStream, int ignoreTopLines) {
		List<StationOverlayRecord> newIndex = new ArrayList<StationOverlayRecord>();
		BufferedReader reader = new BufferedReader( new InputStreamReader(inputStream) );		
		try {
			String s;
			int count=0;
			while ((s = reader.readLine()) != null) {
				if (count>=ignoreTopLines) {
					// Splits on single spaces, and lines with one token or fewer are skipped.
					String[] tokens = s.split(" ");					
					for (int i=0; i<tokens.length; i++) {
						tokens[i] = tokens[i]!=null ? tokens[i].trim() : null;
					}
					if (tokens.length>1) {
						newIndex.add(new StationOverlayRecord(station(), tokens, constProvider().getProduct()) );
					}
				}
				count++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// unsubscribe images that are remaining inside existing index but will not be in new index (we're going to replace "_overlayIndex" list)
		Set<Object> releasingCacheKeys = new HashSet<Object>();
		for (StationOverlayRecord r : _overlayIndex) {
			if (!newIndex.contains(r)) {
				releasingCacheKeys.add(r.cacheKey());
				MightyLog.i("RadarStationData: Releasing memory for layer: "+r.getTimestamp() +  ", exists: " + ImageSupervisor.instance().contains(r.cacheKey()));
			}
		}
		// The new index is published before the old images are released.
		_overlayIndex = newIndex;
		ImageSupervisor.instance().releaseAll(releasingCacheKeys);
    }
	
    //
    // MULTI-THREADED CODE, SHARED BY UI THREAD AND ANIMATION THREAD (for local view)
    //
	
    private void populateRadarKeys() {
    	synchronized(_radarKeys) {
    		// Cleared and refilled under the lock, so a reader holding the lock sees either the
    		// old list or the complete new one.
    		_radarKeys.clear();
			for (StationOverlayRecord r : _overlayIndex) {
				CacheKey cacheKey = r.cacheKey();
				_radarKeys.add(cacheKey);
			}
    	}
    }

	public Bitmap getLayerImageForIndex(int currentIndex) {
		Bitmap radarImage = null;
		synchronized(_radarKeys) {
			// An index past the end returns null instead of throwing.
			if (currentIndex < _radarKeys.size()) {
				final CacheKey k = _radarKeys.get(currentIndex);
				radarImage = ImageSupervisor.instance().getBitmap(k);
			}
		}
		return radarImage;
	}

	public int getOverlayCount() {
		// Counts the keys from the last populateRadarKeys, which can differ from the size of
		// _overlayIndex.
		return _radarKeys.size();
	}

}
