/*
 * Holds one radar overlay frame (image URL, identity key, cache key, UTC timestamp and local-time
 * label) and decodes its image bytes into a bitmap. Two records are equal, and hash alike, exactly
 * when their identity keys match. RadarImageDecoder decodes into a pooled bitmap when it can and
 * hands the result to postProcess. The clutter-rejecting subclass sends that result through
 * Transparenter, which copies the pixels into the shared PixelBuffer, runs
 * ClutterHelper.processFilter on them and writes them into a bitmap from the draw pool. The static
 * station field is shared state: every record constructor overwrites it, and the clutter decoder
 * reads whatever value it holds when the decoder is built.
 */
package com.dorsaza.radarnow.radarstations;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;

import com.fentavik.lib.UIHelper;
import com.dorsaza.lib.ClutterHelper;
import com.dorsaza.radarnow.api.networking.PixelBuffer;
import com.dorsaza.radarnow.api.networking.RNBitmapPool;
import com.dorsaza.radarnow.cache.CacheKey;
import com.dorsaza.radarnow.model.RadarStation;

import java.util.HashSet;
import java.util.Set;

public class LocalViewOverlayRecord {
	
	/**
	 * Holds the station of the most recently constructed record, not of any particular instance;
	 * it stays null until the first record is built.
	 */
	public static RadarStation station;
	
	public static class Transparenter {
		protected final RNBitmapPool mDecodePool, mDrawPool;
		/**
		 * Neighbourhood radius for shouldKeep; an offset counts only when dx²+dy² < 9, so (2,2)
		 * with 8 is inside and (3,0) with 9 is outside.
		 */
		protected final int radius = 3;
		protected final RadarStation radarStation;
		/**
		 * Matched by exact ARGB value, alpha included, so a colour with a different alpha byte is
		 * not treated as transparent.
		 */
		protected final Set<Integer> transparentColors = new HashSet<Integer>();
		
		public Transparenter(RNBitmapPool decodePool, RNBitmapPool drawPool, RadarStation radarStation) {
			mDecodePool = decodePool;
			mDrawPool = drawPool;
			this.radarStation = radarStation;
		}
		
		protected boolean  isTransparent(int pixel) {
			return transparentColors.contains(pixel);
		}
		
		/**
		 * A null bitmap passes through untouched. Otherwise the source goes back to the decode
		 * pool and the filtered pixels come back in a different bitmap, so the caller must not
		 * keep using the bitmap it passed in.
		 */
		public Bitmap process(Bitmap bitmap) {
			if (bitmap != null) {
				final int width = bitmap.getWidth();
				final int height = bitmap.getHeight();
				final int len = width * height;
				
				try {
					// The shared buffer stays locked only until the finally block, which releases
					// it even when filtering or pool access throws.
					int[] pixels = PixelBuffer.instance().lock(len);
					
					bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
					// The pixels have already been copied out, so the source bitmap is no longer
					// read after it goes back to the pool.
					mDecodePool.returnBitmap(bitmap); //original bitmap already not needed
					
					// The filter's return value replaces the array, because the filtered pixels
					// may come back in a different array from the one passed in.
					pixels = ClutterHelper.processFilter(pixels, height, width, len, false);
				
					bitmap = mDrawPool.obtainBitmap(width, height);
					// The draw pool can come up empty; a fresh ARGB_8888 bitmap of the same size
					// is made instead.
					if (bitmap == null) {
						bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					}
					bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
				} finally {
					PixelBuffer.instance().release();
				}
				
			}
			return bitmap;
		}
		
		/**
		 * Gray pixels are never kept. Any other pixel is kept when some pixel in the clamped disc
		 * around it, itself included since 0 < 9, is not a transparent colour. For example, with
		 * width 10, index 25 gives x=5, y=2, and rows 0 through 5 are scanned when height allows.
		 */
		protected boolean shouldKeep(int[] pixels, int index, int width, int height) {
			int x = index % width;
			int y = index / width;
			
			if (isShadeOfGray(pixels[index])) {
				return false;
			}

			// Both loop ranges are clamped to the image, so pixels near an edge check a clipped
			// disc instead of reading outside the array.
			for (int i = Math.max(0, y - radius); i < Math.min(height, y + radius + 1); i++) {
				for (int j = Math.max(0, x - radius); j < Math.min(width, x + radius + 1); j++) {
					if ((j - x) * (j - x) + (i - y) * (i - y) < radius * radius &&
							!isTransparent(pixels[i * width + j])) {
						return true;
					}
				}
			}
			
			return false;
		}
		
