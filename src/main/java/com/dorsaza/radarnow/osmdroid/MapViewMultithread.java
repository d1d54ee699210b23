/*
 * Extends the osmdroid MapView so that, with thread drawing on, dispatchDraw hands the frame to a
 * MapViewThreadDrawer instead of drawing synchronously. Each frame captures a MapViewSnapshot of
 * scroll, size, rotation and pinch scale. The snapshot's draw delegate, by default
 * MapViewDrawDelegate, applies those transforms and calls OverlayManagerMultithread.onDrawInThread
 * on a background thread. postInvalidate and invalidate share a pending flag and a 200 ms fallback
 * runnable, so repeated redraw requests coalesce into one. The background thread runs from the
 * first threaded draw until the view is detached.
 */
package com.dorsaza.radarnow.osmdroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.dorsaza.radarnow.overlays.RNMapSurface;
import com.dorsaza.radarnow.overlays.RNMapView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;

public class MapViewMultithread extends MapView {

    protected MapViewMultithread(Context context, int tileSizePixels, ResourceProxy resourceProxy, MapTileProviderBase tileProvider, Handler tileRequestCompleteHandler, AttributeSet attrs) {
        super(context, tileSizePixels, resourceProxy, tileProvider, tileRequestCompleteHandler, attrs);
    }

    // constructors
    public MapViewMultithread(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    //using multiple threads - true, or single thread - false
    protected boolean mIsThreadDrawing = false;
    public boolean isThreadDrawing() {
        return mIsThreadDrawing;
    }
    public void setIsThreadDrawing(boolean isThreadDrawing) {
        mIsThreadDrawing = isThreadDrawing;
    }
    public float getMultiTouchScale() {
        return mMultiTouchScale;
    }
    public PointF getMultiTouchScalePoint() {
        return mMultiTouchScalePoint;
    }
    /** Created a snapshot of current map view */
    public MapViewSnapshot getSnapshot() {
        // Values are read at call time, so the draw thread works from a fixed state while the live
        // view keeps changing on the UI thread.
        return new MapViewSnapshot(this);
    }
    public boolean isScrolling() {
        return isAnimating() || !getScroller().isFinished();
    }

    protected RNMapSurface mSurface;
    protected final AtomicBoolean mIsPendingInvalidate = new AtomicBoolean(false);
    /**
     * Fallback posted on ThisApp's handler: if no invalidate has happened 200 ms after the latest
     * postInvalidate, it clears the flag, invalidates and logs a warning.
     */
    protected final Runnable ensureInvalidated = new Runnable() {
        @Override
        public void run() {
            mIsPendingInvalidate.set(false);

            invalidate();

            MightyLog.e("WARNING: ensureInvalidated is called");
        }
    };

    @Override
    public void postInvalidate() {
        // Each call removes the previous fallback and reposts it, even when the request itself is
        // coalesced below. For example, three calls before a redraw give one super.postInvalidate,
        // and each call restarts the 200 ms timer.
        ThisApp.handler().postDelayedAndRemoveExisting(ensureInvalidated, 200); //make sure we redraw within 200ms

        if (mIsPendingInvalidate.get()) {
            return; //already invalidated for redrawing
        }
        mIsPendingInvalidate.set(true);

        super.postInvalidate();
    }
    @Override
    public void invalidate() {
        // Any invalidate, direct or posted, satisfies the pending request, so the flag is reset
        // and the fallback cancelled.
        mIsPendingInvalidate.set(false);
        ThisApp.handler().removeCallbacks(ensureInvalidated);

        super.invalidate();
    }
    public boolean isUseSurface() {
        return (surface() != null);
    }

    public RNMapSurface surface() {
        return mSurface;
    }

    /**
     * Only the current surface is left visible, because the previous one is hidden first; passing
     * null hides the current one and makes isUseSurface false.
     */
    public void setSurface(RNMapSurface surface) {
        if (mSurface != null) {
            mSurface.setVisibility(View.GONE);
        }

        mSurface = surface;

        if (mSurface != null) {
            mSurface.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public OverlayManagerMultithread getOverlayManager() {
        return (OverlayManagerMultithread) super.getOverlayManager();
    }


    // drawing in thread
    public static class MapViewDrawDelegate implements ThreadDrawDelegate {
        public MapViewDrawDelegate(MapViewMultithread mapView) {
            mMapView = mapView;
        }

        protected MapViewMultithread getMapView() {
            return mMapView;
        }

        protected OverlayManagerMultithread getOverlayManager() {
            return getMapView().getOverlayManager();
        }

        @Override
        public void drawInThread(Canvas canvas, MapViewSnapshot snapshot) {
            // The snapshot's projection is published in a static field only for this draw and is
            // cleared in finally, even if an overlay throws.
            RNMapView.drawProjection = snapshot.getProjection();

            canvas.save();
            try {
                if (true) {
                    mRotateScaleMatrix.reset();

                    // drawToCache has already translated by minus the scroll, so this cancels it,
                    // and the pivots below, given in view-local pixels, apply in view-local
                    // coordinates.
                    canvas.translate(snapshot.getScrollX(), snapshot.getScrollY());
                    mRotateScaleMatrix.preScale(snapshot.getMultiTouchScale(), snapshot.getMultiTouchScale(), snapshot.getMultiTouchScalePoint().x, snapshot.getMultiTouchScalePoint().y);
                    // Both calls pre-concatenate, so points are rotated about the view centre
                    // first and then pinch-scaled about the scale point; width / 2 is integer
                    // division.
                    mRotateScaleMatrix.preRotate(snapshot.getMapOrientation(), snapshot.getWidth() / 2, snapshot.getHeight() / 2);
                    canvas.concat(mRotateScaleMatrix);
                }

                getOverlayManager().onDrawInThread(canvas, snapshot);

            } finally {
                canvas.restore();
                RNMapView.drawProjection = null;
            }
        }

        private final MapViewMultithread mMapView;

        final Matrix mRotateScaleMatrix = new Matrix();
        final Point mRotateScalePoint = new Point();

    }  // MapViewDrawDelegate



    // multiple-threads drawing
    protected ThreadDrawDelegate mThreadDrawDelegate = new MapViewDrawDelegate(this);

    public ThreadDrawDelegate getThreadDrawDelegate() {
        return mThreadDrawDelegate;
    }

    /**
     * Its background thread is started by the first threaded dispatchDraw and stopped on detach.
     */
    MapViewThreadDrawer drawer = new MapViewThreadDrawer(this);
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // With thread drawing off, the standard MapView path draws. Otherwise super.dispatchDraw
        // is not called and the frame comes from the drawer's cached bitmap.
        if (!isThreadDrawing()) {
            super.dispatchDraw(canvas);
            return;
        }

        drawer.drawToScreen(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The draw thread ends with the view; a threaded draw after a new attach starts another.
        if (drawer.thread() != null) {
            // The interrupt ends the run loop, through InterruptedException from the queue wait or
            // through the isInterrupted checks. Clearing the field makes the next threaded draw
            // render a fresh first buffer synchronously.
            drawer.thread().interrupt();
            drawer.mBackgoundDrawThread = null;
        }
        super.onDetachedFromWindow();
    }

    protected void inheritedDispatchDraw(Canvas canvas){
        super.dispatchDraw(canvas);
    }


    // helper
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        DetectTouchUtils.viewOnTouch("org.osmdroid", this, ev);

        return super.dispatchTouchEvent(ev);
    }

    public MapViewMultithread getMapView() {
        return this;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (true) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(0,0);
        }
    }
}
