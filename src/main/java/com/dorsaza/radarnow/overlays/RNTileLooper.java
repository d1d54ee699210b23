/*
 * Walks every tile covering the map view's screen area at the current zoom and hands each to
 * handleTile, which subclasses implement. The constructor snapshots zoom, tile size and the
 * viewport in world pixel coordinates, so a looper reflects the view at construction time. loop
 * calls initialiseLoop, then handleTile row by row, then finaliseLoop.
 */
package com.dorsaza.radarnow.overlays;

import android.graphics.Point;
import android.graphics.Rect;

import microsoft.mappoint.TileSystem;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.MyMath;
import org.osmdroid.views.MapView;

public abstract class RNTileLooper {

    protected final MapView mMapView;

    protected final Point mUpperLeft = new Point();
    protected final Point mLowerRight = new Point();
    protected final Rect mViewPort = new Rect();

    protected final int mZoomLevel;
    protected final int mTileSizePx;

    public RNTileLooper(MapView mapView) {
        mMapView = mapView;
        MapView.Projection pj = mMapView.getProjection();
        int zoomLevel = pj.getZoomLevel();
        int mWorldSize_2 = TileSystem.MapSize(zoomLevel) >> 1;
        mViewPort.set(pj.getScreenRect());
        // Shifts the screen rectangle by half the world size so its coordinates start at the map's
        // top-left corner, as PixelXYToTileXY expects.
        mViewPort.offset(mWorldSize_2, mWorldSize_2);
        mZoomLevel = pj.getZoomLevel();
        mTileSizePx = TileSystem.getTileSize();
    }

    public final void loop() {
        TileSystem.PixelXYToTileXY(mViewPort.left, mViewPort.top, mUpperLeft);
        // Widens the range by one tile up and left, so partly visible edge tiles are included.
        mUpperLeft.offset(-1, -1);
        TileSystem.PixelXYToTileXY(mViewPort.right, mViewPort.bottom, mLowerRight);

        final int mapTileUpperBound = 1 << mZoomLevel;

        initialiseLoop();

        for (int y = mUpperLeft.y; y <= mLowerRight.y; ++y) {
            for (int x = mUpperLeft.x; x <= mLowerRight.x; ++x) {

                //Construct the MapTile to test
                int tileY = MyMath.mod(y, mapTileUpperBound);
                // Wraps columns and rows into 0..2^zoom-1; at zoom 2, x = -1 maps to tile 3 and x
                // = 4 to tile 0.
                int tileX = MyMath.mod(x, mapTileUpperBound);
                MapTile tile = new MapTile(mZoomLevel, tileX, tileY);

                // The wrapped tile identifies the image; the raw x and y keep the on-screen
                // position, so a tile repeated across the date line gets distinct coordinates.
                handleTile(tile, x, y);
            }
        }

        finaliseLoop();
    }

    public void initialiseLoop() {
    }

    public void finaliseLoop() {
    }

    public abstract void handleTile(MapTile tile, int x, int y);

}
