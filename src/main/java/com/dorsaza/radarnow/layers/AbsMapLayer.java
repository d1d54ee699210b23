/*
 * Base map layer that owns a tile buffer and runs a refresh-then-download cycle, draws shared
 * overlays (route, temperature labels, radar stations, favorites, range rings) and answers tap hit
 * tests. startRefreshThread submits a subclass-built refresh task to the tile buffer. When that
 * task finishes, and after each batch of downloads, postSubmitDownloads schedules submitDownloads
 * on the app handler, which asks getDownloadWorkers for more work; when a pass finds none it
 * completes _loadedSignal and runs the fully-loaded callback. Drawing relies on the view rect and
 * zoom recorded by onDraw, and rebuilds a cached list of visible stations only when those or the
 * weather-station count change. releaseBuffers swaps in a fresh tile buffer and forgets the
 * current refresh task and downloader, so late callbacks from the old ones fail their identity
 * checks and are ignored.
 */
package com.dorsaza.radarnow.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.fentavik.lib.CompletionSignal;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.fentavik.lib.UIHelper;
import com.dorsaza.RadarNowApp;
import com.dorsaza.lib.Coordinator;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.MapRoute;
import com.dorsaza.radarnow.MapView;
import com.dorsaza.radarnow.RadarStation;
import com.dorsaza.radarnow.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.TemperatureMap;
import com.dorsaza.radarnow.UpgradeManager;
import com.dorsaza.radarnow.images.BitmapDownloader;
import com.dorsaza.radarnow.images.DownloadWorkerMonitor;
import com.dorsaza.radarnow.images.ImageSupervisor;
import com.dorsaza.radarnow.ui.AbsClickableMapObject;
import com.dorsaza.radarnow.ui.FavoritesUI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Icon getters pass this layer as the owner argument to ImageSupervisor. The layer also receives
 * task and batch completion callbacks from the DownloadWorkerMonitor it submits.
 */
public abstract class AbsMapLayer extends ImageSupervisor.AbsImageOwner implements DownloadWorkerMonitor.OnCompletionListener {
    /**
     * Class-wide counter shared by every layer instance; id() hands out values from 1 upward, one
     * per layer, the first time each layer asks.
     */
    private static int _nextId = 1;

    /**
     * Each row holds three ring radii that drawRangeRings multiplies by the pixels-per-mile scale,
     * so they are miles. Only row 0 is used (see getRangeRings), so selection 0 gives rings of 75,
     * 50 and 25.
     */
    private static final int[][] _constantRings = {
            {75, 50, 25},
            {45, 30, 15},
            {30, 20, 10},
            {9, 6, 3}
    };

    /**
     * Ring set used when the range-ring selection setting is any value other than 0; again only
     * row 0 (100, 50, 25) is drawn.
     */
    private static final int[][] _twiceDistanceRings = {
            {100, 50, 25},
            {50, 25, 10},
            {25, 10, 5},
            {10, 5, 2}
    };

    protected int _____Iterate_through_child_layers_____;
    protected int _____UI_operations_____;
    protected int _____Drawing_____;
    protected int _____Refresh_and_download_____;
    protected int _____Respond_to_clicks_on_____;

    protected View _view;
    private Coordinator _coordinator;
    /**
     * Executor-backed buffer that runs both the refresh task and download workers; releaseBuffers
     * shuts it down and, unless shutting down, replaces it with a new one.
     */
    protected TileBuffer _tileBuffer = TileBuffer.create();
    private OnLayerUpdateListener _layerUpdateListener;
    protected Runnable _fullyLoadedRunnable;

    /**
     * Non-null while a refresh is in flight; startRefreshThread returns it instead of starting a
     * second refresh, and the completion callback compares against it.
     */
    protected AbsRefreshMapTask _refreshTask = null;
    private int _id = 0;

    // Allows awaiting until everything has been downloaded
    CompletionSignal _loadedSignal = new CompletionSignal(0);

    /**
     * Monitor of the batch now downloading. While it is non-null, submitDownloads starts nothing
     * new; onDownloadCompleted clears it and schedules the next pass.
     */
    DownloadWorkerMonitor _currentDownloader;
    Runnable _taskCompletedListener;
    /**
     * When true, submitDownloads completes the load signal and stops scheduling further passes.
     */
    boolean _noMoreSchedule = false;
	Timing _refreshTiming = new Timing();
    Timing _downloadTiming = new Timing();
	
	private boolean _fullyLoaded = false;

    /**
     * Visible rect and zoom last seen by onDraw; they drive which stations populateCache selects.
     */
    protected Rect _effectiveViewRect = new Rect(0, 0, 0, 0);
    protected int _effectiveZoom = 0;

