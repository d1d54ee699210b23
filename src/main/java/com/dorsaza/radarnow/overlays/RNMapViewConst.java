package com.dorsaza.radarnow.overlays;

import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.hotfix.RNBackupGroundLayer;
import com.quaberio.swing.RNXYTileSource;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

/**
 * Tile sources of the ground (base map) layer. Only the folder name of AERIAL is used, so its
 * old cache folder can be counted and cleared.
 */
public class RNMapViewConst {

	public static final ITileSource AERIAL = TileSourceFactory.MAPQUESTAERIAL;

	/**
	 * The source of the selected map theme: "0" follows the app's dark mode, "2" is dark, any
	 * other value is light. Each theme always gives the same object, so a base URL override set
	 * on it holds for every map view made later.
	 */
	public static RNXYTileSource map() {
		final String theme = Settings.isOldMqMaps();
		final boolean isDark = theme.equals("0") ? RadarNowApp.app().isDarkMode() : theme.equals("2");
		return isDark ? RNBackupGroundLayer.RN_NIGHT : RNBackupGroundLayer.RN_DAY;
	}
}
