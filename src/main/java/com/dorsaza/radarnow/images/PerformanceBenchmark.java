/*
 * Times three steps for a fixed list of station codes: downloading the radar images, saving them
 * to SDCardCache, and reading them back. start() runs a download-and-save benchmark per station,
 * either inline or with one thread per station, and waits on latches in the threaded case. It then
 * reads each image five times from cache while a background thread keeps saving another bitmap.
 * Effective and summed durations go into the public fields. In threaded mode the per-station
 * totals are added in runnables posted to ThisApp.handler(), so the sums change on that handler's
 * thread.
 */
package com.dorsaza.radarnow.images;

import android.graphics.Bitmap;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.dorsaza.radarnow.cache.CacheKey;

import java.util.concurrent.CountDownLatch;

public class PerformanceBenchmark
{
	/**
	 * The effective fields are wall-clock spans of a phase. The _total fields sum per-station
	 * durations, so in threaded mode they can exceed the effective ones.
	 */
	public long _effectiveTime = 0;
	public long _effectiveDownload = 0;
	public long _effectiveReadCache = 0;
	public long _totalLoadingDuration = 0;
	public long _totalSavingCacheDuration = 0;
	public long _totalCacheReadDuration = 0;
	
	protected boolean _isThread;
	protected CountDownLatch completed;
	protected CountDownLatch downloadCountDown;
	protected CountDownLatch savecacheCountDown;
	/**
	 * %s is replaced by a station code.
	 */
	protected static final String IMAGE_URL = "http://sc1.radar-host.example/local/default/%s.jpg";
	protected CountDownLatch readcacheCountDown;
	
	protected String[] stations = {
			"ABR",
			"ABX",
			"AHG",
			"AMA",
			"AMX",
			"ATX",
			"BBX",
			"BLX",
			"BMX",
			"CBX"
			};
	
	protected long _count = 0;
	
