/*
 * Records, on the UI thread, the map view state a background draw needs: the projection, rotation,
 * scroll offset, size, pinch scale and pivot, screen rectangle, and draw delegate. Each snapshot
 * takes an id from a shared counter, and drawInThread passes the snapshot to the delegate it
 * captured.
 */
package com.dorsaza.radarnow.osmdroid;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;

/**
 * Allows to capture and store about current state of a map view.
 *
 */
public class MapViewSnapshot {
    /**
     * Shared by all snapshots; getAndIncrement gives each snapshot a distinct id starting at 1,
     * even across threads.
     */
    protected static AtomicInteger nextId = new AtomicInteger(1);
    final private ThreadDrawDelegate mDrawDelegate;
    final private int id;
    final private long mTimestamp;
    final private Projection mProjection;
    final private float mMapOrientation;
    final private boolean mIsScrolling;
    final private int mScrollX;
    final private int mScrollY;
    final private int mWidth;
    final private int mHeight;
    final private float mMultiTouchScale;
    final private PointF  mMultiTouchScalePoint;
    final private Rect mScreenRect = new Rect();
    final GeoPoint mTopLeftMercator = new GeoPoint(0, 0);
    final GeoPoint mBottomRightMercator = new GeoPoint(0, 0);

    public MapViewSnapshot(MapViewMultithread mapView) {
        mDrawDelegate = mapView.getThreadDrawDelegate();
        mTimestamp = SystemClock.elapsedRealtime();

        id = nextId.getAndIncrement();
        mProjection = mapView.getProjection();
        mMapOrientation = mapView.getMapOrientation();
        mIsScrolling = mapView.isScrolling();
        mScrollX = mapView.getScrollX();
        mScrollY = mapView.getScrollY();
        mWidth = mapView.getWidth();
        mHeight = mapView.getHeight();
        mMultiTouchScale = mapView.getMultiTouchScale();
        PointF scalePoint = mapView.getMultiTouchScalePoint();
        // The pivot is copied into a new PointF, so later changes to the view's point don't reach
        // this snapshot; a null pivot stays null.
        mMultiTouchScalePoint = scalePoint == null ? null : new PointF(scalePoint.x, scalePoint.y);

        mapView.getScreenRect(mScreenRect);
    }

    public int id() {
        return id;
    }

    public Projection getProjection() {
        return mProjection;
    }
    public float getMapOrientation() {
        return mMapOrientation;
    }
    public boolean isScrolling() {
        return mIsScrolling;
    }
    public int getScrollX() {
        return mScrollX;
    }
    public int getScrollY() {
        return mScrollY;
    }
    public int getWidth() {
        return mWidth;
    }
    public int getHeight() {
        return mHeight;
    }
    public float getMultiTouchScale() {
        return mMultiTouchScale;
    }
    public PointF getMultiTouchScalePoint() {
        return mMultiTouchScalePoint;
    }
    public void getScreenRect(Rect result) {
        result.set(mScreenRect);
    }
    /**
     * Returns the internal Rect itself, so changing it changes this snapshot; getScreenRect(Rect)
     * copies into the caller's rect instead.
     */
    public Rect getScreenRect() {
        return mScreenRect;
    }

    /**
     * Converts the top-left and bottom-right screen corners through the captured projection,
     * reusing the two GeoPoint fields as scratch. Left and right get the corner longitudes, top
     * and bottom the corner latitudes, so on an unrotated map top is greater than bottom.
     */
    public RectF getViewPortMercator() {
        RectF result = new RectF();

        Rect screenRect = getScreenRect();
        Projection pj = getProjection();
        pj.fromPixels(screenRect.left, screenRect.top, mTopLeftMercator);
        pj.fromPixels(screenRect.right, screenRect.bottom, mBottomRightMercator);

        result.set(
            (float)mTopLeftMercator.getLongitude(), (float)mTopLeftMercator.getLatitude(),
            (float)mBottomRightMercator.getLongitude(), (float)mBottomRightMercator.getLatitude()
        );
        return result;
    }


    public void drawInThread(Canvas canvas) { mDrawDelegate.drawInThread(canvas, this); }

}
