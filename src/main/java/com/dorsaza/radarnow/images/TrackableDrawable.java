/*
 * Wraps a map tile bitmap in a reusable drawable and registers the bitmap with the memory tracker
 * under the given identifier.
 */
package com.dorsaza.radarnow.images;

import android.graphics.Bitmap;

import com.fentavik.lib.MemoryAllocation;

import org.osmdroid.tileprovider.ReusableBitmapDrawable;

public class TrackableDrawable extends ReusableBitmapDrawable {

    public TrackableDrawable(Bitmap bitmap, String identifier) {
		super(bitmap);
        MemoryAllocation.tracker().add(bitmap, identifier);
	}
}
