/*
 * Serves osmdroid map tiles: it builds z/x/y tile URLs for several hosts and turns cached files or
 * downloaded streams into TrackableDrawable objects tagged with the source name. getTileURLs
 * returns every base URL, in a new random order on each call, each with either the override ending
 * or the constructor's ending. Both getDrawable overloads decode with BitmapPool reuse options and
 * substitute RNBitmapPool's blank bitmap when decoding yields nothing. The stream overload decodes
 * through whatever URLStream.mStreamReader holds, and RNBitmapStreamReader is one such reader.
 */
package com.quaberio.swing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.fentavik.lib.URLStream;
import com.dorsaza.radarnow.api.networking.RNBitmapPool;
import com.dorsaza.radarnow.images.TrackableDrawable;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.BitmapPool;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RNXYTileSource extends XYTileSource {


    private static final Logger logger = LoggerFactory.getLogger(RNXYTileSource.class);
    /**
     * A fixed-size list from Arrays.asList; setBaseUrls replaces it as a whole, and getTileURLs
     * shuffles a copy, so the list is never modified in place.
     */
    protected List<String> mBaseUrls;
    /**
     * When non-null, this ending replaces mImageFilenameEnding in every URL built afterwards; null
     * restores the constructor's ending.
     */
    protected String mOverrideFilenameEnding;

    public RNXYTileSource(final String aName, final ResourceProxy.string aResourceId,
                          final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels,
                          final String aImageFilenameEnding, final String[] aBaseUrl) {
        super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
        mBaseUrls = Arrays.asList(aBaseUrl);
    }

    public void setBaseUrls(String[] strings) {
        mBaseUrls = Arrays.asList(strings);
    }

    public void setOverrideFilenameEnding(String newEnding) {
        mOverrideFilenameEnding = newEnding;
    }

    /**
     * The base URL must end with its own separator, because nothing is inserted before the zoom
     * level. Example: base B, zoom 5, x 10, y 12 and ending .png give B5/10/12.png.
     */
    protected String getTileURLString(MapTile tile, String aBaseUrl) {
        return aBaseUrl
                + tile.getZoomLevel() + "/" + tile.getX() + "/" + tile.getY()
                + (mOverrideFilenameEnding != null ? mOverrideFilenameEnding : mImageFilenameEnding);
    }

    protected List<String> getTileURLs(final MapTile tile) {
        List<String> urls = new ArrayList<String>();
        for (String baseUrl : mBaseUrls) {
            urls.add(getTileURLString(tile, baseUrl));
        }
        // Each call returns the hosts in a new random order.
        Collections.shuffle(urls);
        return urls;
    }

    @Override
    public Drawable getDrawable(final String aFilePath) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            BitmapPool.getInstance().applyReusableOptions(options);

            Bitmap bitmap = BitmapFactory.decodeFile(aFilePath, options);
            if (bitmap != null) {
                return new TrackableDrawable(bitmap, name());
            } else { // if we couldn't load it then it's invalid - delete it
                // A file that decodes to null is deleted from disk, and the caller gets a blank
                // tile instead of null, so only the out-of-memory path returns null.
                try {
                    new File(aFilePath).delete();
                } catch (final Throwable e) {
                    logger.error("Error deleting invalid file: " + aFilePath, e);
                }
                return new TrackableDrawable(RNBitmapPool.sBlankBitmap, name());
            }
        } catch (final OutOfMemoryError e) {
            // Out of memory returns null after requesting a garbage collection, unlike the stream
            // overload, which throws LowMemoryException.
            logger.error("OutOfMemoryError loading bitmap: " + aFilePath);
            System.gc();
            return null;
        }
    }

    @Override
    public Drawable getDrawable(final InputStream aFileInputStream) throws LowMemoryException {
        try {
            Bitmap bitmap = URLStream.mStreamReader.toBitmap(aFileInputStream);

            if (bitmap != null) {
                return new TrackableDrawable(bitmap, name());
            }
            // A null decode yields the shared blank bitmap; nothing is deleted because there is no
            // file.
            return new TrackableDrawable(RNBitmapPool.sBlankBitmap, name());
        } catch (final OutOfMemoryError e) {
            logger.error("OutOfMemoryError loading bitmap");
            System.gc();
            throw new LowMemoryException(e);
        }
    }

    public static class RNBitmapStreamReader extends URLStream.StreamToBitmap {

        @Override
        public synchronized Bitmap toBitmap(InputStream stream) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            BitmapPool.getInstance().applyReusableOptions(options);

            Bitmap res = null;
            try {
                res = BitmapFactory.decodeStream(stream, null, options);
            } catch (IllegalArgumentException e) {
                // When the reuse options cause an IllegalArgumentException, the stream is decoded
                // again with default options.
                res = BitmapFactory.decodeStream(stream);
            }
            return res;
        }
    }
}
