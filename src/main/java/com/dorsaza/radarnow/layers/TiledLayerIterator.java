/*
 * Walks the grid of map tiles that covers a clip rectangle at one zoom level and hands each tile
 * to a subclass, which either schedules its download or draws it. AbsLayerIterator.processAll
 * turns the clip's pixel bounds into a range of tiles, records each visited tile key in
 * _touchedTileKeys, and wraps the loop with onInitialize and onFinished. LayerDownloadScheduler
 * takes the layer's effective view rectangle, queues downloads through a DownloadWorkerMonitor
 * and, once the walk ends, releases images and downloads for tiles it did not visit. LayerDrawer
 * takes the canvas clip and paints cached bitmaps or placeholder images at each tile's grid
 * position.
 */
package com.dorsaza.radarnow.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Timing;
import com.dorsaza.lib.Coordinator;
import com.dorsaza.lib.DebugInformer;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.images.DownloadWorkerMonitor;
import com.dorsaza.radarnow.images.ImageSupervisor;
import com.dorsaza.radarnow.images.SDCardCache;

import java.util.ArrayList;
import java.util.List;

public class TiledLayerIterator {
	
	/**
	 * Base for tile walks over one layer; run() starts a walk at the layer's effective zoom, so an
	 * iterator can be given to an executor as a Runnable.
	 */
	public static abstract class AbsLayerIterator implements Runnable {
		protected AbsTiledLayer _layer;
		public AbsLayerIterator(AbsTiledLayer layer) { _layer = layer; }
		public Coordinator coordinator() { return _layer.coordinator(); }
		protected TileBuffer tileBuffer() { return _layer.tileBuffer(); }
		@Override
		public final void run() {
			processAll(_layer.effectiveZoom());
		}
		/**
		 * Keys of every tile processAll visited, in visit order; nothing here clears the list, so
		 * it keeps growing with each walk made by the same instance.
		 */
		List<SDCardCache.CacheKey> _touchedTileKeys = new ArrayList<SDCardCache.CacheKey>();
		
		protected void onInitialize() {}
		protected void onFinished() {}
		
		public void processAll(int zoom) {
			Rect clip = getClipBounds();
			final int clipWidthPx = clip.width();
			final int clipHeightPx = clip.height();
			final int clipOffsetXpx = clip.left;
			final int clipOffsetYpx = clip.top;
			// One extra column covers a partly visible tile at the edge: a clip 500 px wide with
			// 256 px tiles gives ceil(1.95) + 1 = 3 columns.
			final int clipTilesXwhile = (int)Math.ceil((float)clipWidthPx/(float)coordinator().tileWidth()) + 1;
			final int clipTilesYwhile = (int)Math.ceil((float)clipHeightPx/(float)coordinator().tileHeight()) + 1;
			// Integer division finds the tile that holds the clip's left edge; with left = 300 and
			// 256 px tiles the walk starts at column 1 and covers columns 1 to 3, pixels 256 to
			// 1023, enough for the clip's 300 to 800.
			final int clipOffsetXtiles = clipOffsetXpx/coordinator().tileWidth();
			final int clipOffsetYtiles = clipOffsetYpx/coordinator().tileHeight();
			DebugInformer.DebugMemoryInfoProvider.setTilesXY(clipTilesXwhile, clipTilesYwhile, String.format(", %dx%d", clipWidthPx, clipHeightPx));
			// onInitialize runs before the first tile and onFinished runs in the finally block, so
			// the end-of-walk step still happens if processTile throws.
			onInitialize();
			try {
				int x = clipOffsetXtiles;
				while (x < clipOffsetXtiles + clipTilesXwhile) {
					int y = clipOffsetYtiles;
					while (y < clipOffsetYtiles + clipTilesYwhile) {
						SDCardCache.CacheKey tileKey = _layer.getTileKey(x,y,zoom);
						// The key is recorded before processTile runs, so tiles that are out of
						// scope also count as touched.
						_touchedTileKeys.add(tileKey);
						processTile(x,y,zoom);
						y++;
					}
					x++;
				}
			} finally {
				onFinished();
			}
		}
		
