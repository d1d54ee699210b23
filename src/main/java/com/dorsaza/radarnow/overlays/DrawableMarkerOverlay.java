/*
 * Places one drawable on the map at a geo location, positioned by its hotspot. Every draw first
 * refreshes pj and the projected location, even on the shadow pass, and subclasses read those
 * fields after calling super.draw. With the map's surface in use, the drawable is queued as a
 * surface element in viewport-relative pixels. Otherwise a bitmap drawable is drawn straight onto
 * the canvas, followed by a red marker.
 */
package com.dorsaza.radarnow.overlays;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.fentavik.lib.UIHelper;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class DrawableMarkerOverlay extends Overlay {

    protected RNMapView _mapView;
    protected GeoPoint _location;
    protected Drawable _drawable;
    /**
     * Stays (0, 0) until setDrawable is given a non-null drawable; the constructor assigns
     * _drawable without changing it.
     */
    protected Point _hotspot = new Point(0, 0);

    protected final Rect _screen = new Rect();
    protected final Rect _dstRect = new Rect();
    protected final Paint _paint = new Paint();
    protected final Point _screenCoords = new Point();

    public DrawableMarkerOverlay(RNMapView mapView, Drawable marker, GeoPoint location) {
        super(mapView.getContext());
        _mapView = mapView;
        _drawable = marker;
        _location = location;
    }

    public GeoPoint location() {
        return _location;
    }

    public void setLocation(GeoPoint location) {
        _location = location;
    }

    public void setDrawable(Drawable marker) {
        _drawable = marker;
        if (marker == null) return;
        // The hotspot is the drawable's middle; for example, a 48x48 icon gets (24, 24).
        _hotspot.set(marker.getIntrinsicWidth() / 2, _drawable.getIntrinsicHeight() / 2);
    }

    protected Projection pj;

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {

        // The projection and, when a location is set, the screen coordinates are updated before
        // the early returns; subclasses read pj and _screenCoords after calling super.draw.
        pj = mapView.getProjection();

        if (_location != null) pj.toPixels(_location, _screenCoords);
        mapView.getScreenRect(_screen);

        if (shadow) return;

        if (_drawable == null || _location == null) return;

        if (_mapView.isUseSurface()) {
            // Example: a 48x48 icon with hotspot (24, 24), projected at (500, 300) on a screen
            // rect whose top-left is (400, 200), ends at (76, 76, 124, 124) on the surface.
            _dstRect.set(0, 0, _drawable.getIntrinsicWidth(), _drawable.getIntrinsicHeight());
            _dstRect.offset(-_hotspot.x, -_hotspot.y);
            _dstRect.offset(_screenCoords.x, _screenCoords.y);
            _dstRect.offset(-_screen.left, -_screen.top);

            RNMapSurface.DrawElement element = RNMapSurface.DrawElement.create(_drawable, _dstRect);
            _mapView.surface().addDrawing(element);
        } else {
            // Only bitmap drawables are drawn on this path; for any other drawable only the red
            // marker appears.
            if (_drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) _drawable).getBitmap();
                canvas.drawBitmap(bitmap, _screenCoords.x - _hotspot.x, _screenCoords.y - _hotspot.y, _paint);
            }
            UIHelper.drawRedMarker(canvas, _screenCoords);
        }
    }

}
