/*
 * An XYTileSource whose two getDrawable overloads, for a stream and for a file path, decode
 * through the base class and then register any resulting bitmap with the MemoryAllocation tracker
 * under this source's name. Results that are null or not BitmapDrawable are returned untouched and
 * not registered.
 */
package com.dorsaza.radarnow.overlays;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.fentavik.lib.MemoryAllocation;

import java.io.InputStream;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class RNXYTileSource extends XYTileSource {

    public RNXYTileSource(final String aName, final ResourceProxy.string aResourceId, final int aZoomMinLevel,
                          final int aZoomMaxLevel, final int aTileSizePixels, final String aImageFilenameEnding,
                          final String[] aBaseUrl) {
        super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels,
            aImageFilenameEnding, aBaseUrl);
    }

    @Override
    public Drawable getDrawable(final InputStream aFileInputStream) throws LowMemoryException {
        Drawable result = super.getDrawable(aFileInputStream);
        if (result != null && result instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) result).getBitmap();
            // Every decoded bitmap is recorded, tagged with the source name, whether it came from
            // a download or from a cached file.
            MemoryAllocation.tracker().add(bitmap, this.name());
        }
        return result;
    }

    @Override
    public Drawable getDrawable(final String aFilePath) {
        Drawable result = super.getDrawable(aFilePath);

        if (result != null && result instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) result).getBitmap();
            MemoryAllocation.tracker().add(bitmap, this.name());
        }
        return result;
    }
}
