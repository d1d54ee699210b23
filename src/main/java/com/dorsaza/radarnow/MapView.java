/*
 * Shows a map layer as a view whose size is the layer's full pixel size at the current zoom,
 * inside a BiDirectionalScrollView parent that does the panning. The view keeps a geographic
 * screen-center location. Measuring, resizing and zooming all post one runnable that scrolls the
 * parent so that this location sits in the middle of the viewport. zoom records the center before
 * changing the level and then relayouts, so the same place stays centered. Drawing delegates tiles
 * to the layer, adds a location marker and range rings, and postInvalidate is throttled to one
 * redraw per 100 ms.
 */
package com.dorsaza.radarnow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;
import com.dorsaza.RadarNowApp;
import com.dorsaza.lib.BiDirectionalScrollView;
import com.dorsaza.lib.Coordinator;
import com.dorsaza.radarnow.layers.AbsMapLayer;

public class MapView extends View {

    private AbsMapLayer _mainLayer;
    private Location _screenCenterLocation = new Location(LocationManager.NETWORK_PROVIDER);
    /**
     * Posted after layout changes; it also clears _zooming, which lets zoom calls that were
     * deferred during a zoom go ahead.
     */
    private Runnable _scrollToScreenCenterRunnable = new Runnable() {
        @Override
        public void run() {
            scrollToScreenCenter(false);
            _zooming = false;
        }
    };
    protected boolean _zooming = false;
    
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setMapLayer(AbsMapLayer layer) {
        // The old layer is detached first so it no longer points at this view after the switch.
        if (_mainLayer != null) _mainLayer.setView(null);
        
        _mainLayer = layer; 
        
        if (_mainLayer != null) _mainLayer.setView(this);
    }
    
    public int getPixelCountX() {
        // With no layer the view measures 1 pixel, never 0.
        return _mainLayer == null ? 1 : _mainLayer.getPixelsWidth(_mainLayer.getZoomLevel());
    }
    
    public int getPixelCountY() {
        return _mainLayer == null ? 1 : _mainLayer.getPixelsHeight(_mainLayer.getZoomLevel());
    }
    
    protected Bitmap getMapMarker() {
        return SettingsWrapperRadarNow.isDriverMode() ? _mainLayer.markerTravelIcon() : _mainLayer.markerIcon();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // The parent scroller's measured size becomes the visible area, while the view itself
        // takes the full map size below.
        int parentWidth = getScroller().getMeasuredWidth();
        int parentHeight = getScroller().getMeasuredHeight();
        this._visibleArea = new Rect(0, 0, parentWidth, parentHeight);
        
        int x = getPixelCountX();
        int y = getPixelCountY();
        
        setMeasuredDimension(x, y); // Sets view (/map) size
        
        MightyLog.d("view", "Wrapper rect: " + getVisibleArea());
        MightyLog.d("view", "onMeasure: x = " + x + "; y = " + y);
        
        // Removing before posting keeps at most one recenter pending, however many measure and
        // size passes run in a row.
        ThisApp.handler().removeCallbacks(_scrollToScreenCenterRunnable);
        ThisApp.handler().post(_scrollToScreenCenterRunnable);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        MightyLog.d("view", "onSizeChanged: w = " + w + "; h = " + h);
        ThisApp.handler().removeCallbacks(_scrollToScreenCenterRunnable);
        ThisApp.handler().post(_scrollToScreenCenterRunnable);
    }
    
    private void scrollToScreenCenter(boolean smooth) {
        if (_mainLayer != null) {
            Coordinator cc = _mainLayer.coordinator();
            Coordinator.MapPoint mp = cc.getPoint(_screenCenterLocation);
            Point p = mp.getPixelsPoint();
            
            int mapW = getPixelCountX(); // Map/view size
            int mapH = getPixelCountY(); 
            
            int sw = getScroller().getWidth(); // Screen viewport size
            int sh = getScroller().getHeight();
            
            // The scroll offset puts the target pixel at the viewport middle: a center at x=1000
            // in a 480-pixel-wide viewport gives scroll x = 1000 - 240 = 760.
            int x = p.x - sw / 2;
            int y = p.y - sh / 2;
            
            MightyLog.d("view", "map (" + mapW + ", " + mapH + "), view (" + sw + ", " + sh + "), scroll to (" + x + ", " + y +"), smooth = " + smooth);
            if (smooth) {
                getScroller().smoothScrollTo(x, y);
            } else {
                getScroller().scrollTo(x, y);
            }
            
            MightyLog.d("view", "Scrolled to x = " + getScroller().getScrollX() + ", y = " + getScroller().getScrollY());
        }
    }
    
    public void scrollToScreenCenterOnZoom() {
        MightyLog.i("MapView: request to center");
        scrollToScreenCenter(false);
        // requestLayout makes onMeasure pick up the map size for the new zoom level, and onMeasure
        // then posts the recenter again.
        requestLayout();
    }
    
    public void rememberScreenCenterLocation() {
        setScreenCenterLocation(getScreenCenterLocation());
    }
    
