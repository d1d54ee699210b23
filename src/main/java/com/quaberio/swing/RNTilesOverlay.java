/*
 * Tile overlay that draws from a MapViewSnapshot's projection, so the same drawing can run on a
 * separate thread through ThreadDrawDelegate as well as in the normal draw pass. Each drawInThread
 * call works out the on-screen area in Mercator pixels, draws the tiles inside it, times the pass
 * and counts the tiles drawn. The timing and the count are kept in atomics exposed for debugging,
 * so another thread can read them.
 */
package com.quaberio.swing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.fentavik.lib.Timing;
import com.dorsaza.radarnow.osmdroid.MapViewMultithread;
import com.dorsaza.radarnow.osmdroid.MapViewSnapshot;
import com.dorsaza.radarnow.osmdroid.ThreadDrawDelegate;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.TilesOverlay;

public class RNTilesOverlay extends TilesOverlay implements ThreadDrawDelegate {
	protected final AtomicReference<Timing> mDrawTiming = new AtomicReference<Timing>();
	protected final AtomicInteger mDrawTileCount = new AtomicInteger();

	protected Point mTopLeftMercator = new Point();		
	protected Point mBottomRightMercator = new Point();
	private final Rect mViewPort = new Rect();
	
	public RNTilesOverlay(final MapTileProviderBase aTileProvider, final Context ctx) {
		super(aTileProvider, ctx);
	}
	
	@Override
	protected void draw(Canvas c, MapView mapView, boolean shadow) {
		if (shadow) return;
		
		// The cast requires the map view to be a MapViewMultithread.
		MapViewSnapshot snapshot = ((MapViewMultithread)mapView).getSnapshot();
		drawInThread(c, snapshot);
	}
	
	@Override
	public void drawInThread(final Canvas c, final MapViewSnapshot snapshot) {
		final Timing blockTiming = new Timing();
		// A new Timing is published and the count reset before drawing, so readers see the pass in
		// progress; stop() marks its end.
		mDrawTiming.set(blockTiming);
		mDrawTileCount.set(0);
		
		final Projection pj = snapshot.getProjection(); 
		final Rect screenRect = pj.getScreenRect();
			
		pj.toMercatorPixels(screenRect.left, screenRect.top, mTopLeftMercator);
		pj.toMercatorPixels(screenRect.right, screenRect.bottom, mBottomRightMercator);
		
		mViewPort.set(mTopLeftMercator.x, mTopLeftMercator.y, mBottomRightMercator.x, mBottomRightMercator.y);
		final int zoomLevel = pj.getZoomLevel();
		drawTiles(c, pj, zoomLevel, TileSystem.getTileSize(), mViewPort);
		
		blockTiming.stop();
	}
	
	@Override
	protected void onTileReadyToDraw(final Canvas c, final Drawable currentMapTile, final Rect tileRect) {
		super.onTileReadyToDraw(c, currentMapTile, tileRect);
		// Counted only after the base class has drawn the tile.
		mDrawTileCount.incrementAndGet();
	}
	
	public AtomicReference<Timing> getDebugDrawTiming() {
		return this.mDrawTiming;
	}
	
	public AtomicInteger getDebugDrawTileCount() {
		return this.mDrawTileCount;
	}
}