		//true when red, green and blue components are equal
		boolean isShadeOfGray(int pixel) {
			// Alpha is ignored here, so Color.TRANSPARENT (all zero) also counts as gray.
			int red = Color.red(pixel);
			int green = Color.green(pixel);
			int blue = Color.blue(pixel);
			
			return red == green && green == blue;
		}
	}
	
	public static class RadarImageDecoderWithClutterRejection extends RadarImageDecoder {
		protected final Transparenter transparenter;
		
		public RadarImageDecoderWithClutterRejection(RNBitmapPool decodePool, RNBitmapPool drawPool) {
			super(decodePool);
			// Captures the static station as it stands now; records built later do not change this
			// decoder's station.
			this.transparenter = new LocalViewOverlayRecord.Transparenter(decodePool, drawPool, station);
		}		
		@Override
		public Bitmap postProcess(Bitmap bitmap) {
			return transparenter.process(bitmap);
		}
	}
	
	
	public static class RadarImageDecoder {
		protected final RNBitmapPool mDecodePool;
		
		
		public RadarImageDecoder(RNBitmapPool decodePool) {
			mDecodePool = decodePool;
		}

		/**
		 * Reads the dimensions from the header first so the pool can offer a reusable bitmap of
		 * matching size. If that decode throws, returns null (the size check then throws) or
		 * yields a different size, the bytes are decoded again without options. The result of that
		 * second attempt, which may be null, goes to postProcess.
		 */
		public Bitmap decode(byte[] bytes) {
			Point size = UIHelper.decodeBitmapSize(bytes);
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			mDecodePool.applyReusableOptions(opts, size.x, size.y);
			
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
				if (bitmap.getWidth() != size.x || bitmap.getHeight() != size.y) {
					throw new RuntimeException("Decode bitmap with reuse failed.");
				}
			} catch (Exception e) {
				//use native decoder
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
			}
			
			return postProcess(bitmap);
		}
		
		
		/**
		 * Default hook returns the decoded bitmap unchanged; subclasses replace it with their own
		 * processing.
		 */
		public Bitmap postProcess(Bitmap bitmap) {
			return bitmap;
		}
	}	
	
	public final String url;
	/**
	 * Sole basis of equals and hashCode; the URL, timestamps and cache key take no part in
	 * equality.
	 */
	protected final String identityKey;
	public final CacheKey cacheKey;
	private final String mTimestamp;
	private final String mLocalTime;
	private final RadarStation mStation;

	
	@Override
	public int hashCode() {
		return getIdentityKey().hashCode();
	}

	/**
	 * Equal only to a LocalViewOverlayRecord with the same identity key; any other object falls back
	 * to reference equality.
	 */
	@Override
	public boolean equals(Object object) {
		if (object instanceof LocalViewOverlayRecord) {
			return getIdentityKey().equals(((LocalViewOverlayRecord)object).getIdentityKey());
		} else {
			return super.equals(object);
		}
	}

	public LocalViewOverlayRecord(RadarStation station, String url, String identityKey, CacheKey cacheKey, 
			String timestamp, String localTime) {
		// Overwrites the shared static station for all later clutter-decoder construction.
		LocalViewOverlayRecord.station = station;
		this.mStation = station;
		this.url = url;
		this.identityKey = identityKey;
		this.cacheKey = cacheKey;
		this.mTimestamp = timestamp;
		this.mLocalTime = localTime;
	}
	
	public String getIdentityKey() {
		return identityKey;
	}

	protected RadarStation station() {
		return mStation;
	}
	
	public CacheKey cacheKey() {
		return cacheKey;
	}

	public final String getOverlayImageURL() {
		return url;
	}
	
	
	public final String getTimestamp()
	{
		return mTimestamp;
	}
	
	
	public final String getLocalTime()
	{
		return mLocalTime;
	}

}