		/**
		 * A tile is in scope only for zoom 5 to 8, and only inside a box whose bounds double with
		 * each zoom step; at zoom 6 multi is 2, so x must lie in 8..22 and y in 22..28, bounds
		 * included. Every other zoom is out of scope.
		 */
		protected boolean isOutOfScope(int x, int y, int zoom) {
			boolean result = true;
			if (((zoom >= 5) && (zoom <= 8))) {
				int multi = (int) Math.pow(2, zoom-5);
				final int Hix=11*multi, Lox=4*multi, Hiy=14*multi, Loy=11*multi;
				if ((x >= Lox)&&(x <= Hix)&&
					(y >= Loy)&&(y <= Hiy)) result = false;
			}
			return result;
		}
		
		/**
		 * Pixel rectangle to cover, in the space where tile x starts at x * tileWidth.
		 */
		abstract protected Rect getClipBounds();
		abstract protected void processTile(int x, int y, int z);
	}
	
	/**
	 * Walks the visible area to queue downloads of in-scope tiles, then drops work for tiles
	 * outside that area.
	 */
	public static class LayerDownloadScheduler extends AbsLayerIterator {
		private Rect _effectiveViewRect = new Rect();
		private DownloadWorkerMonitor _tileDownloadMonitor;
		LayerDownloadScheduler(AbsTiledLayer layer, Rect effectiveViewRect, DownloadWorkerMonitor tileDownloadMonitor) {
			super(layer);
			this._effectiveViewRect = effectiveViewRect;
			_tileDownloadMonitor = tileDownloadMonitor;
		}
		public DownloadWorkerMonitor monitor() { return _tileDownloadMonitor; }
		@Override
		public void processAll(int zoom) {
			// The task id stays in the shared registry only while the walk runs; the finally block
			// removes it even when the walk throws.
			LayerTasksExecutor.StartedTaskId tid = new LayerTasksExecutor.StartedTaskId("s");
			LayerTasksExecutor._startedTasksRegistry.add(tid);
			try {
				super.processAll(zoom);
				MightyLog.d("tests", "Submitted tasks for tile load: " + _tileDownloadMonitor.size());
			} finally {
				LayerTasksExecutor._startedTasksRegistry.remove(tid);
			}
		}
		@Override
		protected Rect getClipBounds() { return _effectiveViewRect; }
		
		@Override
		protected void processTile(int x, int y, int z) {
			Timing t = new Timing();
			if (!isOutOfScope(x,y,z)) {
				final SDCardCache.CacheKey key = _layer.getTileKey(x,y,z);
				final String url = _layer.getTileURL(x,y,z);
				DownloadWorkerMonitor.DownloadWorkerDelegate d = new DownloadWorkerMonitor.DownloadWorkerDelegate(key, url, tileBuffer());
				// Base and top layers get priority downloads, and only the base layer may use
				// thumbnails.
				d.setPriority(((_layer instanceof TiledBaseLayer) || (_layer instanceof TopLayer)));
				d.setAllowThumbnails(_layer instanceof TiledBaseLayer);
				// add reports whether the monitor accepted the delegate; only accepted ones are
				// logged.
				if (_tileDownloadMonitor.add(d))
					MightyLog.d("debug", "Scheduled Full view tile: " + _layer.getTileKey(x,y,z) + ", " + t.duration() + " ms");
			}
		}
		@Override
		protected void onFinished() {
			super.onFinished();
			int originalQueueSize = tileBuffer().getExecutorSize();
			int originalQueueSize2 = tileBuffer().executor().getQueue().remainingCapacity();
			List<SDCardCache.CacheKey> outOfViewTiles = new ArrayList<SDCardCache.CacheKey>();
			for (SDCardCache.CacheKey tileKey : tileBuffer().downloadingKeys())
				if (!_touchedTileKeys.contains(tileKey)) outOfViewTiles.add(tileKey);
			for (SDCardCache.CacheKey s : outOfViewTiles) ImageSupervisor.instance().releaseBitmap(s);
			try { ImageSupervisor.instance().releaseOutOfViewImages(_touchedTileKeys, tileBuffer()); } 
			catch (Exception e) { MightyLog.i(e.getMessage()); }
			if (outOfViewTiles.size() > 0) MightyLog.d("memory", "Download queue released " + outOfViewTiles.size() + " tasks. Queue size was: " + originalQueueSize + ", now: " + tileBuffer().getExecutorSize() + ". Queue2 capacity was: " + originalQueueSize2 +", now: " + tileBuffer().executor().getQueue().remainingCapacity() + ". Total tiles needed: " + _touchedTileKeys.size() + ", " + _layer.getTileKey(0, 0, 0));
		}
		
