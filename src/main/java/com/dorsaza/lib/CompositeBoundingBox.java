package com.dorsaza.lib;

import java.util.Locale;

/**
 * Tile bounds in EPSG:3857 meters.
 */
public class CompositeBoundingBox {
    public final double minx;
    public final double miny;
    public final double maxx;
    public final double maxy;

    public CompositeBoundingBox(double minx, double miny, double maxx, double maxy) {
        this.minx = minx;
        this.miny = miny;
        this.maxx = maxx;
        this.maxy = maxy;
    }

    /**
     * "minx,miny,maxx,maxy" with a dot as decimal separator, the form of a WMS BBOX value.
     */
    @Override
    public String toString() {
        return String.format(Locale.US, "%f,%f,%f,%f", minx, miny, maxx, maxy);
    }
}
