/*
 * Double-buffers threaded map rendering between the UI thread and one background
 * DoubleBufferDrawThread. Each UI draw first hands back the buffer it borrowed last frame, queues
 * a new snapshot, then borrows the buffer in the shared exchange slot and blits it shifted by the
 * scroll change since it was rendered. The thread renders the newest queued snapshot into its
 * spare buffer and publishes it by compare-and-set. The first buffer is rendered synchronously on
 * the UI thread.
 */
package com.dorsaza.radarnow.osmdroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicReference;

public class MapViewThreadDrawer {

    private final MapViewMultithread mMapView;

    public MapViewThreadDrawer(MapViewMultithread mapView) {
        mMapView = mapView;
    }

    public MapViewMultithread getMapView() {
        return mMapView;
    }
    protected DoubleBufferDrawThread mBackgoundDrawThread;
    protected DoubleBufferDrawThread thread() {
        return mBackgoundDrawThread;
    }

    /** called from UI-thread */
    public void drawToScreen(Canvas canvas) {
        // The previously borrowed buffer is returned only here, so the thread can't publish a
        // newer one until the next UI draw begins.
        if (thread() != null) {
            thread().finishDrawingToScreen();
        }

        MapViewSnapshot snapshot = getMapView().getSnapshot();
        scheduleSnapshot(snapshot);

        VisualBuffer buffer = thread().startDrawingToScreen();
        if (buffer == null) {
            return;
        }
        buffer.drawCached(canvas, snapshot);
    }

    protected void scheduleSnapshot(MapViewSnapshot snapshot) {
        if (thread() == null) {
            // the first buffer is drawn synchronously, then the background thread takes over
            VisualBuffer initialBuffer = new VisualBuffer();
            initialBuffer.drawToCache(snapshot);
            mBackgoundDrawThread = new DoubleBufferDrawThread(initialBuffer);
            mBackgoundDrawThread.start();
        } else {
            thread().queue().add(snapshot);
        }
    }

    private int getScrollY() {
        return getMapView().getScrollY();
    }

    private int getScrollX() {
        return getMapView().getScrollX();
    }

    private boolean isScrolling() {
        return getMapView().isScrolling();
    }

    private int getHeight() {
        return getMapView().getHeight();
    }

    private int getWidth() {
        return getMapView().getWidth();
    }

    static class DoubleBufferDrawThread extends Thread {

        protected final LinkedBlockingDeque<MapViewSnapshot> mDrawQueue = new LinkedBlockingDeque<MapViewSnapshot>();
        /**
         * Holds the buffer offered to the UI, or null while the UI has borrowed it; mBufferForUI
         * records what the thread last published.
         */
        protected final AtomicReference<VisualBuffer> exchangePoint = new AtomicReference<VisualBuffer>();

        private VisualBuffer mBufferBeingDrawn, mSecondBuffer;
        private VisualBuffer mBufferForUI;

        public DoubleBufferDrawThread(VisualBuffer initialBuffer) {
            mBufferForUI = initialBuffer;
            exchangePoint.set(initialBuffer);
        }

        /** called from UI-thread */
        public VisualBuffer startDrawingToScreen() {
            // Leaving null in the slot makes the thread's compare-and-set fail until
            // finishDrawingToScreen puts the buffer back.
            mBufferBeingDrawn = exchangePoint.getAndSet(null);
            return mBufferBeingDrawn;
        }
        /** called from UI-thread */
        public void finishDrawingToScreen() {
            if (mBufferBeingDrawn == null) {
                return;
            }
            exchangePoint.set(mBufferBeingDrawn);
            mBufferBeingDrawn = null;
        }

