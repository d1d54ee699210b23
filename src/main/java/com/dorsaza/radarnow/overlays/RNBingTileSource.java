/*
 * Map tile source that builds each tile's address by placing the tile's quadkey into a URL
 * template. It serves zoom levels 4 to 11 as 256-pixel PNG tiles.
 */
package com.dorsaza.radarnow.overlays;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.QuadTreeTileSource;

public class RNBingTileSource extends QuadTreeTileSource {
    protected final String URL = "http://ecn.t0.tiles.virtualearth.net/tiles/r%s?g=1&mkt=en-US&lbl=l1&stl=h&shading=hill&n=z&device=mobile&dpi=d1";
	public RNBingTileSource() {
		super("Bing", null, 4, 11, 256, ".png", new String[] { "" });
	}
	
	@Override
	public String getTileURLString(final MapTile pTile) {
		return String.format(URL, quadTree(pTile));
	}	
}
