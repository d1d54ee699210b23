/*
 * Builds overlay records for Canadian stations, where the image URL is derived from a UTC
 * timestamp and also serves as the record's identity key. The cache key reuses the composite or
 * shortRange product, depending on the view. CanadaImageDecoder copies the decoded image minus a
 * one-pixel border into a 478-pixel square and clears a 37x17 rectangle at its top-left.
 * TransparenterCanada then turns every pixel of an exactly listed colour transparent. Both
 * processing steps hand the bitmaps they replace back to a pool, so callers keep only the returned
 * bitmap.
 */
package com.dorsaza.radarnow.radarstations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.ThisApp;
import com.dorsaza.radarnow.api.networking.PixelBuffer;
import com.dorsaza.radarnow.api.networking.RNBitmapPool;
import com.dorsaza.radarnow.cache.CacheKey;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.model.RadarStation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class StationInCanadaOverlayRecord extends LocalViewOverlayRecord {
	public static final String FORMAT_CANADA_LOCAL_VIEW = "https://dd.weather.gc.ca/%dt%/WXO-DD/radar/CAPPI/GIF/%station%/%dt_time%_%station%_CAPPI_1.0_SNOW.gif";
	public static final String FORMAT_CANADA_COMPOSITE_VIEW = "https://dd.weather.gc.ca/radar/DPQPE/GIF/%station%/%timestamp%_MSC_Radar-DPQPE_%station%_Snow-Contingency.gif";
	
	public StationInCanadaOverlayRecord(RadarStation station, String url, String identityKey, CacheKey cacheKey,
			String timestamp, String localTime)
	{
		super(station, url, identityKey, cacheKey, timestamp, localTime);
		// Reconfigures the shared static formatter on every construction; the later GMT setting is
		// the one that stays, with the same zero offset as UTC.
		utcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		utcFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	
	public static final DateFormat utcFormatter = new SimpleDateFormat("yyyyMMddHHmm");	
	/**
	 * Gives eight date digits, a literal T, four time digits and a literal Z; only digits survive
	 * the helper methods below.
	 */
	public static final DateFormat utcFormatterCanada = new SimpleDateFormat("yyyyMMdd'T'HHmm'Z'");
	
	
	
	public static String formatCanadaOverlayUrl(RadarStation station, 
			boolean useCompositeView, String timestamp)
	{
		// The composite mask uses only %station% and %timestamp%, and the local mask uses %dt%,
		// %dt_time% and %station%, so replacing a placeholder a mask lacks changes nothing.
		String result = useCompositeView ? FORMAT_CANADA_COMPOSITE_VIEW : FORMAT_CANADA_LOCAL_VIEW;
		
		return result.replace("%station%", station.id)
				.replace("%timestamp%", timestamp)
				.replace("%dt%", getDateStringFromTimestamp(timestamp))
				.replace("%dt_time%", getDateTimeStringFromTimestamp(timestamp));
	}	
	
	public static String getDateStringFromTimestamp(String timestamp)
	{
		// Non-digits are dropped first; fewer than eight remaining digits are returned whole
		// instead of throwing.
		timestamp = timestamp.replaceAll("\\D", "");
		return (timestamp.length() >= 8) ? timestamp.substring(0, 8) : timestamp;
	}
	
	
	public static String getDateTimeStringFromTimestamp(String timestamp)
	{
		// Of a yyyyMMdd'T'HHmm'Z' timestamp this keeps the twelve digits.
		return timestamp.replaceAll("\\D", "");
	}
	
	
	public static LocalViewOverlayRecord create(RadarStation station, 
			boolean useCompositeView, Date datetime)
	{
		String timestamp = utcFormatterCanada.format(datetime);
		
		// The label is built from a Date shifted by the GMT difference, so the app's date format
		// shows local time.
		final Date localTime = new Date(datetime.getTime() + GenericUtils.getTimeDifferenceGMT());
		String timeLabel = ThisApp.instance().getDateFormat().format(localTime);
		
		final CacheKey.LocalViewCacheKey key = new CacheKey.LocalViewCacheKey(
				station.id, (useCompositeView ? RadarProduct.Product.composite : RadarProduct.Product.shortRange),
				timestamp);
		
		String identityKey, url;
		// Identity is the URL, so two records built for the same station, view and minute are
		// equal and share cache cleanup.
		identityKey = url = formatCanadaOverlayUrl(station, useCompositeView, timestamp);
		
		LocalViewOverlayRecord result = new StationInCanadaOverlayRecord(station, url,
				identityKey, key, timestamp, timeLabel);
		return result;
	}
	
	public static final class CanadaImageDecoder extends RadarImageDecoder {
		public static final int CANADA_FLAG_WIDTH = 37, CANADA_FLAG_HEIGHT = 17;
		public static final Rect CANADA_FLAG_RECT = new Rect(0, 0, CANADA_FLAG_WIDTH, CANADA_FLAG_HEIGHT);
		public static final int CANADA_RADAR_SIZE = 478;
		
		protected final TransparenterCanada transparenter;
		protected final Paint mClearPaint = new Paint();
		protected final Rect dstRect = new Rect(0, 0, CANADA_RADAR_SIZE, CANADA_RADAR_SIZE);
		/**
		 * Copied and then offset to (1,1,479,479), so source pixels 1 through 478 land on 0
		 * through 477, dropping the outer pixel at top and left.
		 */
		protected final Rect srcRect = new Rect(dstRect);
		
		private final RNBitmapPool mDrawPool;
		
		public CanadaImageDecoder(RNBitmapPool decodePool, RNBitmapPool drawPool) {
			super(decodePool);
			srcRect.offset(1, 1); //eliminate border
			
			mDrawPool = drawPool;
			// Both pools are the draw pool, so process returns the cropped intermediate bitmap to
			// the draw pool, not to the decode pool.
			transparenter = new StationInCanadaOverlayRecord.TransparenterCanada(drawPool, drawPool);
			//porterduff to clear pixels
			mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			
			//colors
			transparenter.addColor(Color.rgb(152, 152, 102)); 
			transparenter.addColor(Color.rgb(153, 153, 102));
			transparenter.addColor(Color.rgb(51, 51, 102));
			// Pure red is made transparent only when the debug setting is off; in debug builds it
			// stays visible.
			if (!Settings.isDebug().get().booleanValue()) {
				transparenter.addColor(Color.rgb(255, 0, 0));
			}
			transparenter.addColor(Color.rgb(0, 0, 0));       //black
			transparenter.addColor(Color.rgb(255, 255, 255)); //white
			transparenter.addColor(Color.rgb(221, 56, 49));
		}

		
		@Override
		public Bitmap postProcess(Bitmap bitmapOrig) {
			// Undecodable data stays a miss, as in the other decoders.
			if (bitmapOrig == null) {
				return null;
			}
			//copy the image into a new bitmap: we need to strip the border
			Bitmap bitmap = mDrawPool.obtainBitmap(CANADA_RADAR_SIZE, CANADA_RADAR_SIZE);
			if (bitmap == null) {
				bitmap = Bitmap.createBitmap(CANADA_RADAR_SIZE, CANADA_RADAR_SIZE, GenericUtils.getDefaultBitmapConfig());
			}
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(bitmapOrig, srcRect, dstRect, null);
			// Safe to return only after drawBitmap, because the crop reads from this bitmap.
			mDecodePool.returnBitmap(bitmapOrig);

			//get rid of flag: draw a transparent rectangle at this point
			canvas.drawRect(CANADA_FLAG_RECT, mClearPaint);
			
			// Clearing the flag area happens before transparency, so that area is already
			// transparent when colours are matched.
			return transparenter.process(bitmap);
		}
	}	
	
	public static class TransparenterCanada {
		protected final RNBitmapPool mDecodePool, mDrawPool;
		protected final Set<Integer> transparentColors = new HashSet<Integer>();
		
		
		public TransparenterCanada(RNBitmapPool decodePool, RNBitmapPool drawPool) {
			mDecodePool = decodePool;
			mDrawPool = drawPool;
		}
		
		public void addColor(int color) {
			transparentColors.add(color);
		}
		
		protected boolean  isTransparent(int pixel) {
			return transparentColors.contains(pixel);
		}
		
		public Bitmap process(Bitmap bitmapOrig) {
			if (bitmapOrig != null) {
				final int width = bitmapOrig.getWidth();
				final int height = bitmapOrig.getHeight();
				final int len = width * height;

				// The lock is taken before the try, so the finally block runs only once the lock
				// has succeeded.
				final int[] pixels = PixelBuffer.instance().lock(len);
				try {
					bitmapOrig.getPixels(pixels, 0, width, 0, 0, width, height);
					mDecodePool.returnBitmap(bitmapOrig); //original bitmap already not needed

					for (int i = 0; i < len; i++) {
						final int x = i % width, y = i / width;
						
						// Color.rgb sets full alpha, so only opaque pixels of a listed colour
						// match. Since shouldKeep returns false here, every match becomes
						// transparent.
						if (isTransparent(pixels[i]) &&
								!shouldKeep(pixels, i, width, height)
						) {
							pixels[i] = Color.TRANSPARENT;
						}
					}					
				
					// Obtain a new bitmap from the draw pool and return it.
					bitmapOrig = mDrawPool.obtainBitmap(width, height);
					if (bitmapOrig == null) {
						bitmapOrig = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					}
					bitmapOrig.setPixels(pixels, 0, width, 0, 0, width, height);
				} finally {
					PixelBuffer.instance().release();
				}
				
			}
			return bitmapOrig;
		}
		
		/**
		 * Never keeps a pixel in this class; a subclass can override it to spare matched pixels.
		 */
		protected boolean shouldKeep(int[] pixels, int i, int width, int height) {
			return false;
		}
	}			
}
