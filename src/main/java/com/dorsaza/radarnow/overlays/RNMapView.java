/*
 * Shows radar overlays on an osmdroid-based map. It restores zoom, center and full/local mode from
 * settings, and passes zoom, listener and index work to the overlay, local-view and full-view
 * managers. Centering allows for a summed set of viewport margins, so "screen center" means the
 * middle of the area those margins leave uncovered, and a resize re-centers on the location that
 * was there before. User scrolling is tracked by a flag that a delayed runnable clears, and
 * deferred work and frame loading check it. Invalidate calls are timestamped to give five-second
 * request counts for debug statistics, and alert warnings are fetched in the background and drawn
 * as polygon overlays.
 */
package com.dorsaza.radarnow.overlays;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.fentavik.lib.UIHelper;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.dorsaza.lib.LocationHelper;
import com.dorsaza.radarnow.alerts.WarningRecord;
import com.dorsaza.radarnow.alerts.Warnings;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.model.RadarStation;
import com.dorsaza.radarnow.model.TemperatureMap;
import com.dorsaza.radarnow.osmdroid.MapViewMultithread;
import com.dorsaza.radarnow.radarmap.PolygonOverlay;
import com.dorsaza.radarnow.radarmap.RadarMapDebugStatistics;
import com.dorsaza.radarnow.util.appcontext.App;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.metalev.multitouch.controller.MultiTouchController;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class RNMapView extends MapViewMultithread implements OpenStreetMapTileProviderConstants {

	/**
	 * Tolerance is in dp; isInScreenCenterWithTolerance converts it to pixels and then to
	 * longitude degrees.
	 */
	public static int SCREEN_CENTER_TOLERANCE_DP = 20;

	/**
	 * Shared by every instance because it is static; getProjectionForDraw prefers it and falls
	 * back to the live projection when it is null.
	 */
	public static Projection drawProjection;

	// ===========================================================
	// Fields
	// ===========================================================

	public boolean isPrecipitationLayerVisible = false;

	/**
	 * Each manager is built with a reference to this view before the constructor body runs, so it
	 * must not use map state in its own constructor.
	 */
	protected final LocalViewManager mLocalViewManager = new LocalViewManager(this);
	protected final FullViewManager mFullViewManager = new FullViewManager(this);

    /**
     * Min-heaps of elapsedRealtime stamps, so peek always returns the oldest. Trimming can then
     * stop at the first stamp that is still young enough.
     */
    PriorityQueue<Long> mInvalidateTimestamps = new PriorityQueue<Long>();
	PriorityQueue<Long> mPostInvalidateTimestamps = new PriorityQueue<Long>();
	/**
	 * Counts handed out to RadarMapDebugStatistics; invalidate refreshes them from the queue
	 * sizes.
	 */
	AtomicInteger mInvalidateRequestsCount = new AtomicInteger();
	AtomicInteger mPostInvalidateRequestsCount = new AtomicInteger();

	/**
	 * Set by scrollTo for scrolls that did not come from scrollByInternal, and cleared by
	 * mStopScrolling.
	 */
	private boolean _isScrolling = false;
	/**
	 * True only while scrollByInternal runs, so that the scrollTo it triggers is not counted as
	 * user scrolling.
	 */
	private boolean _isInternalScrolling = false;
	final Runnable mStopScrolling = new Runnable() { public void run() {_isScrolling = false;} };

	/**
	 * A HashSet of Rects compares margins by value, so two equal margins count once and removing
	 * an equal Rect removes either.
	 */
	final Set<Rect> mMargins = new HashSet<Rect>();
	/**
	 * Per-side sum of mMargins, recomputed by updateEffectiveMargin; all zeros means no margins.
	 */
	final Rect mEffectiveMargin = new Rect();

	protected List<OnSizeChangedListener> mSizeChangedListeners = new ArrayList<OnSizeChangedListener>();

	// ===========================================================
	// Alert Warnings
	// ===========================================================

	Set<PolygonOverlay> mAlertPolygons;

	// ===========================================================
	// Constructors
	// ===========================================================

	{
		// Runs after the superclass constructor and before mInitialized is set, so the DPI scaling
		// setting applies from the first draw of this instance.
		setTilesScaledToDpi(RadarNow.core().settings().scaleTilesToDpi.get());
	}

	public RNMapView(final Context context, final AttributeSet attrs) {
		// Uses 256-pixel tiles, the ground tile provider and an RNInvalidationHandler; the getters
		// below cast back to these types.
		this(context, 256, //TILE_SIZE_PIXELS
			new DefaultResourceProxyImpl(context), RNGroundTileProvider.createGroundTileProvider(context, attrs),
			new RNInvalidationHandler(), attrs);

		// Binds the provider and handler to this view only after superclass construction, when the
		// view is fully built.
		this.getTileProvider().attachToView(this);
		this.getTileRequestCompleteHandler().setView(this);

		// Replaces the stock controller so zoomIn and zoomOut free full-view frame caches first;
		// getController returns this one.
		this._mapController = new RNMapController(this);

		final Integer zoomLevel = Settings.zoomLevel().get();
		final Location location = RadarNow.core().currentLocation().get();
		final GeoPoint geoPoint = new GeoPoint(location);

		// Zoom is limited to 4 through 11 before the saved zoom level is applied.
		this.setMultiTouchControls(true);
		this.setMinZoomLevel(4);
		this.setMaxZoomLevel(11);
		this.getController().setZoom(zoomLevel);
		this.getController().setCenter(geoPoint);

		// Full view is restored only when it was saved and the current access level allows premium
		// features for free users.
		this.mIsFullView = Settings.isFullView().get() && RadarNow.core().upgradeManager().accessLevel().isPremiumOpenedToFree();
	}

	protected RNMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy, MapTileProviderBase tileProvider,
			Handler tileRequestCompleteHandler, AttributeSet attrs) {
		super(context, tileSizePixels, resourceProxy, tileProvider, tileRequestCompleteHandler, attrs);
		// Stays false while the superclass constructor runs, so invalidate calls made during
		// construction do nothing before this class's fields exist.
		mInitialized = true;
	}

	private MapController _mapController;
	protected boolean mIsFullView;
	private final boolean mInitialized;

	public void setMapListener(final OnRNMapViewListener mapListener) {
		// The full-view manager gets the same listener, so its frame events reach the map's
		// listener.
		this.mFullViewManager.setListener(mapListener);
		super.setMapListener(mapListener);
	}

	public RNGroundTileProvider getTileProvider() {
		return (RNGroundTileProvider)super.getTileProvider();
	}

	class RNMapController extends MapController {
		public RNMapController(MapView mapView) {
			super(mapView);
		}

		@Override
		public boolean zoomIn() {
			this.clearCacheForFullView();
			return super.zoomIn();
		}

		@Override
		public boolean zoomOut() {
			this.clearCacheForFullView();
			return super.zoomOut();
		}

		/**
		 * Clears the tile caches of older full-view frames. The last three frames and the current
		 * frame keep their caches. With 10 frames and current index 2, frames 0, 1 and 3 to 6 are
		 * cleared. With four frames or fewer, nothing is cleared. Only RNFullViewTilesOverlay
		 * frames hold a cache, but every skipped-over frame is still logged.
		 */
		public void clearCacheForFullView() {
			if(!isFullView())
				return;

			final Timing timing = new Timing();
			MightyLog.i("--- BEFORE clear ---");
			int current = RNMapView.this.getOverlayManager().currentFrameIndex();
			final List<RNMapViewFrame> frames = RNMapView.this.getOverlayManager().frames();
			final int framesCount = frames.size();
			for (int i = 0; i < framesCount - 3; i++) {
				if(i != current) {
					final RNMapViewFrame rnMapViewFrame = frames.get(i);
					final Overlay overlay = rnMapViewFrame.overlay();
					if(overlay instanceof RNFullViewTilesOverlay) {
						final RNFullViewTilesOverlay tilesOverlay = (RNFullViewTilesOverlay) overlay;
						tilesOverlay.getTileProvider().clearTileCache();
					}
					MightyLog.i("Clear cache: [%s], [%s]", i, rnMapViewFrame.title());
				}
			}
			MightyLog.i("--- AFTER clear ---");
			MightyLog.i("Full view cache cleared in " + timing);
		}
	}

	public RNInvalidationHandler getTileRequestCompleteHandler() {
		return (RNInvalidationHandler) super.getTileRequestCompleteHandler();
	}

	public RNOverlayManager getOverlayManager() {
		// The overlay manager is created lazily on first access and then reused.
		return createOverlayManager();
	}

	protected RNOverlayManager createOverlayManager() {
		// Runs only on the first call, so the debug statistics fields are wired to this manager's
		// counters once.
		if (mOverlayManager == null) {
			RNGroundTileOverlay tilesOverlay = new RNGroundTileOverlay(this, getTileProvider());
			mOverlayManager = new RNOverlayManager(this, tilesOverlay);

			RadarMapDebugStatistics.mapViewDrawTiming = mOverlayManager.getDebugDrawTiming();
			RadarMapDebugStatistics.mapViewDrawOverlayCount = mOverlayManager.getDebugOverlayCount();
			RadarMapDebugStatistics.groundLayerDrawTiming = tilesOverlay.getDebugDrawTiming();
			RadarMapDebugStatistics.groundLayerDrawTileCount = tilesOverlay.getDebugDrawTileCount();
			RadarMapDebugStatistics.mapViewInvalidateCount = getInvalidateRequestsCount();
			RadarMapDebugStatistics.mapViewPostInvalidateCount = getPostInvalidateRequestsCount();
		}
		return mOverlayManager;
	}

	protected RNOverlayManager mOverlayManager;

	public LocalViewManager localViewManager() {
		return mLocalViewManager;
	}

	public FullViewManager fullViewManager() {
		return mFullViewManager;
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public Projection getProjectionForDraw() {
		final Projection projection = drawProjection;
		return projection != null ? projection : getProjection();
	}

	public RNMapView scrollToLocation(final Location location) {
		scrollToLocation(location, SCREEN_CENTER_TOLERANCE_DP);
		return this;
	}

	/**
	 * Does nothing if the location already lies within tolerance of the margin-adjusted center.
	 * Otherwise it animates to the offset point, so the location ends up in the middle of the
	 * uncovered area.
	 */
	public void scrollToLocation(final Location location, int tolerancePixels) {
		if(isInScreenCenterWithTolerance(location, tolerancePixels))
			return;

		final GeoPoint from = this.getPointFromLocationAndMargins(location);
		getController().animateTo(from);
	}

	public void scrollToLocationNoAnimation(final Location location) {
		getController().setCenter(this.getPointFromLocationAndMargins(location));
	}

	/**
	 * Returns the point to center the map on so that the location appears at the margin-adjusted
	 * center. Example: left margin 0 and right margin 200 shift the point 100 px right. Centering
	 * there puts the location 100 px left of the view center, the same spot
	 * getCenterPointWithMargins gives for a 1000 px width (x = 400).
	 */
	protected GeoPoint getPointFromLocationAndMargins(final Location location) {
		if (mEffectiveMargin.width() == 0 && mEffectiveMargin.height() == 0) {
			return new GeoPoint(location);
		} else {
			Projection projection = getProjection();
			Point location2Pixels = projection.toPixels(new GeoPoint(location), null);

			location2Pixels.offset(
				(mEffectiveMargin.right - mEffectiveMargin.left) / 2,
				(mEffectiveMargin.bottom - mEffectiveMargin.top) / 2
			);

			GeoPoint offsetPoint = new GeoPoint(location);
			projection.fromPixels(location2Pixels.x, location2Pixels.y, offsetPoint);
			return offsetPoint;
		}
	}

	public void setCurrentWeatherStation(TemperatureMap.WeatherStation station) {
		// A null temperatures overlay means temperatures are not shown, so the station is ignored.
		TemperatureOverlay temperaturesOverlay = getOverlayManager().mTemperaturesOverlay; 
		if (temperaturesOverlay == null) return;
		
		temperaturesOverlay.setCurrentWeatherStation(station);
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (false)
			setMeasuredDimension(0, 0);
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// ===========================================================
	// Methods
	// ===========================================================

    public void runWhenScrollingFinished(Runnable runWhenFinished) {
	    // The first check waits 500 ms. A null runnable schedules nothing.
	    if(runWhenFinished != null) {
		    ThisApp.handler().postDelayed(new WhenScrollingFinishesRunnable(runWhenFinished), 500);
	    }
    }

	class WhenScrollingFinishesRunnable implements Runnable {
		private Runnable _runWhenFinished;

		public WhenScrollingFinishesRunnable(Runnable _runWhenFinished) {
			this._runWhenFinished = _runWhenFinished;
		}

		@Override
		public void run() {
			// Reposts itself every 500 ms until isScrolling is false, then posts the wrapped
			// runnable to the main handler rather than running it inline.
			if(isScrolling()) {
				ThisApp.handler().postDelayed(this, 500);
				MightyLog.i("Skipping because of scrolling.");
				return;
			}

			if(_runWhenFinished != null) {
				ThisApp.handler().post(_runWhenFinished);
			}
		}
	}

	@Override
	public MapController getController() {
		return this._mapController;
	}

	@Override
	public void onDetach() {
		// The favorites overlay is removed before the superclass detaches the view.
		this.getOverlayManager().removeFavoritesOverlay();
		super.onDetach();
	}

	/**
	 * The returned promise is resolved with the visible warnings after a background database
	 * query. If warnings are not supported, it resolves with null at once and the overlays are
	 * left as they are.
	 */
	public Promise<List<WarningRecord>> updateAlertPolygons() {
		if(!Warnings.isSupported()) {
			return new Promise<List<WarningRecord>>().set(null);
		}
		
		// Created here on first use; removeAlertOverlays relies on this set existing.
		if(this.mAlertPolygons == null)
			this.mAlertPolygons = new HashSet<PolygonOverlay>();

		final Promise<List<WarningRecord>> promise = RadarNowApp.app().inDatabase(new OperationQueue.BackgroundRunnable<List<WarningRecord>>("Query visible alerts with polygons") {
			@Override
			protected void internalRun() {
				Warnings.updateVisibility(App.context());
				List<WarningRecord> visibleWarnings = WarningRecord.findVisibleWarningsWithPolygon();
				MightyLog.i("Alerts: Updated Alert polygons. Visible: [%s]", visibleWarnings.size());
				promise().set(visibleWarnings);
			}
		});

		// The callback first drops the previous alert polygons, so each update replaces the drawn
		// set instead of adding to it.
		promise.then(new Promise.PromisedRunnable<List<WarningRecord>>() {
			public void run() {
				removeAlertOverlays();
				List<WarningRecord> visibleWarnings = (List<WarningRecord>) promise().get();
				for (WarningRecord warning : visibleWarnings) {
					PolygonOverlay polygon = createPolygonOverlay(warning);
					mAlertPolygons.add(polygon);
				}
			}
		});

		return promise;
	}

	/**
	 * Removes each tracked polygon from the overlay list and forgets it. Requires mAlertPolygons
	 * to have been created by updateAlertPolygons.
	 */
	protected void removeAlertOverlays() {
		for (PolygonOverlay polygon : mAlertPolygons) {
			getOverlays().remove(polygon);
		}
		mAlertPolygons.clear();
	}

	protected PolygonOverlay createPolygonOverlay(WarningRecord warning) {
		MightyLog.i("Alerts: Adding polygon: [%s]", warning.getPolygon());
		PolygonOverlay polygon = new PolygonOverlay(warning.getColorRGB(), App.context());
		// Alpha 255 draws the warning color fully opaque.
		polygon.getPaint().setAlpha(255);
		for (GeoPoint geoPoint : warning.getPolygonVertixes()) {
			polygon.addPoint(geoPoint);
		}
		// The polygon is added to the map here and returned so the caller can track it for later
		// removal.
		this.getOverlays().add(polygon);
		return polygon;
	}

	@Override
	public void postInvalidate() {
		// postInvalidate can be called off the UI thread, so its queue is only touched while
		// holding the queue's lock.
		synchronized (this.mPostInvalidateTimestamps) {
			this.mPostInvalidateTimestamps.add(SystemClock.elapsedRealtime());
		}
		super.postInvalidate();
	}

	@Override
	public void invalidate() {
		if(!mInitialized) {
			return;
		}

	    super.invalidate();
        // Forwards the invalidate to the overlay manager after the view itself.
        this.getOverlayManager().invalidate();
	    this.mInvalidateTimestamps.add(SystemClock.elapsedRealtime());
	    // Drops stamps older than 5000 ms, so the published counts are requests within the last
	    // five seconds.
	    this.cleanupInvalidateRequestsCount(this.mInvalidateTimestamps, 5000);
	    synchronized (this.mPostInvalidateTimestamps) {
		    this.cleanupInvalidateRequestsCount(this.mPostInvalidateTimestamps, 5000);
		    this.mInvalidateRequestsCount.set(this.mInvalidateTimestamps.size());
		    this.mPostInvalidateRequestsCount.set(this.mPostInvalidateTimestamps.size());
	    }
    }

	public AtomicInteger getInvalidateRequestsCount() {
		return mInvalidateRequestsCount;
	}

	public AtomicInteger getPostInvalidateRequestsCount() {
		return mPostInvalidateRequestsCount;
	}

	/**
	 * Removes stamps older than maxAge from the head of the heap. Example: now 20000 and maxAge
	 * 5000 give a threshold of 15000, so 14000 is removed and the loop stops at 16000. An empty
	 * queue is left as is.
	 */
	protected void cleanupInvalidateRequestsCount(PriorityQueue<Long> timestamps, long maxAge) {
		final long now = SystemClock.elapsedRealtime();
		final long timestampRemoveThreshold = now - maxAge;
		while (!timestamps.isEmpty()) {
			final long t = timestamps.peek();
			if (t < timestampRemoveThreshold) {
				timestamps.remove();
			} else {
				break;
			}
		}
	}

	public boolean isLocalView() {
		return !this.mIsFullView;
	}

	public boolean isFullView() {
		return this.mIsFullView;
	}

	/**
	 * Entering full view clears the local station before the full-view manager is shown; leaving
	 * it hides the manager.
	 */
	public void setIsFullView(boolean value) {
		this.mIsFullView = value;
		if (this.mIsFullView) {
			this.localViewManager().setStation(null);
		}

		if (this.mIsFullView) {
			this.mFullViewManager.show();
		} else {
			this.mFullViewManager.hide();
		}
	}

	/**
	 * In local view with a station, returns the device location when that station is the nearest
	 * one to it, or else the station's own location. In full view, or with no station, returns the
	 * margin-adjusted screen center.
	 */
	public Location getLogicalLocation() {
		final RadarStation station = this.localViewManager().station();
		if(this.isLocalView() && station != null) {
			final Location currentLocation = RadarNowApp.app().locationOrDefault();
			if(RadarNow.core().model().radarStations().isNearestStation(station, currentLocation))
				return currentLocation;
			else
				return station.location();
		} else {
			return this.getScreenCenterLocation();
		}
	}

	public boolean isScrolling() {
		// Covers three sources: recent user scrolls, an animation in progress, and a scroller
		// still flinging.
		return _isScrolling || isAnimating() || !getScroller().isFinished();
	}

	public void scrollByInternal(int x, int y) {
		_isInternalScrolling = true;
		try {
			// View.scrollBy calls scrollTo, and the flag set above keeps that call from marking a
			// user scroll.
			super.scrollBy(x, y);
		} finally {
			_isInternalScrolling = false;
		}
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
		if (!_isInternalScrolling) {
			// Each user scroll schedules mStopScrolling 200 ms later, so the flag stays set while
			// scroll calls keep arriving.
			_isScrolling = true;
			ThisApp.handler().postDelayedAndRemoveExisting(mStopScrolling, 200);
		}
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// Once the fling has ended but the scrolling flag has not yet been cleared, requests
		// another frame.
		if (getScroller().isFinished() && _isScrolling) {
			postInvalidate();
		}
	}

	public Point getCenterPointWithMargins() {
		return getCenterPointWithMargins(getWidth(), getHeight());
	}

	protected Point getCenterPointWithMargins(int width, int height) {
		// The horizontal inset here is left plus right of the summed margins. Example: width 1000, left
		// 0, right 200 gives x = 0 + (1000 - 200) / 2 = 400.
		return new Point(
				mEffectiveMargin.left + (width - (mEffectiveMargin.left + mEffectiveMargin.right)) / 2,
                mEffectiveMargin.top + (height - (mEffectiveMargin.top + mEffectiveMargin.bottom)) / 2);
	}

	public IGeoPoint getMapCenterWithMargins() {
		final Point point = getCenterPointWithMargins();
		return getProjection().fromPixels(point.x, point.y, null);
	}

	public Location getScreenCenterLocation() {
		return LocationHelper.locationFromGeoPoint(getMapCenterWithMargins());
	}

	/**
	 * The center is captured before the margin changes, so the map then scrolls to keep that
	 * location in the new margin-adjusted center. A null location means the current one.
	 */
	public void addViewportMargin(Rect margin, Location centerPointLocation) {
		if (centerPointLocation == null)
			centerPointLocation = getScreenCenterLocation();
		mMargins.add(margin);
		updateEffectiveMargin();
		scrollToLocation(centerPointLocation);
	}

	public void removeViewportMargin(Rect margin, Location centerPointLocation) {
		if (centerPointLocation == null)
			centerPointLocation = getScreenCenterLocation();
		mMargins.remove(margin);
		updateEffectiveMargin();
		scrollToLocation(centerPointLocation);
	}

	protected void updateEffectiveMargin() {
		// Rebuilds the sum from zero, adding each margin's sides one by one.
		mEffectiveMargin.set(0, 0, 0, 0);
		for (Rect margin : mMargins) {
			mEffectiveMargin.left += margin.left;
			mEffectiveMargin.top += margin.top;
			mEffectiveMargin.right += margin.right;
			mEffectiveMargin.bottom += margin.bottom;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Skipped on the first layout, where the old size is zero. Afterwards the old
		// margin-adjusted center, taken from the old size, is mapped back to a location and
		// re-centered.
		if(oldw > 0 && oldh > 0) {
			final Point centerPoint = getCenterPointWithMargins(oldw, oldh);
			final IGeoPoint centerGeoPoint = getProjection().fromPixels(centerPoint.x, centerPoint.y, null);
			final Location centerLocation = LocationHelper.locationFromGeoPoint(centerGeoPoint);
			scrollToLocationNoAnimation(centerLocation);
			MightyLog.i("Restored center location: %s", LocationHelper.format(centerLocation));

			// Keep re-centering until the map actually shows the restored center.
			ThisApp.handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!isInScreenCenterWithTolerance(centerLocation)) {
						scrollToLocationNoAnimation(centerLocation);
						MightyLog.e("Restored center location ENSURED: %s", centerLocation);
						ThisApp.handler().postDelayedAndRemoveExisting(this, 50);
					}
				}
			}, 50);
		}

		// Listeners get the same sizes after the re-centering has started.
		for(OnSizeChangedListener listener : mSizeChangedListeners) {
			listener.onSizeChanged(w, h, oldw, oldh);
		}
    }

	public static interface OnSizeChangedListener {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	public void addSizeChangedListener(OnSizeChangedListener listener) {
		mSizeChangedListeners.add(listener);
	}

	public void removeSizeChangedListener(OnSizeChangedListener listener) {
		mSizeChangedListeners.remove(listener);
	}

    public boolean isInScreenCenterWithTolerance(Location location) {
	    return isInScreenCenterWithTolerance(location, SCREEN_CENTER_TOLERANCE_DP);
    }

	public boolean isInScreenCenterWithTolerance(Location location, int tolerancePixels) {
		if(location == null)
			return false;

		// The tolerance passes through dpToPixels and then degreesPerPixels, so it is compared as
		// degrees of longitude.
		float toleranceDegrees = degreesPerPixels(UIHelper.dpToPixels(tolerancePixels));
		double distance = LocationHelper.distance(location, getScreenCenterLocation());
		return distance <= toleranceDegrees;
	}

	private Point scratchPoint = new Point();

	/**
	 * Maps the map center to pixels relative to the screen rectangle, moves that point by px in
	 * both axes and converts it back. Returns only the longitude difference, in degrees. Reuses
	 * scratchPoint, so it assumes calls from one thread.
	 */
	public float degreesPerPixels(float px) {
		Projection projection = this.getProjection();
		IGeoPoint mapCenter = getMapCenter();

		projection.toPixels(mapCenter, scratchPoint);
		Rect screenRect = getScreenRect(null);
		scratchPoint.offset(-screenRect.left, -screenRect.top);
		scratchPoint.offset(Math.round(px), Math.round(px));
		int xMapOffset = projection
				.fromPixels(scratchPoint.x, scratchPoint.y)
				.getLongitudeE6() - mapCenter.getLongitudeE6();

		return (xMapOffset / 1E6f);
	}

	public void saveMapPanZoom() {
		// Only the view mode and zoom level are saved; the center is not.
		Settings.isFullView().set(mIsFullView);
		Settings.zoomLevel().set(getZoomLevel());
	}

	// ========
	// Full View vs. Local View manager
	// ========

	Rect mVisibleArea = new Rect();
	public Rect getVisibleArea() {
		// The same Rect is returned and overwritten on every call, in parent coordinates.
		mVisibleArea.set(getLeft(), getTop(), getRight(), getBottom());
		return mVisibleArea;
	}

	protected boolean isMyListener() {
		return this.mListener instanceof OnRNMapViewListener;
	}

	protected OnRNMapViewListener myListener() {
		return (OnRNMapViewListener)this.mListener;
	}

	public void updateIndex() {
		// Full view always updates its index; local view reloads only when its manager reports
		// that an update is due.
		if(isFullView()) {
			mFullViewManager.updateIndex();
		} else {
			if(mLocalViewManager.isTimeToUpdateIndex()) {
				mLocalViewManager.loadOverlayIndex();
			}
		}
	}

	// ===========================================================
	// Pinch Zoom
	// ===========================================================

	private static final double ZOOM_SENSITIVITY = 1.0;
	private static final double ZOOM_LOG_BASE_INV = 1.0 / Math.log(2.0);

	@Override
	public void selectObject(final Object obj, final MultiTouchController.PointInfo touchPoint) {
		// A null object marks the end of a pinch. The scale becomes a whole number of zoom steps:
		// round(log2(scale)). Scale 2 gives 1, scale 0.5 gives -1, and scale 1.3 gives about 0.38,
		// which rounds to 0.
		if (obj == null && mMultiTouchScale != 1) {
			int zoomDiff = Math.round((float)(Math.log(mMultiTouchScale) * ZOOM_LOG_BASE_INV * ZOOM_SENSITIVITY));
			if (isMyListener())
				myListener().onPinchToZoom(zoomDiff);
		}
	    super.selectObject(obj, touchPoint);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event){
		DetectTouchUtils.viewOnTouch("org.osmdroid", this, event);
		return super.dispatchTouchEvent(event);
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	public interface OnRNMapViewListener extends MapListener {
	    void resetPlayback();
		/**
		 * Receives the rounded zoom-step count from selectObject, not the raw scale.
		 */
		void onPinchToZoom(float scaleFactor);

	    void onFramesChanged();
		void onUserTouchedMap();
		void onLongClick(int x, int y);
		void onSingleClick(int x, int y);
	}

	protected void drawStationCoverage() {
	}
}
