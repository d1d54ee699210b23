/*
 * Pool of mutable bitmaps that decoders can reuse through BitmapFactory.Options.inBitmap, plus a
 * shared 1x1 blank bitmap and the byte marker that stands for it. returnBitmap adds eligible
 * bitmaps, obtainBitmap hands out one of the exact requested size, and applyReusableOptions puts
 * that bitmap into decoding options. needRecycleBitmaps returns false, so discarded bitmaps are
 * only dropped from the pool, never recycled.
 */
package com.dorsaza.radarnow.api.networking;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fentavik.lib.properties.Properties;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RNBitmapPool {
    public static final String sBlankBitmapMarker = "blank";
    /**
     * Used in place of a missing image, for example by CacheableImageRequest on a 404.
     */
    public static final Bitmap sBlankBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    /**
     * UTF-8 bytes of the marker string; the platform charset is used only if UTF-8 is reported
     * unsupported.
     */
    public static final byte[] sBlankBitmapMarkerBytes;
    static {
        byte[] bytes;
        try {
            bytes = sBlankBitmapMarker.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = sBlankBitmapMarker.getBytes();
        }
        sBlankBitmapMarkerBytes = bytes;
    }

    /**
     * True only for a byte array equal to the marker, so stored data can be checked for the blank
     * placeholder.
     */
    public static boolean isBlankBitmapBytes(byte[] bytes) {
        return Arrays.equals(sBlankBitmapMarkerBytes, bytes);
    }



    protected final ConcurrentLinkedQueue<Bitmap> mPool = new ConcurrentLinkedQueue<Bitmap>();

    @Override
    public String toString() {
        return String.format("Pool size: %s", mPool.size());
    }

    public void returnBitmap(Bitmap bitmap) {
        if (bitmap == null) { return; }
        // Only mutable bitmaps can serve as inBitmap targets, so immutable ones are not pooled.
        if (reusableBitmapsSupported() && bitmap.isMutable()) {
            mPool.add(bitmap);
        } else {
            recycle(bitmap);
        }
    }

    /**
     * Takes queued bitmaps in order. Recycled ones are skipped; the first live one is returned if
     * its size matches exactly, and otherwise it is discarded and the search ends. So a call
     * examines at most one live bitmap and returns null on a miss. An exception from remove, for
     * example when another thread has emptied the queue, just restarts the loop.
     */
    public Bitmap obtainBitmap(int reqWidth, int reqHeight) {
        while (!mPool.isEmpty()) {
            try {
                Bitmap bitmap = mPool.remove();
                if (bitmap.isRecycled()) {
                    continue;
                }
                if (reqWidth == bitmap.getWidth() && reqHeight == bitmap.getHeight()) {
                    return bitmap;
                }
                recycle(bitmap);
            } catch (Exception e) {
                continue;
            }
            break;
        }
        return null;
    }


    public static boolean reusableBitmapsSupported() {
        return sAllowReuseBitmaps.get();
    }
    public static Properties.BooleanProperty sAllowReuseBitmaps = new Properties.BooleanProperty(true);

    public static void recycle(Bitmap bitmap) {
        if (needRecycleBitmaps()) {
            bitmap.recycle();
        }
    }

    public static boolean needRecycleBitmaps() {
        return false;
    }

    /**
     * When reuse is on, inBitmap can still be null if no matching bitmap was found, and then the
     * decoder allocates a new mutable one. A sample size of 1 means no downsampling.
     */
    public void applyReusableOptions(BitmapFactory.Options bitmapOptions, int reqWidth, int reqHeight) {
        if (reusableBitmapsSupported()) {
            // If inBitmap is set, decoders that support inBitmap will decode all future images into the specified bitmap.
            bitmapOptions.inBitmap = obtainBitmap(reqWidth, reqHeight);

            bitmapOptions.inSampleSize = 1;
            bitmapOptions.inMutable = true;
        }
    }

    /**
     * Empties the pool; with recycling off, the removed bitmaps are simply dropped.
     */
    public void clear() {
        while (!mPool.isEmpty()) {
            Bitmap bitmap = mPool.remove();
            if (bitmap == null) { continue; }
            recycle(bitmap);
        }
    }
}
