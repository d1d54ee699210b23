/*
 * Runs osmdroid's tile loop over the part of the map currently on screen without drawing anything.
 * loop() converts the projection's screen rectangle into Mercator pixel corners, stores them in
 * the reused viewport and calls the base loop with a null canvas at the current zoom. Subclasses
 * supply the per-tile handling, and the start and end hooks do nothing. loop() needs the
 * projection taken from the MapView constructor, which is captured once at construction.
 */
package com.quaberio.swing;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import org.osmdroid.util.TileLooper;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

public abstract class RNTileLooper extends TileLooper {
	protected final Point mTopLeftMercator = new Point();		
	protected final Point mBottomRightMercator = new Point();
	protected final Rect mViewPort = new Rect();
	Projection projection;
	
	public RNTileLooper() {
		
	}
	
	public RNTileLooper(MapView mapView) {
		this.projection = mapView.getProjection();
	}
	
	public void loop() {
		final Rect screenRect = projection.getScreenRect();	
		projection.toMercatorPixels(screenRect.left, screenRect.top, mTopLeftMercator);
		projection.toMercatorPixels(screenRect.right, screenRect.bottom, mBottomRightMercator);
		
		mViewPort.set(mTopLeftMercator.x, mTopLeftMercator.y, mBottomRightMercator.x, mBottomRightMercator.y);		
		
		final int zoomLevel = projection.getZoomLevel();
		loop2(null, zoomLevel, TileSystem.getTileSize(), mViewPort);
	}
	
	public void loop2(final Canvas pCanvas, final int aZoomLevel,
			final int aTileSizePx, final Rect viewPort) {

		loop(pCanvas, aZoomLevel, aTileSizePx, viewPort);
	}

	@Override
	public void initialiseLoop(int zoomLevel, int tileSize) {		
	}
	
	@Override
	public void finaliseLoop() {		
	}
}
