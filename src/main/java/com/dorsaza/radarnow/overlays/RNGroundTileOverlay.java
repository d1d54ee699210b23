/*
 * Draws the base map tiles through AbsSurfaceTileOverlay and applies the base opacity setting to
 * every non-null tile just before it is drawn.
 */
package com.dorsaza.radarnow.overlays;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import com.fentavik.lib.properties.Properties;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.app.RadarNowApp;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

public class RNGroundTileOverlay extends AbsSurfaceTileOverlay {
	/**
	 * Read for each tile drawn, so a change to the base opacity shows on the next redraw. It is a
	 * separate setting from the radar overlay's opacity, so the two layers fade independently.
	 */
	Properties.IntegerProperty mAlpha = RadarNow.core().settings().baseOpacity;
	private final RNMapView mMapView;
	
    public RNGroundTileOverlay(RNMapView mapView, MapTileProviderBase tileProvider) {
        super(mapView, tileProvider);
        mMapView = mapView;
    }
    
    public RNMapView getMapView () {
        return mMapView;
    }
    
    @Override
    public void draw(Canvas c, MapView osmv, boolean shadow) {
        super.draw(c, osmv, shadow);
    };

    View redBox;
    
    @Override
    public void drawTiles(Canvas canvas, Projection pj, int zoomLevel, int tileSizePx, Rect viewPort) {
        super.drawTiles(canvas, pj, zoomLevel, tileSizePx, viewPort);
        
        if (redBox != null) {
        	redBox = new FrameLayout(mapView.getContext());
        	redBox.setBackgroundColor(0xFFFF0000);
        	
        	MapView.LayoutParams layoutParams = 
        		new MapView.LayoutParams(100, 100,
      		    new GeoPoint(RadarNowApp.app().locationOrDefault()), 
      		    2, 0, 0);
        	
        	mapView.addView(redBox, layoutParams);
        	
        }
    }
    
    @Override
    protected void onTileReadyToDraw(Canvas pC, Drawable pTile, Rect pTileRect) {
		// A null tile is passed to the base class without an alpha change.
		if (pTile != null) {
			pTile.setAlpha(getAlpha()); 
		}

		super.onTileReadyToDraw(pC, pTile, pTileRect);
	}
    
	public int getAlpha() {
		return mAlpha.get();
	}

}
