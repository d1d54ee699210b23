/*
 * Supplies radar overlay tiles for one time stamp through osmdroid's provider array, with a
 * filesystem module placed ahead of a network downloader. checkHasAllNeededTiles walks the tiles
 * visible in a map view and records them in mAllTiles. When asked, it also hands missing or
 * expired tiles to the base getMapTile, which tracks each request in mWorking until it finishes.
 * rescaleCache runs on a zoom change and fills the cache with tiles stretched or shrunk from the
 * previous level. It stores them as expired placeholders, which checkHasAllNeededTiles still
 * counts as not ready. Tiles returned by getMapTile carry the current radar opacity setting as
 * their alpha.
 */
package com.dorsaza.radarnow.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.fentavik.lib.BitmapWrapper;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Timing;
import com.fentavik.lib.properties.Properties;
import com.quaberio.swing.RNTileLooper;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.images.DownloadWorkerMonitor;
import com.dorsaza.radarnow.images.ImageSupervisor;
import com.dorsaza.radarnow.images.TrackableDrawable;
import com.dorsaza.radarnow.util.appcontext.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileCache;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.TileLooper;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;

public class RNFullViewTileProvider extends MapTileProviderArray implements
		ImageSupervisor.ImageOwner {
	
	/**
	 * When true, each tile built by the scaling loopers gets the word "scaled" drawn on it.
	 */
	boolean DEBUGMODE = false;
	/**
	 * Replaced as a whole after every completed viewport walk, and holds each visited tile from
	 * the latest walk, ready or not.
	 */
	private List<MapTile> mAllTiles = new ArrayList<MapTile>();
	/**
	 * Read on each getMapTile call, so a change to the opacity setting shows on tiles fetched
	 * afterwards.
	 */
	private Properties.IntegerProperty mAlpha = RadarNow.core().settings().radarOpacity;
	/**
	 * Set only by the String constructors; a provider built directly from a source and receiver
	 * leaves it null, so utc() then returns null.
	 */
	String _utc;
	
    protected RNFullViewTileProvider(RNFullViewTileSource pTileSource, SimpleRegisterReceiver pRegisterReceiver) {
        super(pTileSource, pRegisterReceiver);
        Context context = App.context();
        RNTileWriter tileWriter = new RNTileWriter();
        RNMapTileFilesystemProvider filesystemProvider = new RNMapTileFilesystemProvider(pRegisterReceiver, pTileSource);
        NetworkAvailabliltyCheck networkCheck = new NetworkAvailabliltyCheck(context);
        RNFullViewTileDownloader downloader = new RNFullViewTileDownloader(
        		pTileSource,
        		tileWriter,
        		networkCheck,
        		5,
        		100) {
            @Override
            protected void onTileRequested(boolean isWorking) {
                super.onTileRequested(isWorking);
            }
        };
        // Modules are tried in list order, so a tile is looked up in the filesystem provider
        // before the downloader fetches it.
        Collections.addAll(mTileProviderList, new MapTileModuleProviderBase[] { filesystemProvider, downloader });
    }
	
	protected RNFullViewTileProvider(String utc) {
		this(utc, false);
	}
	
	/**
	 * Each provider gets its own tile source for the given time stamp, so one instance serves a
	 * single radar frame.
	 */
	protected RNFullViewTileProvider(String utc, boolean isPrecipitation) {
		this(new RNFullViewTileSource(utc, isPrecipitation),
				new SimpleRegisterReceiver(App.context()));
		this._utc = utc;
	}

	@Override
	public void setTileRequestCompleteHandler(Handler handler) {
		super.setTileRequestCompleteHandler(handler);
	};
	

	@Override
	public MapTileCache createTileCache() {
		return new RNMapTileCache();
	};

	public RNMapTileCache getTileCache() {
		return (RNMapTileCache)mTileCache;
	}
	
	/**
	 * True whenever no tile request is in flight; it does not check that the viewport's tiles are
	 * actually cached.
	 */
	public boolean isFullyLoaded() {
		return this.mWorking.isEmpty();
	}

	/**
	 * Also true while downloadMonitor is set; TileCompletionListener clears it when all its tasks
	 * are done.
	 */
	public boolean hasPendingTasks() {
		return !this.mWorking.isEmpty() || downloadMonitor != null;
	}
	
	public String utc() {
		return _utc;
	}
	
	public RNFullViewTileSource tileSource() {
		return (RNFullViewTileSource)getTileSource();
	}

	@Override
	public Drawable getMapTile(MapTile pTile) {
		// A null result for a tile not yet available is passed on unchanged; any drawable that is
		// returned gets its alpha set first.
		Drawable tile = super.getMapTile(pTile);
		if (tile != null) {
			tile.setAlpha(getAlpha()); 
		}
		return tile;
	}
	
	public int getAlpha() {
		return mAlpha.get();
	}
	
	/**
	 * Set by checkHasAllNeededTiles so TileCompletionListener can redraw this view once downloads
	 * finish.
	 */
	MapView _mapView;

	/**
	 * Kept as a field because the anonymous looper below assigns it, which a captured local
	 * variable would not allow.
	 */
	private boolean hasAllNeededTiles;
	/**
	 * Returns false at once, without walking tiles or updating mAllTiles, while a download monitor
	 * is active. With loadImages false it only reports; with true it also requests each tile that
	 * is neither fresh in the cache nor already in flight.
	 */
	public boolean checkHasAllNeededTiles(MapView mapView, boolean loadImages) {
		if (downloadMonitor != null) {
			return false; // we are in a loading state.
		}
		
		_mapView = mapView;
		hasAllNeededTiles = true;
		
		List<MapTile> tilesToRequest = new ArrayList<MapTile>();
		final List<MapTile> allTiles = new ArrayList<MapTile>();
		
		RNTileLooper tileLooper = new RNTileLooper(mapView) {
			@Override
			public void initialiseLoop(int pZoomLevel, int pTileSizePx) {
			    // Sizes the walk from the visible tile rectangle: corners (3,5) and (6,7) give 4
			    // columns by 3 rows, so 12 tiles and 14 is passed to ensureCapacity.
			    int zoomDelta = mLowerRight.x - mUpperLeft.x + 1;
			    int yDelta = mLowerRight.y - mUpperLeft.y + 1;
				int nCount = zoomDelta * yDelta;
				ensureCapacity(nCount + 2);
			}
			
			@Override
			public void handleTile(Canvas pCanvas, int pTileSizePx, MapTile pTile, int pX, int pY) {
			    Drawable tile = mTileCache.getMapTile(pTile);
				boolean tileIsExpired = tile == null || ExpirableBitmapDrawable.isDrawableExpired(tile);
				boolean isLoading = isLoading(pTile);
				// A tile counts as ready if it is cached and not expired, or if a request for it
				// is already in mWorking. An expired placeholder with no pending request is not
				// ready, so it is requested when loadImages is set.
				boolean tileReady =  !tileIsExpired || isLoading;
				
				hasAllNeededTiles = hasAllNeededTiles && tileReady;
				
				allTiles.add(pTile);
				if (!tileReady && loadImages) {
					tilesToRequest.add(pTile);
				}
			}
			
			private boolean isLoading(MapTile pTile) {
				return mWorking.containsKey(pTile);
			}
		};
		
		tileLooper.loop();
		mAllTiles = allTiles;
		
		// tilesToRequest stays empty when loadImages is false, so a check-only call never
		// schedules or logs anything.
		if (!hasAllNeededTiles && tilesToRequest.size() > 0) {
			scheduleLoadingOfTiles(tilesToRequest);
			
			MightyLog.i(String.format("FullViewTileProvider: scheduled loading of %d tiles for %s", 
					tilesToRequest.size(), 
					utc()));
			
			MightyLog.i("FullViewTileProvider: Viewport (%s): %s", 
					mAllTiles.size(), 
					mAllTiles);
			
		}
		
		return hasAllNeededTiles;
	}

	/**
	 * The return values are ignored; the base getMapTile is called so that it queues each tile
	 * that is missing or expired and not yet in mWorking.
	 */
	private void scheduleLoadingOfTiles(List<MapTile> tilesToRequest) {
		if (tilesToRequest.size() <= 0)
			return;
	
		for (MapTile tile : tilesToRequest) {
			super.getMapTile(tile);
		}
	}
	
	Timing downloadMonitorTiming;
	DownloadWorkerMonitor downloadMonitor;
	
	
    /**
     * Does nothing when the zoom level is unchanged; otherwise it walks the new viewport once with
     * a looper that builds scaled tiles from the old level's cached tiles.
     */
    public void rescaleCache(final int pNewZoomLevel, final int pOldZoomLevel, final Rect pViewPort) {

        if (pNewZoomLevel == pOldZoomLevel) {
            return;
        }

        final int tileSizePx = getTileSource().getTileSizePixels();
        // At zoom 2 with 256-pixel tiles the map is 1024 pixels wide, so the viewport copy is
        // moved 512 pixels right and down before the loop.
        final int tilePower = TileSystem.MapSize(pNewZoomLevel) >> 1;
        final Rect viewPortTemp = new Rect(pViewPort);
        viewPortTemp.offset(tilePower, tilePower);
        final TileLooper tileLooper;
        
        if (pNewZoomLevel > pOldZoomLevel) { // we zoomed in.
            tileLooper = new ZoomInTileLooper(pOldZoomLevel);
        } else {
            //we zoomed out
            tileLooper = new ZoomOutTileLooper(pOldZoomLevel);
        }
        
        // No canvas is passed because the scaling loopers draw into their own bitmaps and never
        // use it.
        tileLooper.loop(null, pNewZoomLevel, tileSizePx, viewPortTemp);

    }
	
    /**
     * Collects scaled bitmaps in mNewTiles during the walk and moves them into the cache only once
     * the walk has ended.
     */
    protected abstract class ScaleTileLooper extends TileLooper {
        protected final int mOldZoomLevel;
        protected final HashMap<MapTile, ExpirableBitmapDrawable> mNewTiles;
        protected Rect mSrcRect, mDestRect;
        protected Paint mDebugPaint;
        protected int mTileSize_2;
        protected int mDiff;
        
        public ScaleTileLooper(final int pOldZoomLevel) {
            mOldZoomLevel = pOldZoomLevel;
            mNewTiles = new HashMap<MapTile, ExpirableBitmapDrawable>();
            mSrcRect = new Rect();
            mDestRect = new Rect();
            mDebugPaint = new Paint();
        }

        @Override
        public void initialiseLoop(int pZoomLevel, int pTileSizePx) {
            // mDiff is the number of zoom levels crossed and mTileSize_2 the edge in pixels that
            // one tile takes up after scaling: from zoom 5 to 7 with 256-pixel tiles, mDiff is 2
            // and mTileSize_2 is 64.
            mTileSize_2 = pTileSizePx >> (mDiff = Math.abs(pZoomLevel - mOldZoomLevel));
        }

        @Override
        public void handleTile(final Canvas pCanvas, final int pTileSizePx, final MapTile pTile, final int pX, final int pY) {
            // Tiles the provider can already return are left alone, so only gaps are filled.
            if (getMapTile(pTile) != null)
                return; // already loaded

            // A failed bitmap allocation only leaves this tile unscaled, and the walk goes on with
            // the next tile.
            try {
                handleTile(pTileSizePx,pTile,pX,pY);
            } catch (OutOfMemoryError e) {
            	MightyLog.i("OutOfMemoryError: RNFullViewTileProvider.handleTile");
            }
        }
        
        protected abstract void handleTile(final int pTileSizePx, final MapTile pTile, final int pX, final int pY);

        @Override
        public void finaliseLoop() {
        	
        	MightyLog.i("New bitmaps after zoom: "+mNewTiles.size()+", existing: "+((RNMapTileCache)mTileCache).getCachedTiles().size());
        	
            while (!mNewTiles.isEmpty()) {
                MapTile pTile = mNewTiles.keySet().iterator().next();
                ExpirableBitmapDrawable te = mNewTiles.remove(pTile);
                // Marked expired so the scaled image serves only as a placeholder until the real
                // tile is fetched.
                te.setState(new int[]{ExpirableBitmapDrawable.EXPIRED});

                //check again to make sure it doesnt exist
                Drawable d = mTileCache.getMapTile(pTile);
                // A fresh tile that reached the cache during the walk takes precedence, and the
                // scaled bitmap is then recycled instead of stored.
                boolean valid = (d!=null && !ExpirableBitmapDrawable.isDrawableExpired(d));
                if (!valid) {
                    // The request state lists no modules because the placeholder is only stored
                    // and not loaded from anywhere.
                    putExpiredTileIntoCache(new MapTileRequestState(pTile, new MapTileModuleProviderBase[0], null), te);
                }else{
                	BitmapWrapper.recycleBitmap(te.getBitmap()); 
                }

            }
        }
        
        
    }

    /**
     * Builds each new tile by shrinking a square block of old tiles into it.
     */
    private class ZoomOutTileLooper extends ScaleTileLooper {
        // zoom levels differing by this much or more are not scaled
        private static final int MAX_ZOOM_OUT_DIFF = 4;

        public ZoomOutTileLooper(final int oldZoomLevel) {
            super(oldZoomLevel);
        }
        @Override
        protected void handleTile(final int pTileSizePx, final MapTile pTile, final int pX, final int pY) {
            // At this limit one new tile would cover 16 × 16 = 256 old tiles; larger jumps build
            // nothing.
            if (mDiff >= MAX_ZOOM_OUT_DIFF)
                return;

            Bitmap bitmap = null;
            Canvas canvas = null;

            // Zooming out one level, new tile (3,2) takes old tiles x 6–7 and y 4–5, and each is
            // drawn into a 128-pixel quarter of a 256-pixel tile.
            final int minX = pTile.getX() << mDiff;
            final int minY = pTile.getY() << mDiff;

            final int side = 1<<mDiff;
            for (int i = 0; i < side; i++) {
                for (int k = 0; k < side; k++) {
                    MapTile oldTile = new MapTile(mOldZoomLevel, minX+i, minY+k);
                    Drawable drawable = mTileCache.getMapTile(oldTile);
                    if (drawable instanceof BitmapDrawable) {
                    	Bitmap oldBitmap =  ((BitmapDrawable)drawable).getBitmap();
                        if (oldBitmap != null) {
                            // The bitmap is allocated when the first old bitmap is found, so no
                            // new tile is made if none of the block is cached. Uncached parts stay
                            // transparent after the clear to colour 0.
                            if (bitmap == null) {
                                bitmap = Bitmap.createBitmap(pTileSizePx,pTileSizePx, Bitmap.Config.ARGB_4444);
                                canvas = new Canvas(bitmap);
                                canvas.drawColor(0);
                            }
                            mDestRect.set(mTileSize_2*i,mTileSize_2*k,mTileSize_2*(i+1),mTileSize_2*(k+1));
                            
                            if (oldBitmap != null) {
                            	try {
								// After its part is drawn, the old tile is removed from the
								// cache's tile collection. If drawing throws, that part stays
								// transparent and the old tile is kept.
								canvas.drawBitmap(oldBitmap, null, mDestRect, null);
								((RNMapTileCache)mTileCache).getCachedTiles().remove(oldTile);
                            	} catch (Exception e) {
                            	}
                            }
                        }
                    }
                }
            }

            if (bitmap != null) {
                mNewTiles.put(pTile, new TrackableDrawable(bitmap, getTileSource().name()));
                if (DEBUGMODE) {
                	mDebugPaint.setTextSize(40);
                	canvas.drawText("scaled", 50, 50, mDebugPaint);
                }
            }

        }

    }

    /**
     * Builds each new tile by enlarging one piece of a single old tile.
     */
    private class ZoomInTileLooper extends ScaleTileLooper {
        public ZoomInTileLooper(final int oldZoomLevel) {
            super(oldZoomLevel);
        }
        @Override
        public void handleTile(final int pTileSizePx, final MapTile pTile, final int pX, final int pY) {
            // From zoom 5 to 7, new tile (13,6) maps to old tile (3,1) by shifting both indices
            // right by 2.
            MapTile oldTile = new MapTile(mOldZoomLevel, pTile.getX() >> mDiff, pTile.getY() >> mDiff);
            Drawable drawable = mTileCache.getMapTile(oldTile);
            if (drawable instanceof BitmapDrawable) {
            	Bitmap oldBitmap = ((BitmapDrawable)drawable).getBitmap();
                // For pX 13 and pY 6, the remainders 1 and 2 select the 64-pixel square at
                // (64,128) of the old tile, which is then stretched to the full tile.
                final int xOffset = (pX % (1<<mDiff)) * mTileSize_2;
                final int yOffset = (pY % (1<<mDiff)) * mTileSize_2;

                mSrcRect.set(xOffset,yOffset, xOffset+mTileSize_2,yOffset+mTileSize_2);
                mDestRect.set(0, 0, pTileSizePx, pTileSizePx);
                Bitmap bitmap = Bitmap.createBitmap(pTileSizePx, pTileSizePx, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(0);
                try {
                canvas.drawBitmap(oldBitmap, mSrcRect, mDestRect, null);
                } catch (Exception e) {
                }
                
                if (DEBUGMODE) {
                	mDebugPaint.setTextSize(40);
                	canvas.drawText("scaled", 50, 50, mDebugPaint);
                }

                mNewTiles.put(pTile, new TrackableDrawable(bitmap, getTileSource().name()));
            }
        }
    }
    
    /**
     * Only ends the ImageSupervisor subscription; the tile cache is cleared by
     * RNFullViewTilesOverlay.releaseBitmaps.
     */
    @Override
    public void releaseBitmaps() {
		ImageSupervisor.instance().unsubscribe(this);
    }
}
