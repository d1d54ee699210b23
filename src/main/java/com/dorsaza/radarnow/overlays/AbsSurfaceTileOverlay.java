/*
 * Draws map tiles either the normal osmdroid way or, when the map view uses its surface, by
 * queuing each tile as a draw element on that surface. drawTiles records the clip rect and zoom
 * level and then delegates to the base tile drawing, which calls onTileReadyToDraw for each tile.
 * The surface path depends on those recorded values to rebuild the tile index and to shift the
 * tile into viewport coordinates.
 */
package com.dorsaza.radarnow.overlays;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.quaberio.swing.RNTilesOverlay;

import microsoft.mappoint.TileSystem;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.Projection;

public class AbsSurfaceTileOverlay extends RNTilesOverlay {

    protected RNMapView mapView;

    protected Rect _viewPort;
    protected int _zoomLevel;

    public AbsSurfaceTileOverlay(RNMapView mapView, MapTileProviderBase tileProvider) {
        super(tileProvider, mapView.getContext());
        this.mapView = mapView;
    }

    @Override
    public void drawTiles(Canvas pCanvas, Projection pProjection, int pZoomLevel, int pTileSizePx, Rect pClipRect) {
        _viewPort = new Rect(pClipRect);
        _zoomLevel = pZoomLevel;

        super.drawTiles(pCanvas, pProjection, pZoomLevel, pTileSizePx, pClipRect);
    }

    @Override
    protected void onTileReadyToDraw(final Canvas c, final Drawable tile, final Rect tileRect) {
        // Without a surface the tile is drawn directly, and any exception from that draw is
        // swallowed, so that tile is simply skipped.
        if (!mapView.isUseSurface()) {
            try {
                super.onTileReadyToDraw(c, tile, tileRect);
            } catch (Exception ignored) {}
            return;
        }

        // Tile indices come from the tile's pixel position. Example: with 256-px tiles, left 768
        // and top 512 give x 3 and y 2 at the recorded zoom.
        MapTile mapTile = new MapTile(_zoomLevel, tileRect.left / TileSystem.getTileSize(), tileRect.top / TileSystem.getTileSize());

        // convert to view port
        final Rect rectOnScreen = new Rect(tileRect);
        // Tile rects are in map pixel space; subtracting the viewport's top-left corner makes them
        // relative to the visible area.
        rectOnScreen.offset(-_viewPort.left, -_viewPort.top);
        final RNMapSurface.DrawElement element = RNMapSurface.DrawElement.create(mapTile, tile, rectOnScreen);
        mapView.surface().addDrawing(element);

    }
}
