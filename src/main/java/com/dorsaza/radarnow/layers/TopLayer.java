/*
 * Supplies the top overlay layer: tile cache keys built from x, y and z with a "top__" prefix,
 * download URLs that carry zoom, column, row, a balancer number and the registration and session
 * ids, and the layer opacity taken from settings.
 */
package com.dorsaza.radarnow.layers;

import com.dorsaza.RadarNowApp;
import com.dorsaza.radarnow.RegistrationManager;
import com.dorsaza.radarnow.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.images.SDCardCache;

public class TopLayer extends AbsTiledLayer {
	
	@Override
	public String getName() { return "Top Layer"; }
	@Override
	public SDCardCache.CacheKey getTileKey(int x, int y, int z) { return new SDCardCache.LongCacheKey("top__x" + x + "_y" + y + "_z" + z); }
	@Override
	public String getTileURL(int x, int y, int z) {
		String filename = String.format("http://sc%d.tiles.example/tiles/map.pl?L=T&Z=%d&X=%d&Y=%d&rid=%s&sid=%s", RadarNowApp.balancerId(), z, x, y, RegistrationManager.registrationId(), RegistrationManager.getSessionId());
		return filename;
	}
	@Override
	protected int getLayerOpacity() {
		return SettingsWrapperRadarNow.getTopOpacity();
	}
}
