/*
 * An LRU tile cache that tracks put and remove calls in the static allocatedBitmapsCounter.
 * Whenever an entry is removed, it passes a BitmapDrawable's bitmap to BitmapWrapper.recycleBitmap
 * and then tells the tile-removed listener.
 */
package com.dorsaza.radarnow.overlays;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.fentavik.lib.BitmapWrapper;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;

import org.osmdroid.tileprovider.LRUMapTileCache;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;

public class RNMapTileCacheInternal extends LRUMapTileCache implements OpenStreetMapTileProviderConstants {

	private static final long serialVersionUID = -396266747885716342L;
	public static int allocatedBitmapsCounter = 0; 

	public RNMapTileCacheInternal(int size) {
		super(size);
	}

	@Override
	public Drawable put(MapTile tile,Drawable value) {
		if (GenericUtils.isDebugBuild() && value instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable)value;
			// Only debug builds check this, and an immutable bitmap is only logged; it is still
			// cached.
			if (!bitmapDrawable.getBitmap().isMutable()) {
				MightyLog.i("Immutable bitmap: %s", tile);
			}
		}
		// The counter rises on every put and falls on every remove call, whether or not the key
		// was present.
		allocatedBitmapsCounter++;
		return super.put(tile, value);
	}
	
	@Override
	public Drawable remove(Object key) {
		allocatedBitmapsCounter--;
		
		Drawable d = super.remove(key);
		if (d instanceof BitmapDrawable) {
			// The removed Drawable is still returned to the caller after its bitmap has gone to
			// recycleBitmap.
			BitmapWrapper.recycleBitmap(((BitmapDrawable)d).getBitmap());
		}
		
		if (this.getTileRemovedListener() != null && key instanceof MapTile) {
			this.getTileRemovedListener().onTileRemoved((MapTile) key);
		}

		return d;
	}
	
	@Override
	public void clear() {
		try {
			// Remove one by one so that bitmaps are recycled and listeners notified
			while (!this.isEmpty()) {
				Object key = this.keySet().iterator().next();
				
				remove(key);			
			}
		} catch (Exception e) {
			MightyLog.i("ERROR: RNMapTileCacheInternal.clear: " + e.getMessage());
		}
		
		// Clears whatever the loop left behind, for example after an exception stopped it partway.
		super.clear();
	}
}