    /**
     * Converts the middle of the scroller's visible rect with the current coordinator, so it must
     * run before a zoom level change to describe what the user sees; it dereferences _mainLayer
     * without a null check.
     */
    public Location getScreenCenterLocation() {
        Coordinator cc = _mainLayer.coordinator();
        
        Rect screen = new Rect();
        this.getScroller().getLocalVisibleRect(screen);
        Coordinator.MapPoint p = cc.getPointByPixels(screen.centerX(), screen.centerY());
        return p.asLocation();
    }

    public void saveScreenCenterLocation() {
        setScreenCenterLocation(getScreenCenterLocation());
    }
    
    public void setScreenCenterLocation(Location location) {
        _screenCenterLocation = location;
    }
    
    public void scrollToLocation(Location location, boolean smooth) {
        setScreenCenterLocation(location);
        scrollToScreenCenter(smooth);
    }
    
    public void saveMapPanZoom() {
        if (_mainLayer != null) {
            rememberScreenCenterLocation();
            _mainLayer.saveMapPanZoom();
        }
    }
    
    public void zoom(final boolean zoomIn) {
        if (_mainLayer != null) {
            
            // While a zoom is still settling, the request is reposted and retried until the
            // recenter runnable clears _zooming, so rapid requests are applied one level at a
            // time.
            if (_zooming) {
                ThisApp.handler().post(new Runnable() {
                    @Override
                    public void run() {
                        zoom(zoomIn);
                    }
                });
                return;
            }
            
            // Zoom in needs a level below the maximum and zoom out a level above the minimum; at
            // either bound the call does nothing.
            boolean canZoom = zoomIn ? 
                    _mainLayer.getZoomLevel() < _mainLayer.getMaxZoom() : 
                    _mainLayer.getZoomLevel() > _mainLayer.getMinZoom();
                    
            if (canZoom) {
                _zooming = true;
                rememberScreenCenterLocation();
                _mainLayer.setZoomLevel(_mainLayer.getZoomLevel() + (zoomIn ? 1 : -1));
                _mainLayer.onAfterZoom();
                scrollToScreenCenterOnZoom();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (_mainLayer != null) {
            
            if (_mainLayer.isDrawLoadingScreen()) {
                _mainLayer.drawBlankLoadingScreen(this, canvas);
            } else {
                _mainLayer.onDraw(this, canvas, _mainLayer.getZoomLevel());
                Coordinator cc = _mainLayer.coordinator();
                if (RadarNowApp.app().isLocationAvailable()) {
                    Location location = RadarNowApp.app().location();
                    Point p = cc.location2pixels(location);
                    Paint paint = new Paint();
                    Bitmap bitmap = getMapMarker();
                    Rect bmpRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    Rect dstRect = new Rect(bmpRect);
                    // Offsets the marker so its center lands on the location pixel: a 32x32 icon
                    // at (100, 200) is drawn from (84, 184) to (116, 216).
                    dstRect.offset(p.x - dstRect.width() / 2, p.y - dstRect.height() / 2);
                    canvas.drawBitmap(bitmap, bmpRect, dstRect, paint);
                    
                    _mainLayer.drawRangeRings(canvas, location, p);
                }
            }            
        } else {
            super.onDraw(canvas);
        }
    }
    
    protected void drawStationCoverage() {
    }
    
    protected BiDirectionalScrollView getScroller() {
        BiDirectionalScrollView result = (BiDirectionalScrollView) getParent();
        return result;
    }
    
    static final long INVALIDATE_INTERVAL = 100;
    
    boolean _pendingInvalidate = false;
    long _lastInvalidate = 0;
    
    // Coalesces invalidation requests so that at most one is posted per interval
    @Override
    public void postInvalidate() {
        synchronized (this) {
            long currentTime = SystemClock.elapsedRealtime();
            // A call goes straight through only when no delayed redraw is pending and either no
            // redraw has happened yet (_lastInvalidate is 0) or more than 100 ms have passed.
            // Otherwise one delayed redraw is scheduled, and further calls return until it runs.
            if (_pendingInvalidate || (_lastInvalidate > 0 && currentTime <= _lastInvalidate + INVALIDATE_INTERVAL)) {
                if (_pendingInvalidate) return;
                
                _pendingInvalidate = true;
                ThisApp.handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        internalInvalidate();
                        _pendingInvalidate = false;
                    }
                }, INVALIDATE_INTERVAL);
            } else {
                internalInvalidate();
            }
        }
    }
    
    private void internalInvalidate() {
        super.postInvalidate();
        // The time stamp is taken after each real invalidate and starts the next 100 ms window.
        _lastInvalidate = SystemClock.elapsedRealtime();
    }

    Rect _prevClip = null;
    
    protected Rect _visibleArea = null;
    
    public Rect getVisibleArea(boolean calculateExactValue) {
        // Before the first measure pass this returns a new empty rect; afterwards it returns the
        // stored rect itself, so changing the result changes the stored value.
        if (_visibleArea == null) return new Rect(0, 0, 0, 0);
        
        return _visibleArea;
    }
    
    public Rect getVisibleArea() {
        return getVisibleArea(true);
    }
}