    /**
     * Key of the station cache: the zoom, rect and weather-station count at the last rebuild. The
     * -1 values guarantee the first lookup rebuilds.
     */
    int _lastZoom = -1;
    Rect _lastEffectiveRect = new Rect(0, 0, 0, 0);
    int _lastWeatherStationCount = -1;
    TemperatureMap.WeatherStationList _cachedWeatherStations = new TemperatureMap.WeatherStationList();
    Set<RadarStation> _cachedRadarStations = new HashSet<>();

    /**
     * Assigns the id lazily so layers that never ask consume no number; the id stays fixed after
     * the first call.
     */
    public int id() {
        if (_id <= 0) {
            _id = _nextId;
            _nextId++;
        }
        return _id;
    }

    public MapView view() {
        return (MapView) _view;
    }

    public void setView(View view) {
        _view = view;
    }

	public TileBuffer tileBuffer() {
		return _tileBuffer;
	}

	public Bitmap radarIcon() {
		return ImageSupervisor.instance().getBitmapFromResources(R.drawable.radar_image, this);
	}

	public Bitmap radarFailedIcon() {
		return ImageSupervisor.instance().getBitmapFromResources(R.drawable.radar_failed, this);
	}

	public Bitmap favoriteIcon() {
		return ImageSupervisor.instance().getBitmapFromResources(R.drawable.icon_favorite, this);
	}

	public Bitmap markerIcon() {
        int id = R.drawable.ic_maps_indicator_current_position;
        return ImageSupervisor.instance().getBitmapFromResources(id, this);
	}

	public Bitmap markerTravelIcon() {
        return ImageSupervisor.instance().getBitmapFromResources(R.drawable.ic_maps_indicator_travel, this);
	}

	/**
	 * Created lazily at zoom 5, which matches the default getMinZoom; drawing at other zooms
	 * builds its own Coordinator via createCoordinator.
	 */
	public Coordinator coordinator() {
        if (_coordinator == null) {
            _coordinator = createCoordinator(5);
		}
		return _coordinator;
	}

    public Coordinator createCoordinator(int zoomLevel) {
        return new Coordinator(zoomLevel);
    }

	/**
	 * Adds a line only while the buffer's executor reports queued tasks, e.g. "Name - tasks: 3,
	 * strtd: 1, dwnl: 2".
	 */
	public void getDebugInfo(List<String> info) {
        if (_tileBuffer.getExecutorSize() > 0) {
            String result = getName() + " - ";
            result += String.format("tasks: %d, strtd: %d, dwnl: %d",
                    _tileBuffer.getExecutorSize(),
                    _tileBuffer.getActiveTaskCount(),
                    BitmapDownloader._downloadingCount);
            info.add(result);
        }
	}

    public boolean isAllowSwitchingToGlobalView() {
        return false;
    }

	public RadarStation getFailedStation() {
		return null;
	}

	public boolean isAutoplay() {
		return false;
	}
	
	public void setPlayback(boolean playback) {
		// do nothing
	}

	public boolean isLocationAvailable() {
		return RadarNowApp.app().isLocationAvailable();
	}
	
	public Location getLocationForCurrentConditions() {
		Location result = new Location(LocationManager.NETWORK_PROVIDER);
		result.setLatitude(SettingsWrapperRadarNow.getLocationLat());
		result.setLongitude(SettingsWrapperRadarNow.getLocationLng());
		return result;
	}
	
	public String getWindowTitle() {
		return ThisApp.context().getString(R.string.title_global_view_full);
	}

    public void setOnLayerUpdateListener(OnLayerUpdateListener listener) {
        _layerUpdateListener = listener;
    }

    /**
     * The listener is invoked through a post to ThisApp's handler, not directly, so it runs on
     * that handler's thread whatever thread reports the update.
     */
    protected void notifyLayerUpdate() {
        if (_layerUpdateListener != null) {
            ThisApp.handler().post(new Runnable() {
                @Override
                public void run() {
                    _layerUpdateListener.onLayerUpdated();
                }
            });
        }
    }

    public String status() {
        return "" + getBufferSize() + " bitmaps";
    }

	/**
	 * Only records a new visible rect and zoom when the rect changes; it draws nothing itself, and
	 * subclasses that draw are expected to call it.
	 */
	public void onDraw(View view, Canvas canvas, int zoom) {
        Rect newViewRect = new Rect();
        view.getLocalVisibleRect(newViewRect);
        boolean changed = !newViewRect.equals(_effectiveViewRect);
        if (changed) {
            setEffectiveViewRect(newViewRect, zoom);
        }
	}
	