        @Override
        public void run() {
            super.run();

            while (!isInterrupted()) {
                try {
                    MapViewSnapshot snapshot = queue().takeFirst();
                    // After a snapshot taken while scrolling, the 150 ms wait lets more snapshots
                    // queue, so only the latest position is rendered.
                    if (snapshot != null && snapshot.isScrolling()) {
                        SystemClock.sleep(150);  //wait for a moment...
                    }

                    //clear queue
                    while (queue().peek() != null) {
                        // Each pass overwrites snapshot; after taking id 6 with 7, 8 and 9 queued,
                        // the loop leaves snapshot 9.
                        snapshot = queue().takeFirst();
                    }

                    if (mSecondBuffer == null) {
                        mSecondBuffer = new VisualBuffer();
                    } 
                    mSecondBuffer.drawToCache(snapshot);

                    // now try exchange
                    do {
                        // Succeeds only while the slot still holds the last published buffer,
                        // meaning the UI hasn't borrowed it or has given it back; the slot then
                        // offers the fresh buffer.
                        boolean isExchanged = exchangePoint().compareAndSet(mBufferForUI, mSecondBuffer);
                        if (!isExchanged) {
                            Thread.yield();
                        }

                        // While waiting for the UI, one snapshot is dropped from the head per
                        // attempt whenever more than one is queued.
                        if (queue().size() > 1) {
                            //while redrawing, collect new snapshots, and drop old unneeded
                            mDrawQueue.remove();
                        }

                        // On interrupt the buffers swap without a successful exchange so the loop
                        // can end; the outer while then sees the still-set interrupt flag.
                        if (isExchanged || isInterrupted()) {
                            //exchange buffers
                            VisualBuffer t = mSecondBuffer;
                            mSecondBuffer = mBufferForUI;
                            mBufferForUI = t;

                            // leave the loop
                            break;
                        }

                    } while (true);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Interrupted when the view is detached: the thread ends.
                    return;
                }
            }

        }

        public BlockingDeque<MapViewSnapshot> queue() {
            return mDrawQueue;
        }
        public AtomicReference<VisualBuffer> exchangePoint() {
            return exchangePoint;
        }

    }  // class DoubleBufferDrawThread

    public static class VisualBuffer {
        protected Bitmap mCachedBitmap;  // may be null
        protected Canvas mCanvas;
        protected MapViewSnapshot mSnapshot;
        protected Paint solidPaint;

        public VisualBuffer() {
            solidPaint = new Paint();
            solidPaint.setStyle(Paint.Style.STROKE);
            solidPaint.setStrokeWidth(5f);
            solidPaint.setColor(0xFFFF00FF);
            solidPaint.setAlpha(150);
        }

        protected void ensureCachedBitmap(MapViewSnapshot snapshot) {

            // The bitmap and its canvas are rebuilt only when the snapshot size differs from the
            // current bitmap.
            if (mCachedBitmap == null || mCachedBitmap.getWidth() != snapshot.getWidth() || mCachedBitmap.getHeight() != snapshot.getHeight() ) {
                mCachedBitmap = Bitmap.createBitmap(snapshot.getWidth(), snapshot.getHeight(), Bitmap.Config.ARGB_8888);
                mCanvas = new Canvas(mCachedBitmap);
            }
        }

        public void drawToCache(MapViewSnapshot snapshot) {
            mSnapshot = snapshot;
            ensureCachedBitmap(snapshot());

            canvas().save();

            try {
                int prevScrollX = snapshot().getScrollX();
                int prevScrollY = snapshot().getScrollY();
                canvas().translate(-prevScrollX, -prevScrollY);

                snapshot().drawInThread(canvas());

                Rect bound = canvas().getClipBounds();
                bound.inset(50, 50);
                canvas().drawOval(new RectF(bound.left, bound.top, bound.right, bound.bottom), solidPaint);

            } finally {
                canvas().restore();
            }
        }

        public void drawCached(Canvas canvas, MapViewSnapshot destinationSnapshot) {
            canvas.save();

            try {
                canvas.drawColor(0xFFCCCCCC);

                int startScrollX = snapshot().getScrollX();
                int startScrollY = snapshot().getScrollY();
                Rect r = canvas.getClipBounds();
                // Rendered at scrollX 100 and now at 130, r moves 30 px left, so the content
                // follows the scroll until a newer buffer arrives; the grey fill shows in the
                // uncovered strip.
                r.offset(startScrollX - destinationSnapshot.getScrollX(), startScrollY - destinationSnapshot.getScrollY());

                canvas.drawBitmap(bitmap(), null, r, null);

            } finally {
                canvas.restore();
            }
        }

        public MapViewSnapshot snapshot() {
            return mSnapshot;
        }

        protected Bitmap bitmap() {
            return mCachedBitmap;
        }
        protected Canvas canvas() {
            return mCanvas;
        }

    } //class VisualBuffer


}
