/*
 * Loads one radar bitmap for a cache key, using a cached copy when there is one and otherwise
 * fetching the URL into memory and decoding it. load() first asks CacheManager whether caching is
 * possible. If it is not, load() downloads straight from the URL. Otherwise it tries
 * readFromCache(), falls back to the network on a miss, and records a hit in _isCached. When
 * load() returns a bitmap for a CacheKey.LocalViewCacheKey, white pixels have been turned
 * transparent. The static downloadBitmap() picks this class or the cache-skipping subclass from
 * the shared _useCache flag.
 */
package com.dorsaza.radarnow.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Timing;
import com.fentavik.lib.URLStream;
import com.dorsaza.radarnow.cache.CacheKey;
import com.dorsaza.radarnow.cache.CacheManager;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class BitmapDownloader
{
	protected String	_bitmapUrl;
	protected CacheKey	_cacheKey;
	/**
	 * Set only by load(). It is true when the bitmap came from the cache and false after a miss or
	 * before load() runs.
	 */
	protected boolean	_isCached	= false;

	/**
	 * Number of network downloads in progress across all instances. It changes only under the
	 * class lock: it goes up before the fetch and down in the finally block, so early returns and
	 * exceptions still leave it balanced.
	 */
	public static int _downloadingCount;
	
	public BitmapDownloader(String url, CacheKey cacheKey) 
	{
		_bitmapUrl = url;
		_cacheKey = cacheKey;
	}

	public String bitmapUrl() 
	{
		return _bitmapUrl;
	}

	public boolean isCached()
	{
		return _isCached;
	}

	private static CacheManager cache()
	{
		return CacheManager.instance();
	}

	public Bitmap load()
	{
		// Decided once up front because each exit path below needs it.
		boolean isLocalView = _cacheKey instanceof CacheKey.LocalViewCacheKey;
		Bitmap bitmap = null;
		
		if (!CacheManager.instance().isCacheable())
		{
			bitmap = downloadDirectlyFromURL();
			
			if (isLocalView) // transparency fix for View layer
				bitmap = applyKitKatTransparencyFix(bitmap);

			return bitmap;
		}
		
		Timing t = new Timing();
		
		bitmap = readFromCache();
		_isCached = (bitmap != null);
		if (_isCached) {
			MightyLog.dd("downloading", "Cache hit: "+_cacheKey+", Total duration = "+t.duration()+" ms");
		}
		
		if (bitmap == null)
		{
			synchronized (BitmapDownloader.class) { _downloadingCount++; }
			try {
				// The response is read fully into memory before decoding. A null stream means
				// nothing was fetched, and load() returns null.
				InputStream inputStream = new URLStream(bitmapUrl()).getInMemoryStream();
				
				if (inputStream != null) {
					URLStream.BitmapStreamReader reader = new URLStream.BitmapStreamReader();
					reader.onReadStream(new BufferedInputStream(inputStream));
					bitmap = reader.getBitmap();
					
					if (bitmap == null) {
						MightyLog.i("BitmapDownloader.load error parsing loaded bitmap: %s", bitmapUrl());
						// The finally block still runs on this return, so the counter drops and
						// the failure is logged.
						return null;
					}
				}
				else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				synchronized (BitmapDownloader.class) { _downloadingCount--; }
				
				if (bitmap != null)
					MightyLog.dd("downloading", "Downloaded: ["+_cacheKey.resourceId()+"], duration = "+t.duration()+" ms, URL: "+bitmapUrl());
				else
					MightyLog.dd("downloading", "Bitmap is Null: ["+_cacheKey.resourceId()+"], duration = "+t.duration()+" ms, URL: "+bitmapUrl());
			}
			
			if (isLocalView) // transparency fix for View layer
				bitmap = applyKitKatTransparencyFix(bitmap);

			return bitmap;
		}
		else if (isLocalView) // transparency fix for View layer
		{
			bitmap = applyKitKatTransparencyFix(bitmap);
		}
		
		return bitmap;
	}

	public static Bitmap applyKitKatTransparencyFix(Bitmap input)
	{
		// Where GenericUtils reports KitKat compatibility, pure white pixels become transparent.
		// On older versions the input comes back unchanged.
		if (GenericUtils.isCompatibleWithApi(Build.VERSION_CODES.KITKAT))
			return createTransparentBitmapFromBitmap(input, Color.WHITE);
		else
			return input;
	}

	public static Bitmap createTransparentBitmapFromBitmap(Bitmap input, int oldColor) {
		if (input == null)
			return null;

	    Bitmap transparentBitmap = null;
	    
	    // The input is marked as having alpha, which changes the caller's bitmap as well as the
	    // copy.
	    input.setHasAlpha(true);

    	final int width = input.getWidth();
    	final int height = input.getHeight();
    	final int[] allpixels = new int[width * height];

    	input.getPixels(allpixels, 0, width, 0, 0, width, height);

    	input.isMutable();

	    // The result is a new ARGB_4444 bitmap, so each channel keeps four bits.
	    transparentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);

    	// Pixels are row-major: with width 4, row 2 column 1 is index 2*4+1 = 9. Only an exact
    	// ARGB match is replaced, so opaque white 0xFFFFFFFF becomes 0x00000000 while 0xFFFEFFFF
    	// stays.
    	for (int i = 0; i < height; i++)
    		for (int j = 0; j < width; j++) {
    			if (allpixels[ i * width + j ] == oldColor) {
    				allpixels[ i * width + j ] = Color.TRANSPARENT;
    			}
    		}

	    transparentBitmap.setPixels(allpixels, 0, width, 0, 0, width, height);
	    
	    return transparentBitmap;
	}
	
	protected Bitmap downloadDirectlyFromURL()
	{
		return URLStream.downloadBitmapFromURL(bitmapUrl());
	}

	protected Bitmap readFromCache()
	{
		CacheKey cacheKey = _cacheKey;
		Timing t = new Timing();
		
		try {
			// A null stream means there is no entry for the key. Decode and I/O exceptions are
			// printed and also yield null.
			InputStream is = cache().readCache(cacheKey);
			if (is != null)
			{
				try {
					return BitmapFactory.decodeStream(new BufferedInputStream(is));
				} finally {
					// Closes the stream after decoding, whether or not decoding succeeded, then
					// logs the read time.
					is.close();
					MightyLog.dd("debug", "Read image from cache in "+t.duration()+" ms: "+cacheKey.resourceId());	
				}
			}
			else
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Bitmap downloadBitmap(String url, CacheKey cacheKey) 
	{
		// _useCache is static, so setUseCache() switches every later call in the process.
		if (_useCache)
			return new BitmapDownloader(url, cacheKey).load();
		else
			return new BitmapDownloaderNoCache(url, cacheKey).load();
	}

	static class BitmapDownloaderNoCache extends BitmapDownloader
	{
		public BitmapDownloaderNoCache(String url, CacheKey cacheKey) {
			super(url, cacheKey);
		}
		@Override
		public Bitmap load() {
			Timing t = new Timing();
			Bitmap bitmap = downloadDirectlyFromURL();
			MightyLog.dd("downloading", "Downloaded: "+_cacheKey+", duration = "+t.duration()+" ms");
			return bitmap;
		}
	}
	
	protected static boolean _useCache = true;  

	public static void setUseCache(boolean value) {
		_useCache = value;
	}
}