	/**
	 * Assigns the rect object rather than copying into it; populateCache stores this same
	 * reference as its cache key, so the rect must be replaced, never mutated in place, or the
	 * cache would never see a change.
	 */
	public void setEffectiveViewRect(Rect newViewRect, int zoom) {
		_effectiveViewRect = newViewRect;
        _effectiveZoom = zoom;
	}
	
	public boolean isDrawLoadingScreen() {
		return false;
	}

	public void drawBlankLoadingScreen(View view, Canvas canvas) {
		// do nothing
	}

	/**
	 * A route needs at least two points to form a line; the first point starts the path with
	 * moveTo and each later one extends it with lineTo.
	 */
	public void drawRoute(Canvas canvas, MapRoute mr) {
        List<Coordinator.MapPoint> route = mr.route();
        if (route.size() >= 2) {
            Paint routePaint = new Paint();
            routePaint.setStrokeWidth(3f);
            routePaint.setColor(Color.RED);
            routePaint.setStyle(Paint.Style.STROKE);

            boolean initialized = false;
            Path path = new Path();
            for (Coordinator.MapPoint mp : mr.route()) {
                Point p = mp.getPixelsPoint();
                if (!initialized) {
                    path.moveTo(p.x, p.y);
                    initialized = true;
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            canvas.drawPath(path, routePaint);
        }
	}

	/**
	 * Draws only when both the temperature-map and map-controls settings are on. Each label is
	 * centred on no circle: the oval spans the text box from baseline-18 to baseline+2, widened 6
	 * px on every side; for text width w at (x, y) it covers (x-6, y-24) to (x+w+6, y+8).
	 */
	public void drawTemperatureMap(Canvas canvas, int zoomLevel) {
		if (SettingsWrapperRadarNow.isShowTemperatureMap() && SettingsWrapperRadarNow.isShowMapControls()) {
            Coordinator cc = createCoordinator(zoomLevel);
            Coordinator.CoordinatorCache cache = cc.getCache();

			float textHeight = 20f;

            Paint stationTextPaint = new Paint();
            stationTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
            stationTextPaint.setTextSize(textHeight);
            stationTextPaint.setColor(Color.BLACK);
			// setAlpha must follow setColor, because setColor(Color.BLACK) sets alpha to 255 and
			// would override the opacity setting if called later.
			stationTextPaint.setAlpha(SettingsWrapperRadarNow.getTopOpacity());
			stationTextPaint.setAntiAlias(true);
			
			Paint indicator = new Paint();
			indicator.setStyle(Paint.Style.FILL_AND_STROKE);
			indicator.setARGB(160, 255, 255, 255);
			indicator.setAntiAlias(true);
			
			for (TemperatureMap.WeatherStation s : selectVisibleWeatherStations()) {
				Coordinator.MapPoint mp = cc.getPointByLatLng(s.lat(), s.lng());
				Point stationPoint = mp.getPixelsPoint(cache);

				String text = String.format("%.0f\u00B0", s.degrees());
				float textWidth = stationTextPaint.measureText(text);
				RectF oval = new RectF(stationPoint.x, stationPoint.y - textHeight + 2, stationPoint.x + textWidth, stationPoint.y + 2);
				oval.inset(-6, -6);
				canvas.drawOval(oval, indicator);
				
				canvas.drawText(text, stationPoint.x, stationPoint.y, stationTextPaint);
			}
		}
	}

    /**
     * For each visible station the label starts 15 px right of the station centre, optionally
     * followed by its latitude and longitude to two decimals, and the icon (working or failed) is
     * drawn centred on that point at its natural size with the same translucent paint.
     */
    public void drawRadarStations(Canvas canvas, int zoomLevel) {
        if (isShowRadarStations(zoomLevel)) {
            Coordinator cc = createCoordinator(zoomLevel);
            Coordinator.CoordinatorCache cache = cc.getCache();

            Paint stationTextPaint = new Paint();
            stationTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
            stationTextPaint.setTextSize(20f);
            stationTextPaint.setAlpha(SettingsWrapperRadarNow.getTopOpacity());

            for (RadarStation s : selectVisibleRadarStations()) {
                Coordinator.MapRect mr = s.getMapRect(cc, false);
                Rect r = mr.getPixelsRect(cache);
                Point stationPoint = new Point(r.centerX(), r.centerY());

                String stationLocation = String.format(", %.2f, %.2f", s.centerLat(false), s.centerLng(false));
                String text = String.format("%s", s.id);
                if (SettingsWrapperRadarNow.isShowRadarStationLocation()) {
                    text = text + stationLocation;
                }
                    canvas.drawText(text, stationPoint.x + 15, stationPoint.y, stationTextPaint);

                    Bitmap bitmap = s.isWorking ? radarIcon() : radarFailedIcon();
                    Rect bmpRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    Rect dstRect = new Rect(bmpRect);
                    dstRect.offset(stationPoint.x - dstRect.width() / 2, stationPoint.y - dstRect.height() / 2);
                    canvas.drawBitmap(bitmap, bmpRect, dstRect, stationTextPaint);
                }
        }
    }

    /**
     * Returns the shared cached list itself; its contents are cleared and refilled on the next
     * rebuild, so callers should not hold on to it across redraws.
     */
    protected TemperatureMap.WeatherStationList selectVisibleWeatherStations() {
        ensureCacheForStationSelections();
        return _cachedWeatherStations;
    }

    protected Set<RadarStation> selectVisibleRadarStations() {
        ensureCacheForStationSelections();
        return _cachedRadarStations;
    }

    /**
     * Rebuilds only when zoom, visible rect or the total weather-station count differ from the
     * last build, so panning-free redraws reuse the selection.
     */
    private void ensureCacheForStationSelections() {
        if ((_lastZoom == _effectiveZoom) && _lastEffectiveRect.equals(_effectiveViewRect) &&
                (_lastWeatherStationCount == TemperatureMap.weatherStations().size()))
            return;
        populateCache();
    }

    Runnable _listingCacheScheduler = new Runnable() {
        @Override
        public void run() {
            populateCache();
            invalidateView();
        }
    };

    /**
     * Clears both caches and keeps only stations whose pixel position at the effective zoom falls
     * inside the visible rect. Weather stations must also have zoom() at most the temperature
     * zoom: at effective zoom 7 that is 3, so a station with zoom 4 is left out. Debug mode raises
     * the limit to 10.
     */
    private void populateCache() {
        Timing t = new Timing();

        _cachedWeatherStations.clear();
        _cachedRadarStations.clear();

        Rect clipRect = _effectiveViewRect;
        Coordinator cc = createCoordinator(_effectiveZoom);
        Coordinator.CoordinatorCache cache = cc.getCache();

        int temperatureZoom = getTemperatureZoom(_effectiveZoom);
        if (SettingsWrapperRadarNow.isDebug())
            temperatureZoom = 10;

        for (TemperatureMap.WeatherStation s : TemperatureMap.weatherStations()) {
            Coordinator.MapPoint mp = cc.getPointByLatLng(s.lat(), s.lng());
            Point stationPoint = mp.getPixelsPoint(cache);
            if (clipRect.contains(stationPoint.x, stationPoint.y)) {
                if (s.zoom() <= temperatureZoom) {
                    _cachedWeatherStations.add(s);
                }
            }
        }

        // Radar stations are tested by the centre of their map rectangle rather than any overlap
        // with the view, so a station whose centre is just off-screen is not listed.
        for (RadarStation s : RadarStation.stations()) {
            Coordinator.MapRect mr = s.getMapRect(cc, false);
            Rect r = mr.getPixelsRect(cache);
            Point stationPoint = new Point(r.centerX(), r.centerY());
            if (clipRect.contains(stationPoint.x, stationPoint.y)) {
                _cachedRadarStations.add(s);
            }
        }

        // Recording the key after filling the caches means the next
        // ensureCacheForStationSelections call with the same view returns without rebuilding.
        _lastZoom = _effectiveZoom;
        _lastEffectiveRect = _effectiveViewRect;
        _lastWeatherStationCount = TemperatureMap.weatherStations().size();

        MightyLog.i("AbsMapLayer: listing cache for scrolling updated in " + t.duration()
                + " ms, radars: " + _cachedRadarStations.size() + ", weather stations: " + _cachedWeatherStations.size());
    }

    /**
     * Maps map zoom to the temperature-station detail level by subtracting 4, e.g. min zoom 5
     * gives 1 and max zoom 8 gives 4.
     */
    public int getTemperatureZoom(int zoomLevel) {
        return zoomLevel - 4;
    }

    public boolean isShowRadarStations(int zoomLevel) {
        return SettingsWrapperRadarNow.isShowRadarStations();
    }

    /**
     * Premium only. Uses the layer's shared coordinator and the canvas clip bounds, not the cached
     * view rect; each favorite inside the clip is drawn as a 40 dp square icon centred on its
     * point, scaled from the bitmap's full size.
     */
    public void drawFavorites(Canvas canvas) {
        if (UpgradeManager.isPremium()) {
            Coordinator cc = coordinator();
            Rect clipRect = canvas.getClipBounds();

            Paint paint = new Paint();
            paint.setAlpha(SettingsWrapperRadarNow.getTopOpacity());

            for (FavoritesUI.Favorite f : FavoritesUI.favorites().listing()) {
                int ICON_WIDTH = UIHelper.dpToPixels(40f);

                Coordinator.MapPoint mp = cc.getPoint(f.location());
                Point favoritePoint = mp.getPixelsPoint();
                if (clipRect.contains(favoritePoint.x, favoritePoint.y)) {
                    Bitmap bitmap = favoriteIcon();
                    Rect bmpRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    Rect dstRect = new Rect(0, 0, ICON_WIDTH, ICON_WIDTH);
                    dstRect.offset(favoritePoint.x - dstRect.width() / 2, favoritePoint.y - dstRect.height() / 2);
                    canvas.drawBitmap(bitmap, bmpRect, dstRect, paint);
                }
            }
        }
    }

    /**
     * Draws the three radii of the selected ring set around markerPoint, scaled by pixels per mile
     * measured at location so the rings match the map's scale there.
     */
    public void drawRangeRings(Canvas canvas, Location location, Point markerPoint) {
        if (isDrawRangeRings()) {
            Coordinator cc = coordinator();
            Paint ringPaint = new Paint();
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(2f);
            ringPaint.setAntiAlias(true);

            Coordinator.MapScale ms = cc.pixelsPerMile(location);
            ringPaint.setColor(SettingsWrapperRadarNow.getRangeRingsColor());

            int[] rings = getRangeRings();
            drawScaledCircle(canvas, ms, markerPoint.x, markerPoint.y, rings[0], ringPaint);
            drawScaledCircle(canvas, ms, markerPoint.x, markerPoint.y, rings[1], ringPaint);
            drawScaledCircle(canvas, ms, markerPoint.x, markerPoint.y, rings[2], ringPaint);
        }
    }

    /**
     * Radius in miles becomes an ellipse of rx by ry pixels. Rings under 60 px horizontally are
     * skipped: at 2 px per mile a 25-mile ring (50 px) is dropped while a 50-mile ring (100 px) is
     * drawn, labelled "50" 2 px right of its edge.
     */
    protected void drawScaledCircle(Canvas canvas, Coordinator.MapScale ms, float x, float y, float radius, Paint paint) {
        float rx = (float) ms.scaleX * radius;
        float ry = (float) ms.scaleY * radius;

        // Too small rings are not drawn
        if (rx < 60.0F) return;

        RectF r = new RectF(x - rx, y - ry, x + rx, y + ry);
        canvas.drawOval(r, paint);

        Paint stationTextPaint = new Paint();
        stationTextPaint.setColor(SettingsWrapperRadarNow.getRangeRingsColor());
        stationTextPaint.setAntiAlias(true);
        stationTextPaint.setTextSize(14f);
        stationTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(String.valueOf((int) radius), x + rx + 2f, y, stationTextPaint);
    }

    protected boolean isDrawRangeRings() {
        return UpgradeManager.isPremium() && SettingsWrapperRadarNow.getIsDrawRangeRings();
    }

    protected int[] getRangeRings() {
        return getRangeRingsCollection()[0];
    }

    /**
     * Selection 0 picks the constant rings; any other value picks the alternative set.
     */
    protected int[][] getRangeRingsCollection() {
        return SettingsWrapperRadarNow.getRangeRingSelection() == 0 ? _constantRings : _twiceDistanceRings;
    }

	public int getBufferSize() {
		return ImageSupervisor.instance().getBitmapCount(_tileBuffer);
	}

    public boolean isFullyLoaded() {
		return _fullyLoaded;
	}

	public void setFullyLoaded(boolean value) {
		_fullyLoaded = value;
	}

    public void setFullyLoadedRunnable(Runnable runnable) {
        _fullyLoadedRunnable = runnable;
    }

    /**
     * Final so every plain release goes through the synchronized overload without shutting the
     * layer down.
     */
    public final void releaseBuffers() {
        releaseBuffers(false);
    }

    // Shuts the tile buffer down; a fresh one replaces it unless the layer is shutting down.
    public synchronized void releaseBuffers(boolean shutdown) {
		MightyLog.i(getName() + ": ReleaseBuffers, shutdown: " + shutdown);

        // Clearing these references makes callbacks from the old refresh task and downloader fail
        // their identity checks, so they schedule no further work on the new buffer.
        _refreshTask = null;
        _currentDownloader = null;

        // The old buffer is shut down before any replacement, so its pending tasks stop running
        // against this layer.
        _tileBuffer.shutdown();
        if (!shutdown) {
            _tileBuffer = TileBuffer.create();
        }
        // Bitmaps are dropped only on final shutdown; a plain release keeps them for the new
        // buffer to reuse.
        if (shutdown) {
            releaseBitmaps();
        }

        System.gc();
	}

    /**
     * Returns the running task if one exists. Otherwise it resets refresh timing, schedules an
     * early download pass, then submits the subclass task. With the default newRefreshThread
     * (null) no task is started, null is returned and only the scheduled download pass runs.
     */
    public AbsRefreshMapTask startRefreshThread() {
		if (_refreshTask != null) {
			return _refreshTask;
		}

		MightyLog.i(getName() + ": --- Start refresh thread. ---");

		_refreshTiming = new Timing();

		postSubmitDownloads(null);

        _loadedSignal.startIfCompleted();

        // Start refresh task
		_refreshTask = newRefreshThread();
		if (_refreshTask != null) {
            // Captured in a final local so the after-finish callback can tell whether it still
            // belongs to the layer's current refresh; after releaseBuffers or a newer start the
            // field differs and completion is ignored.
            final AbsRefreshMapTask task = _refreshTask;
            _refreshTask.setAfterFinishRunnable(new Runnable() {
                @Override
                public void run() {
                    // Only the layer's current refresh task reports completion.
                    if (_refreshTask == task) {
                        onRefreshThreadCompleted();
                    }
                }
            });
            _tileBuffer.submit(_refreshTask);
        }

		return _refreshTask;
	}
	
	public AbsRefreshMapTask newRefreshThread() {
		return null;
	}

    public void awaitLoadSignal() {
        _loadedSignal.await();
    }

    /**
     * Schedules another download pass, since the finished refresh may have produced new work, and
     * clears the field so the next startRefreshThread creates a fresh task.
     */
    protected void onRefreshThreadCompleted() {
        MightyLog.i(getName() + ": Refresh thread completed in " + _refreshTiming + " ms.");
        if (_refreshTask != null) {
            postSubmitDownloads(null);
            _refreshTask = null;
        }
    }

    public void setNoMoreSchedule(boolean value) {
        _noMoreSchedule = value;
    }

	/**
	 * Removing the pending launcher before posting coalesces repeated requests into one pending
	 * pass, delayed by the subclass hook (0 by default).
	 */
	protected void postSubmitDownloads(DownloadWorkerMonitor afterMonitor) {
        ThisApp.handler().removeCallbacks(_submitDownloadLauncher);
        ThisApp.handler().postDelayed(_submitDownloadLauncher, getDelayBeforePostSubmitDownload(afterMonitor));
	}

    Runnable _submitDownloadLauncher = new Runnable() {
        @Override
        public void run() {
            submitDownloads();
        }
    };

    /**
     * Each pass ends one of four ways: buffer shut down or scheduling stopped completes the
     * signal; a running batch returns, because its completion will schedule the next pass; a
     * non-empty worker set is submitted; an empty one completes the signal and reports the layer
     * fully loaded. Batches therefore repeat until a pass finds no workers.
     */
    protected void submitDownloads() {
        if (_tileBuffer.isShutdown() || _noMoreSchedule) {
            _loadedSignal.complete();
            return;
        }

        if (_currentDownloader != null) {
            return;
        }

        _downloadTiming = new Timing();

        DownloadWorkerMonitor m = new DownloadWorkerMonitor(_tileBuffer, _tileBuffer.executor());
        getDownloadWorkers(m);
        _downloadTiming.checkpoint();

        if (m.size() > 0) {
            _currentDownloader = m;
            m.setCompletionListener(this);
            m.submit();
            _downloadTiming.checkpoint();
            _loadedSignal.startIfCompleted();
            MightyLog.i(getName() + ": Submitted download tasks: " + m.size() + ", " + _downloadTiming + " ms");
            _downloadTiming = new Timing();
        } else {
            _loadedSignal.complete();
            onFullyLoaded();
        }
    }

    public void setTaskCompletedListener(Runnable listener) {
        _taskCompletedListener = listener;
    }

    /**
     * Redraws only for tasks of the current batch; the external task listener is posted for any
     * monitor unless the tile buffer has been shut down.
     */
    @Override
    public void onTaskCompleted(DownloadWorkerMonitor m, DownloadWorkerMonitor.DownloadWorkerDelegate d) {
        if (_currentDownloader == m) {
            invalidateView();
        }
        if (_taskCompletedListener != null && !tileBuffer().isShutdown()) {
            ThisApp.handler().post(_taskCompletedListener);
        }
    }

    @Override
    public void onDownloadCompleted(DownloadWorkerMonitor m) {
        MightyLog.i(getName() + ": Finished download of " + m.size()
                + " tasks in " + _downloadTiming + " ms.");
        if (_currentDownloader == m) {
            _currentDownloader = null;
            postSubmitDownloads(m);
        }
    }

    /**
     * When reached through _submitDownloadLauncher this runs on the handler's thread, and the
     * fully-loaded runnable is called directly there.
     */
    protected void onFullyLoaded() {
        MightyLog.i(getName() + ": Fully loaded with " + status() + " in " + _refreshTiming + " ms since refresh");
        MightyLog.i(getName() + ": " + ImageSupervisor.instance().status());
        if (_fullyLoadedRunnable != null)
            _fullyLoadedRunnable.run();
    }

	protected int getDelayBeforePostSubmitDownload(DownloadWorkerMonitor afterMonitor) {
		return 0;
	}

    public void getDownloadWorkers(DownloadWorkerMonitor m) {
        // do nothing
    }

    /**
     * Subclasses do their work in the task and store its results in onSaveRefreshResults, which
     * runs after the base class's after-finish step.
     */
    public static abstract class AbsRefreshMapTask extends LayerTasksExecutor.AbsLayerTask {
        public AbsRefreshMapTask(String taskId) {
            super(taskId);
        }

        @Override
        protected void onAfterFinish() {
            super.onAfterFinish();
            onSaveRefreshResults();
        }

        protected abstract void onSaveRefreshResults();
    }
	
	//////////////////////////
	// Animated map support //
	//////////////////////////

    int _currentRadarLayerIndex = 0;

    public int getRadarLayerCount() {
		return 0;
	}

    public String getCurrentRadarLayerToken() {
		return null;
	}

    public String getCurrentRadarLayerTitle() {
        return getCurrentRadarLayerToken();
    }

    /**
     * Advances the index with wrap-around, skipping layers canShowLayer rejects, and stops after
     * coming back to the start. With 4 layers, index 1 and layer 2 hidden it lands on 3. An index
     * past the end is clamped first; with 0 layers the index settles on 0.
     */
    public void gotoNextChildLayer() {
        int previousIndex = _currentRadarLayerIndex;
        if (previousIndex >= getRadarLayerCount()) {
            previousIndex = Math.max(0, getRadarLayerCount() - 1);
        }

        do {
            _currentRadarLayerIndex++;
            if (_currentRadarLayerIndex >= getRadarLayerCount()) {
                _currentRadarLayerIndex = 0;
            }
        } while(!canShowLayer(_currentRadarLayerIndex) && _currentRadarLayerIndex != previousIndex);

        invalidateView();
    }

    public void gotoLastChildLayer() {
        setCurrentRadarLayerIndex(Math.max(0, getRadarLayerCount() - 1));
        invalidateView();
    }

    /**
     * Also true when there are no layers, since 0 >= -1.
     */
    public boolean isLastChildLayer() {
        return getCurrentRadarLayerIndex() >= (getRadarLayerCount() - 1);
    }

    public int getCurrentRadarLayerIndex() {
        return _currentRadarLayerIndex;
    }

    protected final void setCurrentRadarLayerIndex(int value) {
        _currentRadarLayerIndex = value;
    }

    /**
     * Stores the index as given and, unlike gotoNextChildLayer and gotoLastChildLayer, requests no
     * redraw.
     */
    public void gotoLayerIndex(int value) {
        setCurrentRadarLayerIndex(value);
    }

    public boolean canShowLayer(int layerIndex) {
        return true;
    }

    /**
     * Uses postInvalidate so this can be called from worker threads, such as download completion
     * callbacks.
     */
    public void invalidateView() {
        if (_view != null) {
            _view.postInvalidate();
        }
    }

    /**
     * Only drops the tile buffers; the zoom level itself is changed through setZoomLevel.
     */
    public boolean zoomIn() {
        releaseBuffers();
        return true;
    }

    public boolean zoomOut() {
        releaseBuffers();
        return true;
    }

    public int getZoomLevel() {
        return coordinator().getZoomLevel();
    }

    public void setZoomLevel(int value) {
        coordinator().setZoomLevel(value);
    }

    /**
     * Width and height both come from numberOfPixels, so the full map is square at every zoom.
     */
    public int getPixelsWidth(int zoomLevel) {
        Coordinator cc = new Coordinator(zoomLevel);
        int result = cc.numberOfPixels();
        return result;
    }

    public int getPixelsHeight(int zoomLevel) {
        Coordinator cc = new Coordinator(zoomLevel);
        int result = cc.numberOfPixels();
        return result;
    }

    public void saveMapPanZoom() {}

    public void restoreMapPanZoom(Location overrideLocation) {
        if (overrideLocation != null) {
            view().setScreenCenterLocation(overrideLocation);
        }
    }

    /**
     * With the default limits 5 to 8, zooming in is refused at 8 and zooming out at 5.
     */
    public boolean canZoom(boolean zoomIn) {
        if (zoomIn) {
            return getZoomLevel() < getMaxZoom();
        } else {
            return getZoomLevel() > getMinZoom();
        }
    }

    public int getMinZoom() {
        return 5;
    }

    public int getMaxZoom() {
        return 8;
    }

    public void onAfterZoom() {
        releaseBuffers();
    }

    /**
     * Hit tests use the shared coordinator and a strict distance test, so a station exactly
     * touchDistance away does not match; every station within range is added, not just the
     * nearest.
     */
    public void findRadarStationsNearby(List<AbsClickableMapObject> outList, int x, int y) {
        if (isShowRadarStations(getZoomLevel())) {
            int touchDistance = UIHelper.touchDistance();

            Point touchPoint = new Point(x, y);
            Coordinator cc = coordinator();

            for (RadarStation s : RadarStation.stations()) {
                Coordinator.MapPoint mp = s.getCenterPoint(cc, false);
                Point p = mp.getPixelsPoint();
                float dist = Coordinator.distance(p, touchPoint);
                if (dist < touchDistance) {
                    outList.add(new AbsClickableMapObject.ClickableRadarStation(s, s.getCenterLocation(false)));
                }
            }
        }
    }

    /**
     * Applies the same zoom-detail filter as populateCache, without its debug override, and does
     * not check whether the station is on screen.
     */
    public void findWeatherStationsNearby(List<AbsClickableMapObject> outList, int x, int y) {
        int touchDistance = UIHelper.touchDistance();

        Point touchPoint = new Point(x, y);
        Coordinator cc = coordinator();

        for (TemperatureMap.WeatherStation s : TemperatureMap.weatherStations()) {
            Coordinator.MapPoint mp = cc.getPoint(s.location());
            Point p = mp.getPixelsPoint();
            float dist = Coordinator.distance(p, touchPoint);
            if (dist < touchDistance &&
                    s.zoom() <= getTemperatureZoom(getZoomLevel())) {
                outList.add(new AbsClickableMapObject.ClickableWeatherStation(s));
            }
        }
    }

    public void findFavoritesNearby(List<AbsClickableMapObject> outList, int x, int y) {
        if (UpgradeManager.isPremium()) {
            int touchDistance = UIHelper.touchDistance();

            Point touchPoint = new Point(x, y);
            Coordinator cc = coordinator();

            for (FavoritesUI.Favorite f : FavoritesUI.favorites().listing()) {
                Coordinator.MapPoint mp = cc.getPoint(f.location());
                Point p = mp.getPixelsPoint();
                float dist = Coordinator.distance(p, touchPoint);
                if (dist < touchDistance) {
                    outList.add(new AbsClickableMapObject.ClickableFavorite(f));
                }
            }
        }
    }

    public void findCurrentLocationNearby(List<AbsClickableMapObject> outList, int x, int y) {
        if (RadarNowApp.app().isLocationAvailable()) {
            int touchDistance = UIHelper.touchDistance();
            Point touchPoint = new Point(x, y);
            Coordinator cc = coordinator();

            Coordinator.MapPoint mp = cc.getPoint(RadarNowApp.app().location());
            Point p = mp.getPixelsPoint();
            float dist = Coordinator.distance(p, touchPoint);
            if (dist < touchDistance) {
                outList.add(new AbsClickableMapObject.ClickableCurrentLocation(RadarNowApp.app().location()));
            }
        }
    }

    /**
     * Always adds exactly one object: the map location under the tapped pixel.
     */
    public void findArbitraryLocationNearby(List<AbsClickableMapObject> outList, int x, int y) {
        Coordinator cc = coordinator();
        Coordinator.MapPoint mp = cc.getPointByPixels(x, y);
        Location location = mp.asLocation();
        outList.add(new AbsClickableMapObject.ClickableArbitraryMapLocation(location));
    }

    /**
     * Trims the list returned by getNearestRadarStations in place to its first 20 entries, keeping
     * their order, and returns only the station objects.
     */
    public List<RadarStation> getRadarStationsListByDistance() {
        List<RadarStation> stations = new ArrayList<RadarStation>();
        List<RadarStation.RadarStationDistance> dist = getNearestRadarStations();
        while (dist.size() > 20)
            dist.remove(20);
        for (RadarStation.RadarStationDistance d : dist) {
            stations.add(d.station());
        }
        return stations;
    }

	/**
	 * Returns an empty list when no location is available, so callers get no stations rather than
	 * a failure.
	 */
	protected List<RadarStation.RadarStationDistance> getNearestRadarStations() {
        return RadarNowApp.app().isLocationAvailable() ?
                RadarStation.getNearestStations(RadarNowApp.app().location()) :
                new ArrayList<RadarStation.RadarStationDistance>();
    }

    public abstract String getName();

    /**
     * Notified through ThisApp's handler by notifyLayerUpdate.
     */
    public interface OnLayerUpdateListener {
        void onLayerUpdated();
    }
}
