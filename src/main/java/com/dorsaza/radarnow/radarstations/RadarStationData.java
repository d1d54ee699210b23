/*
 * Per-station holder of the overlay index list and the product actually in effect for that
 * station. setProduct swaps a long-range product for shortRange when the station is short-range
 * only. The index is fetched as text with up to ten attempts and parsed on a background thread
 * into records. Parsing releases cache entries for records that drop out of the current list and
 * returns the new list in a Promise. The list itself is assigned and counted only on the UI
 * thread; reads from other threads are posted there. The Canada helpers step a timeframe back in
 * six-minute intervals to build a record.
 */
package com.dorsaza.radarnow.radarstations;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.fentavik.lib.URLStream;
import com.dorsaza.radarnow.cache.CacheKey;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.images.DownloadWorkerMonitor;
import com.dorsaza.radarnow.images.ImageSupervisor;
import com.dorsaza.radarnow.model.RadarStation;
import com.dorsaza.radarnow.util.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RadarStationData extends ImageSupervisor.AbsImageOwner {
	 
	//storing all the data about the station
	private final RadarStation mStation;
	
	/**
	 * Replaced as a whole by setOverlayIndex rather than modified in place; reads are routed
	 * through the UI thread.
	 */
	protected List<LocalViewOverlayRecord> mOverlayIndex = new ArrayList<LocalViewOverlayRecord>();
	
	private RadarProduct.Product mEffectiveProduct;
	
	public RadarStationData(RadarStation station, RadarProduct.Product product) {
		mStation = station;
		setProduct(product);
	}
	
	public RadarProduct.Product product() {
		return mEffectiveProduct;
	}

	public final void setProduct(RadarProduct.Product product) {
		// A null station counts as not short-range only. For a short-range-only station, longRange
		// and longRangeNoClutter both become plain shortRange.
		mEffectiveProduct = getEffectiveProduct(product, station() != null && station().isShortRangeOnly);
	}
	
	public RadarStation  station() {
		return mStation;
	}
	
	public static RadarProduct.Product getEffectiveProduct(RadarProduct.Product product, boolean stationHasShortRangeOnly) {
		// A null product is passed through unchanged.
		if (stationHasShortRangeOnly && product != null && product.isLongRange) {
			return RadarProduct.Product.shortRange;
		} else {
			return product;
		}
	}

	
	public List<LocalViewOverlayRecord> stationOverlays() {
		return internalGetStationOverlays().get();
	}
	
	private Promise<List<LocalViewOverlayRecord>> internalGetStationOverlays() {
		final Promise<List<LocalViewOverlayRecord>> result = new Promise<List<LocalViewOverlayRecord>>();
		// On the UI thread the promise is resolved at once; otherwise it is resolved later by a
		// runnable posted to the UI thread.
		if (ThreadUtils.isUiThread()) {
			return result.set(mOverlayIndex);
		}
		
		ThisApp.postOnUIThread("Get overlay index", new Runnable() {
			@Override
			public void run() {
				result.set(mOverlayIndex);
			}
		});
		return result;
	}
	
	public void setOverlayIndex(List<LocalViewOverlayRecord> overlayIndex) {
		ThreadUtils.shouldBeUIThread();
		this.mOverlayIndex = overlayIndex;
	}

	public String getStationOverlayIndexURL() {
		return String.format(mEffectiveProduct.overlayIndexURLMask, station().id.toLowerCase());
	}
	
	public String getStationBackupOverlayIndexURL() {
		// The mask is used directly, so this needs a product whose hasBackupLocalView is true.
		// TDWR stations use BREFL and all others use SR_BREF.
		return mEffectiveProduct.backupOverlayIndexURLMask
				.replace("<uppercase_station_ID>", station().id.toUpperCase())
				.replace("<uppercase_station_TYPE>", station().isTDWR ? "BREFL" : "SR_BREF");
	}
	
	public Promise<List<LocalViewOverlayRecord>> loadLocalViewOverlaysIndexFromServer() {
		Timing timing = new Timing();
		String noaaAnswer = null;
		// Attempts follow one another with no delay, and the loop stops at the first answer longer
		// than five characters.
		final int MAX_COUNTER = 10;
		boolean hit = false;
		
		for (int counter = 0; (!hit && counter < MAX_COUNTER); counter++) {
			noaaAnswer = URLStream.readURLAsString(getStationOverlayIndexURL());
			hit = noaaAnswer != null && noaaAnswer.length() > 5;
			timing.checkpoint();
			
			int size = hit ? noaaAnswer.length() : 0;
			MightyLog.i("LocalView: Radar overlay index sized " + size + " bytes, loaded in " + timing + 
					", attempt " + (counter + 1) + " of " + MAX_COUNTER + " ");
		}

		// Even after every attempt fails, the last answer is still parsed: null yields an
		// unsuccessful promise, and a short non-null string is parsed as is.
		if (!hit) {
			MightyLog.i("WARNING: Could not read radar overlay index file from station " + station().id + " in " + MAX_COUNTER +
					" attempts.");
		} 
		
		//parsing index
		return parseOverlayIndex(noaaAnswer);
	}	
	
	
	@Deprecated
	public void loadAllBitmaps(Runnable onDone) {
		ImageSupervisor.instance().checkMainThread();
		final DownloadWorkerMonitor monitor = new DownloadWorkerMonitor(this, null);
		
		List<LocalViewOverlayRecord> overlays = stationOverlays();
		for (LocalViewOverlayRecord overlay : overlays) {
			CacheKey key = overlay.cacheKey();
			
			if (ImageSupervisor.instance().contains(key)) {
				ImageSupervisor.instance().subscribe(key, this);
			} else {
				monitor.add(key, overlay.getOverlayImageURL());
			}
		}
		
		monitor.submit();
		
		if (onDone != null) {
			RadarNowApp.doInBackgroundAsap(new Runnable() {
				@Override
				public void run() {
					monitor.awaitAllTasksCompleted(5);
				}
			}, onDone);
		}
	}	

	
	@Deprecated
	public Drawable getDrawableAt(int position) {
		// An out-of-range position throws from get; the null check covers only null entries in the
		// list.
		LocalViewOverlayRecord overlay = stationOverlays().get(position);
		if (overlay == null) {
			return null;
		}
		CacheKey cacheKey = overlay.cacheKey();
		
		return new BitmapDrawable(ImageSupervisor.instance().getBitmap(cacheKey));
	}

	/**
	 * Does not install the new list; the caller passes the promised list to setOverlayIndex on the
	 * UI thread.
	 */
	public Promise<List<LocalViewOverlayRecord>> parseOverlayIndex(final String noaaAnswer) {
		Promise<List<LocalViewOverlayRecord>> result = new Promise<List<LocalViewOverlayRecord>>();
		if (!TestHelper.isInTests()) {
			ThreadUtils.shouldBeBackgroundThread();
		}
		if (noaaAnswer == null) {
			// A null answer yields a null list with the promise's second argument set to false.
			return result.set((List<LocalViewOverlayRecord>)null, false);
		}
		
		//break the overlay index file down into tokens on spaces, trimming empty space
		String[] array = noaaAnswer.split("\n");
		List<LocalViewOverlayRecord> newOverlayIndex = new ArrayList<LocalViewOverlayRecord>();
		for (int chunkIdx = 0; chunkIdx < array.length; chunkIdx++) {
			// Lines are split on single spaces, so consecutive spaces produce empty tokens;
			// trimming then strips any stray whitespace such as a trailing carriage return.
			String[] srcTokens = array[chunkIdx].split(" ");

			// remove empty spaces around each
			for (int i = 0; i < srcTokens.length; i++) {
				String token = srcTokens[i];
				srcTokens[i] = token != null ? token.trim() : null;
			}

			// lines with more than one token are overlay entries
			if (srcTokens.length > 1) {
			    final StationOverlayRecord.NOAAOverlayTokenParser noaaToken = new StationOverlayRecord.NOAAOverlayTokenParser(srcTokens);
			    newOverlayIndex.add( StationOverlayRecord.createUSLocalViewOverlayRecord(station(), product(), 
			    		noaaToken.getDateTimeString(), noaaToken.getOverlayImageUrl()) );
			}
		}
		
		final List<LocalViewOverlayRecord> overlays = stationOverlays();
		
		//release all keys that are no longer on the index list
		Set<Object> keysToRelease = new HashSet<Object>();
		for (LocalViewOverlayRecord overlay : overlays) {
			// contains uses equals, so a record survives when a new record has the same identity
			// key, even though it is a different object.
			if (!newOverlayIndex.contains(overlay)) {
				keysToRelease.add(overlay.cacheKey());
				MightyLog.i("RadarStationData: Releasing memory for layer: [%s], exists: %s", overlay.getTimestamp(), 
						ImageSupervisor.instance().contains(overlay.cacheKey()));
			}
		}
		// Cache entries are released before the caller installs the new list, so the outgoing
		// records lose their bitmaps first.
		ImageSupervisor.instance().releaseAll(keysToRelease);
		
		result.set(newOverlayIndex);
		
		return result;
	}
	
	public int getOverlayCount() {
		ThreadUtils.shouldBeUIThread();
		return mOverlayIndex.size();
	}


	
	public LocalViewOverlayRecord createCanadaStationOverlayRecord(boolean useCompositeView, Date dtOfTimeframe, int timeframeIdx) {
		Date dtOfCanadaRec = getDatetimeForCanadaOverlayRecord(dtOfTimeframe, timeframeIdx);
		return StationInCanadaOverlayRecord.create(station(), useCompositeView, dtOfCanadaRec);
	}

	public static Date getDatetimeForCanadaOverlayRecord(Date dtOfTimeframe, int timeframeIdx) {
		// Each timeframe index goes six minutes further back; index 3 gives 18 minutes before
		// dtOfTimeframe, and index 0 gives the frame time itself.
		return GenericUtils.addToDate(dtOfTimeframe, Calendar.MINUTE, -6 * timeframeIdx);
	}	
}
