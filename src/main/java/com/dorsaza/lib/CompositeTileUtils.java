/*
 * Converts a tile column, row and zoom level into the bounding box of that 256-pixel tile in Web
 * Mercator metres, with rows counted down from the top.
 */
package com.dorsaza.lib;

public class CompositeTileUtils{
    private final static double ORIGIN_SHIFT = 2*Math.PI*6378137/2.0;

    public static CompositeBoundingBox tileToBbox(int tx, int ty, int zoom){
        CompositeBoundingBox minMax;
        final int TILE_SIZE = 256;

        double initialResolution = 2*Math.PI*6378137/TILE_SIZE;
        // Each zoom level halves the metres per pixel; at zoom 0, tile (0,0) spans -ORIGIN_SHIFT
        // to ORIGIN_SHIFT on both axes.
        double resolution = initialResolution / Math.pow(2, zoom);
        double minx = tx * TILE_SIZE * resolution - ORIGIN_SHIFT;
        double maxy = ORIGIN_SHIFT - ty * TILE_SIZE * resolution;
        double maxx = (tx + 1) * TILE_SIZE * resolution - ORIGIN_SHIFT;
        double miny = ORIGIN_SHIFT - (ty + 1) * TILE_SIZE * resolution;

        minMax = new CompositeBoundingBox(minx, miny, maxx, maxy);

        return minMax;
    }
}
