package com.dorsaza.radarnow.overlays;

import com.dorsaza.radarnow.cache.CacheManager;

import java.io.InputStream;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Ground layer tile writer. Tiles are written where the osmdroid filesystem provider of the
 * ground layer reads them, TILE_PATH_BASE/<source>/<z>/<x>/<y><ending>.tile, which is also the
 * folder the cache manager counts and clears.
 */
public class XXTileWriter extends TileWriter {

	/**
	 * Returns false without writing when caching is off.
	 */
	@Override
	public boolean saveFile(final ITileSource aTileSource, final MapTile aTile, final InputStream aStream) {
		if (!CacheManager.instance().isCacheable()) {
			return false;
		}
		return super.saveFile(aTileSource, aTile, aStream);
	}
}
