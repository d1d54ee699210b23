/*
 * Draws a geo-referenced rectangle on an osmdroid map. The constructor stores two corner points
 * and their averaged center, and each draw projects all three to screen pixels and passes the
 * resulting destination rect to the subclass's onDrawRect. When the stretch flag is set, the rect
 * is drawn twice: once clipped above the projected center and once clipped below it. Each time one
 * edge is moved so that the rect's middle lands on the projected center instead of the pixel
 * midpoint. The Point and Rect fields are scratch space that every draw overwrites.
 */
package com.dorsaza.radarnow.overlays;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.fentavik.lib.properties.Properties;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public abstract class AbsRectOverlay extends Overlay {

    /**
     * Read on every draw; when true, draw splits the rect at the projected center and stretches
     * each half.
     */
    protected Properties.BooleanProperty isStretchHalves = new Properties.BooleanProperty();

    protected final Paint mPaint = new Paint();

    protected final Point mScreenRectTopLeft = new Point();
    protected final Point mScreenRectBottomRight = new Point();
    protected final Point mScreenCenterPoint = new Point();

    protected final Rect mDstRect = new Rect();

    final Rect half = new Rect();
    final Rect corrected = new Rect();

    public AbsRectOverlay(RNMapView mapView, GeoPoint aMercatorTopLeft, GeoPoint aMercatorBottomRight) {
        super(mapView.getContext());
        mMapView = mapView;
        mCoordinateTopLeft = aMercatorTopLeft;
        mCoordinateBottomRight = aMercatorBottomRight;
        // The center averages latitude and longitude, but Mercator's vertical scale is not linear
        // in latitude, so this point usually projects off the pixel midpoint of the rect; stretch
        // mode uses that offset.
        mCoordinateCenter = new GeoPoint(
                (aMercatorTopLeft.getLatitude() + aMercatorBottomRight.getLatitude()) / 2,
                (aMercatorTopLeft.getLongitude() + aMercatorBottomRight.getLongitude()) / 2
        );

        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
    }

    protected final RNMapView mMapView;
    protected GeoPoint mCoordinateTopLeft;
    protected GeoPoint mCoordinateBottomRight;
    protected GeoPoint mCoordinateCenter;

    /**
     * Converts the geo corners and center to screen pixels and draws the rectangle, optionally
     * stretching the upper and lower halves separately around the projected center.
     */
    @Override protected void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        if (shadow) return;

        final Projection pj = mapView.getProjection();

        pj.toPixels(mCoordinateTopLeft, mScreenRectTopLeft);
        pj.toPixels(mCoordinateBottomRight, mScreenRectBottomRight);
        pj.toPixels(mCoordinateCenter, mScreenCenterPoint);

        mDstRect.set(mScreenRectTopLeft.x, mScreenRectTopLeft.y, mScreenRectBottomRight.x, mScreenRectBottomRight.y);

        if (isStretchHalves.get()) {
            canvas.save();
            try {
                // Example: rect top 0, bottom 100 and projected center y 60 give delta 10. The
                // upper pass clips 0..60 and draws into 0..120, and the lower pass clips 60..100
                // and draws into 20..100, so both passes are centered on y 60.
                final float delta = mScreenCenterPoint.y - mDstRect.centerY();
                half.set(mDstRect);
                half.bottom = mScreenCenterPoint.y;
                canvas.clipRect(half);
                corrected.set(mDstRect);
                corrected.bottom += delta * 2;
                onDrawRect(canvas, corrected);
                canvas.restore();

                canvas.save();
                half.set(mDstRect);
                half.top = mScreenCenterPoint.y;
                canvas.clipRect(half);
                corrected.set(mDstRect);
                corrected.top += delta * 2;
                onDrawRect(canvas, corrected);

            } finally {
                // Undoes the second save; if the first onDrawRect throws before its own restore,
                // this instead undoes the first save.
                canvas.restore();
            }
        } else {
            onDrawRect(canvas, mDstRect);
        }
    }

    /**
     * Receives a rect that, in stretch mode, can extend past the current clip, so implementations
     * should fill the whole rect given.
     */
    protected abstract void onDrawRect(final Canvas canvas, final Rect mDstRect);
}