	public void start(int maxCount, boolean asThreads)
	{
		_isThread = asThreads;
		
		_effectiveTime = 0;
		_totalLoadingDuration = 0;
		_totalSavingCacheDuration = 0;
		_totalCacheReadDuration = 0;
		_count = 0;
		
		// A maxCount of zero or less uses all ten stations. For example, maxCount 3 gives latches
		// of 3 and benchmarks ABR, ABX and AHG.
		int count = stations.length;
		if (maxCount > 0) {
			count = maxCount;
		}
		
		downloadCountDown = new CountDownLatch(count);
		savecacheCountDown = new CountDownLatch(count);
		completed = new CountDownLatch(count);
		
		MightyLog.i(">>> Start benchmark, threads: "+ _isThread);
		Timing t = new Timing();
		
		for (String station: stations) {
			benchmarkForStation(station);
			_count++;
			// _count is incremented before the check, so the loop stops after exactly maxCount
			// stations.
			if (maxCount > 0 && _count >= maxCount) break;
		}
		
		if (_isThread) {
			try {
				// Wait only for downloading
				downloadCountDown.await();
				_effectiveDownload = t.duration();
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			try {
				// Wait for everything
				completed.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		else
			_effectiveDownload = _totalLoadingDuration;
		
		_effectiveTime = t.checkpoint();
		
		// Now all images are cached. Let's read them from cache
		MightyLog.i(">>> Starting cache read "+ _isThread);
		// Five reads per image, so maxCount 3 gives 15 countdowns.
		readcacheCountDown = new CountDownLatch(count*5);

		// Started before the read loop so the reads happen while the cache is busy saving. Its
		// thread runs until the read latch reaches zero.
		makePressure();
		
		// The clock restarts after the pressure bitmap's own download, so that download does not
		// count as read time.
		t.checkpoint();
		
		for(int i=0; i<5; i++) { // read each image 5 times
			
			// Reset on each pass. After the loops it holds the number of stations read in the last
			// pass, which getStatus() reports.
			_count = 0;
			
			for (String station: stations) {
				readCacheForStation(station);
				_count++;
				if (maxCount > 0 && _count >= maxCount) break;
			}
		}
		
		if (_isThread) {
			try {
				// Wait for everything
				readcacheCountDown.await();
				_effectiveReadCache = t.duration();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		else
			_effectiveReadCache = t.duration();
		
		MightyLog.i(getStatus());
		MightyLog.i(">>> Benchmark finished");
	}

	private void makePressure() {
		final CacheKey key = new CacheKey.ShortCacheKey("pressure");
		// Fetched once up front, then saved again and again under the single "pressure" key.
		final Bitmap bmp = new BitmapDownloader(String.format(IMAGE_URL, "EYX"), key).downloadDirectlyFromURL(); 

		new Thread() {
			public void run() {
				// The latch is checked only between saves, so one save may still be running after
				// the reads finish.
				while (readcacheCountDown.getCount() > 0) {
					MightyLog.i("Started saving pressure bitmap.");
					SDCardCache.instance().forceSaveCache(key, bmp);
				}
				MightyLog.i("Finished pressure of saving bitmaps.");
			}
			
		}.start();
	}

	public String getStatus() {
		return "Images: "+_count+"\n"+
				"Effective time: "+_effectiveTime+" ms\n"+
				"Effective downloading: "+_effectiveDownload+"\n" + 
				"Total downloading: "+_totalLoadingDuration+" ms\n"+  
				"Save cache: "+_totalSavingCacheDuration+"  ms\n"+ 
				"Effective read cache: "+_effectiveReadCache+ "  ms\n" +
				"Total read cache: "+_totalCacheReadDuration + "  ms";
	}
	
	public long totalLoadingTime() 
	{
		return _totalLoadingDuration;
	}
	
	public long totalSaveCacheTime() {
		return _totalSavingCacheDuration;
	}
	
	/**
	 * The prefix keeps benchmark entries under their own cache names.
	 */
	protected CacheKey getKey(String station) {
		return new CacheKey.ShortCacheKey("performance_"+station);
	}
	
	protected void benchmarkForStation(String station) {
		StationBenchmark benchmark = new StationBenchmark(station);
		
		if (_isThread)
			benchmark.executeInThread();
		else
			benchmark.executeNoThreads();
	}
	
	protected void readCacheForStation(String station) {
		StationBenchmark benchmark = new StationBenchmark(station);
		
		if (_isThread)
			benchmark.readCacheInThread();
		else
			benchmark.readCacheNoThread();
	}
	
	class StationBenchmark
	{
		private String _station;
		CacheKey key;
		String url;
		long loadingDuration = 0;
		long saveCacheDuration = 0;
		long cacheReadDuration = 0;
		
		StationBenchmark(String station) {
			_station = station;
			url = String.format(IMAGE_URL, _station);
			key = getKey(_station);
		}
		
		public void executeNoThreads() {
			doBenchmarking();
			finishBenchmarking();
		}
		
		public void executeInThread() {
			new Thread() {
				public void run() {
					doBenchmarking();
					
					// Posting finishBenchmarking() to the handler keeps the shared totals and the
					// completed latch updates on one thread.
					ThisApp.handler().post (
							new Runnable() {
								public void run() {
									finishBenchmarking();
								}
							}
						);
				}
			}.start();
		}

		private void finishBenchmarking() {
			_totalLoadingDuration += loadingDuration;
			_totalSavingCacheDuration += saveCacheDuration;
			
			completed.countDown();
		}

		private void doBenchmarking() {
			Timing t = new Timing();
			
			Bitmap bitmap = new BitmapDownloader(url, key).downloadDirectlyFromURL();
			// Each checkpoint gives the time since the previous one, so loadingDuration covers
			// only the download and saveCacheDuration only the save.
			loadingDuration = t.checkpoint();
			
			downloadCountDown.countDown();
			
			SDCardCache.instance().forceSaveCache(key, bitmap);
			saveCacheDuration = t.checkpoint();
			
			savecacheCountDown.countDown();
		}

		public void readCacheNoThread() {
			doReadCache();
			
			finishCacheReading();
		}
		
		public void readCacheInThread() {
			new Thread() {
				public void run() {
					doReadCache();
					
					ThisApp.handler().post (
							new Runnable() {
								public void run() {
									finishCacheReading();
								}
							}
						);
				}
			}.start();
		}
		
		private void finishCacheReading() {
			_totalCacheReadDuration += cacheReadDuration;
			
			readcacheCountDown.countDown();
		}
		
		private void doReadCache() {
			Timing t = new Timing();
			
			// The decoded bitmap is discarded. Only the time to read and decode it is kept.
			Bitmap bitmap = new BitmapDownloader(url, key).readFromCache();
			
			cacheReadDuration = t.checkpoint();
		}
	}
	
}
