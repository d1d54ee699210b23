/*
 * Defines five fixed map tile sources for use as base map layers. Each pairs a name with a base
 * address and an image extension, and all share the same zoom range and tile size.
 */
package com.dorsaza.radarnow.hotfix;

import com.quaberio.swing.RNXYTileSource;

import org.osmdroid.ResourceProxy;

public class RNBackupGroundLayer {

    /**
     * 0 and 18 sit where osmdroid tile sources take the minimum and maximum zoom, and 256 where
     * they take the tile edge in pixels; two sources use .jpg and three use .png.
     */
    public static final RNXYTileSource RN_BACKUP_OSM = new RNXYTileSource("RNBackupOSM",
            ResourceProxy.string.mapnik, 0, 18, 256, ".jpg", new String[]{
            "http://tiles.admaps.com/tiles/1.0.0/map/"});

    public static final RNXYTileSource STAMEN_TONER = new RNXYTileSource("StamenTonerPng",
            ResourceProxy.string.mapnik, 0, 18, 256, ".png", new String[] {
            "http://tile.stamen.com/toner/"});

    public static final RNXYTileSource STAMEN_TERRAIN = new RNXYTileSource("StamenTerrain",
            ResourceProxy.string.mapnik, 0, 18, 256, ".jpg", new String[] {
            "http://tile.stamen.com/terrain/"});

    public static final RNXYTileSource RN_DAY = new RNXYTileSource("RNDay",
            ResourceProxy.string.mapnik, 0, 18, 256, ".png", new String[] {
            "https://storage.googleapis.com/maps-storage.example/maps/day/"});

    public static final RNXYTileSource RN_NIGHT = new RNXYTileSource("RNNight",
            ResourceProxy.string.mapnik, 0, 18, 256, ".png", new String[] {
            "https://storage.googleapis.com/maps-storage.example/maps/night/"});
}