		/**
		 * True only when ImageSupervisor neither holds the tile nor is already downloading it.
		 */
		protected boolean needDownloadTile(int x, int y, int z) {
			SDCardCache.CacheKey cacheKey = _layer.getTileKey(x,y,z);
			return (!ImageSupervisor.instance().contains(cacheKey)) && (!ImageSupervisor.instance().isDownloading(cacheKey));
		}
		
	}
	
	/**
	 * Paints the tiles under the canvas clip onto the canvas at their grid positions.
	 */
	public static class LayerDrawer extends AbsLayerIterator {
		
		private Canvas _canvas;
		LayerDrawer(AbsTiledLayer layer, Canvas canvas) { 
			super(layer); _canvas = canvas;
		}

		@Override
		protected Rect getClipBounds() { return _canvas.getClipBounds(); }

		/**
		 * Builds the shared paint with the layer's opacity before the first processTile call,
		 * which draws with it.
		 */
		@Override
		protected void onInitialize() {
			super.onInitialize();
			paint = new Paint();
			paint.setAlpha(_layer.getLayerOpacity());
		}
		
		private Paint paint;
		@Override
		protected void processTile(int x, int y, int z) {
			Bitmap bitmap = onGetTile(x,y,z);
			if (bitmap != null) {
				// The whole bitmap is scaled into a tile-sized box placed at (tileWidth * x,
				// tileHeight * y), so a bitmap of any size fills exactly one tile.
				Rect bmpRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				Rect dstRect = new Rect(0, 0, coordinator().tileWidth(), coordinator().tileHeight());
				dstRect.offset(coordinator().tileWidth() * x, coordinator().tileHeight() * y);
				if (!coordinator().isStretched()) _canvas.drawBitmap(bitmap, bmpRect, dstRect, paint);
				else {
					BitmapDrawable bd = new BitmapDrawable(bitmap);
					bd.setDither(true);
					bd.setBounds(dstRect);
					bd.setAlpha(_layer.getLayerOpacity());
					bd.draw(_canvas);
				}
				if ((SettingsWrapperRadarNow.debugIsShowTileNumbers()) && (_layer.isBaseLayer())) {
					// This local paint hides the field of the same name, so the debug overlay
					// leaves the tile paint and its alpha unchanged.
					final Paint paint = new Paint();
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(Color.BLACK);
					paint.setTextSize(23);
					final String text = "" + x + ", " + y;
					_canvas.drawText(text, (dstRect.left + dstRect.right)/2, (dstRect.top + dstRect.bottom)/2, paint);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(2.0f);
					_canvas.drawRect(dstRect, paint);
				}
			}
		}
		
		/**
		 * Picks the bitmap in order: a placeholder for out-of-scope tiles, else the cached image,
		 * else a downloading placeholder. Both placeholders are null for layers that are not the
		 * base layer, so processTile draws nothing for those tiles.
		 */
		public Bitmap onGetTile(int x, int y, int zoom) {
			Bitmap result; 
			if (isOutOfScope(x, y, zoom)) result = outOfScopeTileBitmap();
			else {
				SDCardCache.CacheKey cacheKey = _layer.getTileKey(x,y,zoom);
				result = ImageSupervisor.instance().getBitmap(cacheKey);
				if (result == null) result = downloadingBitmap();
			}
			return result;
		}
		
		public Bitmap downloadingBitmap() {
			return (_layer.isBaseLayer()) ?
					ImageSupervisor.instance().getBitmapFromResources(R.drawable.downloading, tileBuffer()) :
					null;
		}
		public Bitmap outOfScopeTileBitmap() { 
			return (_layer.isBaseLayer()) ? 
					ImageSupervisor.instance().getBitmapFromResources(R.drawable.out_of_scope, tileBuffer()) : 
					null;
		}
		
	}

}
