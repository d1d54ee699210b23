/*
 * Holds the base directory for cached map tiles: a "tiles" folder under OSMDROID_PATH until
 * setTileCachePath points it elsewhere.
 */
package org.osmdroid.tileprovider.constants;

import java.io.File;

public class TilesCacheSettings {

	static File OSMDROID_PATH = OpenStreetMapTileProviderConstants.OSMDROID_PATH;

	static File TILE_PATH_BASE = new File(OSMDROID_PATH, "tiles");

	public static void setTileCachePath(String path) {
		// Later calls to getTileCachePath see the new folder, while File objects returned earlier
		// still name the old one.
		TILE_PATH_BASE = new File(new File(path), "tiles");
	}

	public static File getTileCachePath() {
		return TILE_PATH_BASE;
	}

}
