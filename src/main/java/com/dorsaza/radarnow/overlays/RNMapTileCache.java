/*
 * A memory tile cache whose entries live in an RNMapTileCacheInternal with capacity 9 by default;
 * getCachedTiles exposes that store, and ensureCapacity only forwards to MapTileCache.
 */
package com.dorsaza.radarnow.overlays;

import org.osmdroid.tileprovider.LRUMapTileCache;
import org.osmdroid.tileprovider.MapTileCache;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;

/**
 * Tile cache backed by {@link RNMapTileCacheInternal}.
 */
public class RNMapTileCache extends MapTileCache implements OpenStreetMapTileProviderConstants {

	public RNMapTileCache() {
		this(9);
	}

	public RNMapTileCache(int pCapacity) {
		mCachedTiles = new RNMapTileCacheInternal(pCapacity);
	}

	public LRUMapTileCache getCachedTiles() {
		return mCachedTiles; 
	}

	@Override
	public void ensureCapacity(final int pCapacity) {
		super.ensureCapacity(pCapacity);
	}

}
