/*
 * An off-UI-thread drawing surface. Callers group DrawElements into a DrawTransaction between
 * startDrawing and commitDrawing, and the commit queues a clone and wakes a drawing thread. That
 * thread is started on each surfaceCreated and runs until surfaceDestroyed clears _isCreated. On
 * each pass it locks the canvas, keeps only the newest queued transaction, draws its elements in
 * insertion order and posts the canvas. Drawn elements return to a static pool that create()
 * reuses. startDrawing, addDrawing and commitDrawing share _currentTransaction and
 * inTransactionCount with no synchronization.
 */
package com.dorsaza.radarnow.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.SafeThread;
import com.fentavik.lib.Timing;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.osmdroid.tileprovider.MapTile;

public class RNMapSurface extends SurfaceView implements SurfaceHolder.Callback {
	AtomicBoolean _isCreated = new AtomicBoolean();
	DrawTransaction _currentTransaction; 
	
	public static class DrawElement {
		private Canvas _canvas;
		private Runnable draw; 
		
		static final Queue<DrawElement> recycled = new ConcurrentLinkedQueue<DrawElement>(); 
		
		Rect rect = new Rect();
		RectF rectF = new RectF();
		MapTile tile;
		Drawable drawable;

		protected final Paint _rectPaint = new Paint();
		
		private DrawElement() {
			
		}
		
		public static DrawElement create(Drawable drawable, Rect rect) {
			return create(null, drawable, rect);
		}
		
		/**
		 * Takes a pooled element when one is free; tile and drawable are overwritten and the rect
		 * is copied, so the caller may reuse its Rect afterwards.
		 */
		public static DrawElement create(MapTile tile, Drawable drawable, Rect rect) {
			DrawElement element = recycled.poll();
			if (element == null) {
				element = new DrawElement();
			}
			
			element.tile = tile;
			element.drawable = drawable;
			element.rect.set(rect);
			
			return element;
		}

		public static DrawElement createEllips(Rect rect) {
			DrawElement element = create(null, null, rect);
			element.setEllipsDraw();
			return element;
		}
		
		/**
		 * The ellipse is drawn from the element's copied rect in translucent red, 5px stroke.
		 */
		private void setEllipsDraw() {
			draw = new Runnable() {
				@Override
				public void run() {
					_rectPaint.setColor(Color.RED);
					_rectPaint.setStrokeWidth(5.0f);
				    _rectPaint.setStyle(Paint.Style.STROKE);
				    _rectPaint.setAlpha(50);
				    
				    rectF.set(rect);
		    		_canvas.drawOval(rectF, _rectPaint);
				}
			};
		}
		
		/**
		 * When a draw Runnable is set, it replaces drawing the drawable entirely; otherwise
		 * drawable must be non-null.
		 */
		public void draw(Canvas canvas) {
			_canvas = canvas;
			if (draw != null) {
				draw.run();
				return;
			}
			
			drawable.setBounds(rect);
			drawable.draw(canvas);
		}
		
		/**
		 * Clearing draw before pooling means a reused element draws its drawable unless
		 * createEllips sets the ellipse again.
		 */
		public void recycle() {
			draw = null;
			recycled.add(this);
		}
	}
	
	public static class DrawTransaction extends LinkedList<DrawElement> {
		private static final long serialVersionUID = 3252727964451553017L;	
	}
	
	ConcurrentLinkedQueue<DrawTransaction> queue = new ConcurrentLinkedQueue<DrawTransaction>();
	Object redrawSignal = new Object();
	
	public RNMapSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		getHolder().addCallback(this);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	class DrawingThread extends SafeThread {
		@Override
		public void run() {
			// After each pass the thread waits only if nothing was queued meanwhile. The emptiness
			// check and the wait happen under redrawSignal, and onRedraw notifies under the same
			// lock, so a commit landing between the check and the wait still wakes it.
			while (_isCreated.get()) {
				onDrawQueue();
				synchronized (redrawSignal) {
					if (queue.isEmpty()) {
						try {
							redrawSignal.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}						
					}
				}
			}
		}
		
		private void onDrawQueue() {
			final Timing timer = new Timing();
			MightyLog.dd("draw", "Started drawing tiles in thread.");
			
			int drawn = 0;
			int ignored = 0;

			Canvas canvas = getHolder().lockCanvas();
			try {
				if (canvas != null && _isCreated.get()) {

					// Only the most recent transaction is drawn
					DrawTransaction transaction = null;
					// Polling until the queue is empty discards older pending transactions; only
					// the last one polled gets drawn.
					if (!queue.isEmpty())
						while (!queue.isEmpty()) {
							transaction = queue.poll();
						}
					else
						transaction = null;
					
					if (transaction == null) {
						return;
					}

					// Each element is recycled right after it is drawn, which empties the
					// transaction and refills the pool.
					for(DrawElement drawElement = transaction.poll(); drawElement != null;) {
						drawElement.draw(canvas);
						drawElement.recycle();
						
						// next
						drawn++;
						drawElement = transaction.poll();
					}
					
				}
			} finally {
				// Unlocking in finally posts the canvas even on the early return when no
				// transaction was queued.
				if (canvas != null) {
					getHolder().unlockCanvasAndPost(canvas);
				}
				MightyLog.dd("draw", String.format("Finished drawing tiles: %s. Drawn: %d, ignored packs: %d", timer.toString(), drawn, ignored));
			}				
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		_isCreated.set(true);

		DrawingThread thread = new DrawingThread();
		thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		_isCreated.set(false);
		// Wakes a waiting thread so its loop sees the cleared flag and ends.
		onRedraw();
	}

	/**
	 * Nesting depth beyond the outermost startDrawing. For example, start, start, commit, commit:
	 * the first commit drops it from 1 to 0 and returns, and the second schedules the transaction.
	 */
	int inTransactionCount = 0;
	
	public void startDrawing() {
		if (_currentTransaction == null) {
			_currentTransaction = new DrawTransaction();
			inTransactionCount = 0;
		} else {
			inTransactionCount++;
		}
	}

	public void addDrawing(DrawElement drawElement) {
		if (_currentTransaction != null) {
			_currentTransaction.add(drawElement);
		} else {
			MightyLog.i("ERROR: Drawing transaction should be started!");
		}
	}
	
	public void commitDrawing() {
		if (inTransactionCount > 0) {
			inTransactionCount--;
			return;
		}
		
		// Empty transactions are not queued, but the current transaction is reset either way, so
		// the next startDrawing opens a new list.
		if (_currentTransaction != null && !_currentTransaction.isEmpty()) {
			scheduleDrawing(_currentTransaction);
		}
		_currentTransaction = null;
	}
	
	public void scheduleDrawing(DrawTransaction transaction) {
		// The clone is shallow: the drawing thread gets its own list, but the elements are shared
		// with the caller's list.
		queue.add((DrawTransaction)transaction.clone());
		onRedraw();
	}
	
	private void onRedraw() {
		synchronized (redrawSignal) {
			redrawSignal.notifyAll();
		}
	}
	
	
}
