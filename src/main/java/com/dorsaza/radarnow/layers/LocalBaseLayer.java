/*
 * Renders one radar station's local view as a stack of images: a base map, a series of timed radar
 * frames, station and favorite markers, a top overlay and a temperature map. The chosen product
 * picks a provider object that supplies the index-file URL, map URLs and cache key names. A
 * refresh task fetches the station's index text, parses each line into a StationOverlayRecord and
 * rebuilds the list of frame cache keys. getDownloadWorkers then queues the base and top maps,
 * every frame and NOAA fallback maps into ImageSupervisor, and drawing reads the bitmaps back by
 * those keys. Pixel size and the coordinator are both derived from a 600x550 reference area scaled
 * to the visible view and doubled per zoom step.
 */
package com.dorsaza.radarnow.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;

import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.fentavik.lib.URLStream;
import com.dorsaza.RadarNowApp;
import com.dorsaza.lib.Coordinator;
import com.dorsaza.lib.Coordinator.CoordinatorEx;
import com.dorsaza.lib.Coordinator.MapPoint;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.ClientConsts;
import com.dorsaza.radarnow.MapRoute;
import com.dorsaza.radarnow.RadarStation;
import com.dorsaza.radarnow.RadarStation.RadarStationDistance;
import com.dorsaza.radarnow.RegistrationManager;
import com.dorsaza.radarnow.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.UpgradeManager;
import com.dorsaza.radarnow.images.DownloadWorkerMonitor;
import com.dorsaza.radarnow.images.DownloadWorkerMonitor.DownloadWorkerDelegate;
import com.dorsaza.radarnow.images.ImageSupervisor;
import com.dorsaza.radarnow.images.SDCardCache;
import com.dorsaza.radarnow.images.SDCardCache.CacheKey;
import com.dorsaza.radarnow.images.SDCardCache.LongCacheKey;
import com.dorsaza.radarnow.images.SDCardCache.ShortCacheKey;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class LocalBaseLayer extends AbsMapLayer
{
	// Reference size of the local view map in pixels
	private static final int WIDTH = 600;
	private static final int HEIGHT = 550;

	/**
	 * Seven title string resources, listed in the same order as the seven Products constants.
	 */
	public final static int[] productNames = new int[]{
		R.string.title_short_range_radar,
		R.string.title_long_range_radar,
		R.string.title_product_reflectivity_composite,
		R.string.title_product_velocity_storm_relative,
		R.string.title_product_velocity_base,
		R.string.title_product_rainfall_1hour,
		R.string.title_product_rainfall_total
	};

	/**
	 * Ordinals are persisted through SettingsWrapperRadarNow, so reordering or inserting constants
	 * changes what previously saved values select.
	 */
	public static enum Products {shortRange, longRange, composite,velocityStormRelative,velocityBase,rainfall1hour,rainfallTotal};

	@Override
	public String getName() {
		// Used as the prefix of every log line from this layer; "L" or "S" follows the provider
		// chosen at construction.
		return "Local View of " + (station() != null ? station().id : "unknown") + ", #" + id() + ", " + (isLongRange() ? "L" : "S");
	}

	/**
	 * Inner class, so station() and getZoomLevelForServer() resolve against the enclosing layer;
	 * subclasses change behaviour only by overwriting these fields in their constructors.
	 */
	abstract class AbsMapLayerConstProvider
	{
		/**
		 * The %s receives the station id in lower case, see getStationOverlayURL.
		 */
		String _indexUrl = "http://radar.weather.gov/%s_N0R_overlayfiles.txt";
		/**
		 * Filled with the balancer id and the current registration's folder by getMapsURLPrefix.
		 */
		String _radarNowUrl = "http://sc%d.maps-host.example/local/%s/";
		/**
		 * For a station id "ABC" at server zoom 1 this gives "ABC_1.png", and the cache key
		 * becomes "LV_ABC_1.png".
		 */
		String _radarNowUrlMaskTop = "%s_%d.png";
		String _radarNowUrlMaskBase = "%s.jpg";
		Products _product = Products.shortRange;
		
		protected String getMapsURLPrefix()
		{
			return String.format(_radarNowUrl, RadarNowApp.balancerId(), RegistrationManager.currentRegistration().folder() );			
		}
		
		protected String getBaseLayerKey()
		{
			// The key holds only the file name, without balancer id or folder, so the same image
			// fetched from another server maps to the same cache entry.
			return "LV_"+String.format(_radarNowUrlMaskBase, station().id);
		}

		protected String getBaseLayerURL()
		{
			return getMapsURLPrefix() + String.format(_radarNowUrlMaskBase, station().id);
		}

		protected String getTopLayerKey()
		{
			// Server zoom is capped at 2, so every zoom level above 2 shares one top-layer key and
			// URL.
			return "LV_"+String.format(_radarNowUrlMaskTop, station().id, getZoomLevelForServer());
		}

		protected String getTopLayerURL()
		{
			return getMapsURLPrefix() + String.format(_radarNowUrlMaskTop, station().id, getZoomLevelForServer());
		}

		public String getStationOverlayURL()
		{
			return String.format(_indexUrl, station().id.toLowerCase());
		}

		public abstract boolean isLongRange();
		
		public Products getProduct()
		{
			return _product;
		}
		
		/**
		 * Added to the temperature map zoom in getTemperatureZoom; only the long-range provider
		 * changes it.
		 */
		public int temperatureZoomAdjustment()
		{
			return 0;
		}
	}

	/**
	 * Keeps all defaults: the N0R index and the map masks without the "_L" suffix.
	 */
	class ShortRangeConstProvider extends AbsMapLayerConstProvider
	{
		ShortRangeConstProvider()
		{
			super();
		
		}

		@Override
		public boolean isLongRange() {
			return false;
		}
	}

	/**
	 * This and the following short-range variants only swap the index URL and product, so they
	 * share the short-range base and top maps.
	 */
	class ShortRangeConstProviderNCR extends ShortRangeConstProvider
	{
		public ShortRangeConstProviderNCR()
		{
			_indexUrl = "http://radar.weather.gov/%s_NCR_overlayfiles.txt";
			_product = Products.composite;
		}
		
	}
	
	class ShortRangeConstProviderN0S extends ShortRangeConstProvider
	{
		public ShortRangeConstProviderN0S()
		{
			_indexUrl = "http://radar.weather.gov/%s_N0S_overlayfiles.txt";
			_product = Products.velocityStormRelative;
		}		
	}
	class ShortRangeConstProviderN0V extends ShortRangeConstProvider
	{
		public ShortRangeConstProviderN0V()
		{
			_indexUrl = "http://radar.weather.gov/%s_N0V_overlayfiles.txt";
			_product = Products.velocityBase;
		}		
	}
	
	
	class ShortRangeConstProviderN1P extends ShortRangeConstProvider
	{
		public ShortRangeConstProviderN1P()
		{
			_indexUrl = "http://radar.weather.gov/%s_N1P_overlayfiles.txt";
			_product = Products.rainfall1hour;
		}		
	}
	
	class ShortRangeConstProviderNTP extends ShortRangeConstProvider
	{
		public ShortRangeConstProviderNTP()
		{
			_indexUrl = "http://radar.weather.gov/%s_NTP_overlayfiles.txt";
			_product = Products.rainfallTotal;
		}		
	}
	
	
	
	
	/**
	 * Uses "_L" masks, e.g. "ABC_L.jpg" and "ABC_L_1.png", and lowers the temperature zoom by one.
	 */
	class LongRangeConstProvider extends AbsMapLayerConstProvider
	{
		public LongRangeConstProvider()
		{
			_indexUrl = "http://radar.weather.gov/%s_N0Z_overlayfiles.txt";
			_radarNowUrlMaskTop = "%s_L_%d.png";
			_radarNowUrlMaskBase = "%s_L.jpg";
			_product = Products.longRange;
		}

		@Override
		public boolean isLongRange()
		{
			return true;
		}
		
		@Override
		public int temperatureZoomAdjustment() {
			return -1;
		}
	}	
	
	private RadarStation _radarStation;

	/**
	 * Field initializers, including the default long-range provider, run before this body, so
	 * initializeWithProduct always replaces that default.
	 */
	public LocalBaseLayer(RadarStation station, Products product)
	{
		_radarStation = station;
		initializeWithProduct(station, product);
		
		MightyLog.i(getName()+": Using product " + product);
	}

	public LocalBaseLayer(RadarStation station)
	{
		// The stored setting is taken as a Products ordinal.
		this(station, Products.values()[SettingsWrapperRadarNow.getRadarProduct()] );
	}

	@Override
	public AbsMapLayer.AbsRefreshMapTask newRefreshThread() {
		// Results need no separate save step because internalRun writes the parsed index and frame
		// keys straight into this layer's fields.
		return new LoadLocalStationOverlaysIndex() {
			@Override
			protected void onSaveRefreshResults() {
			}
		};
	}
	
	// index of radar layers
	public List<StationOverlayRecord> _overlayIndex = new ArrayList<StationOverlayRecord>();

	// keys of bitmaps for efficient lookup
	protected List<CacheKey> _radarKeys = new ArrayList<SDCardCache.CacheKey>();

	// cache key for base bitmap
	protected CacheKey _baseKey;
	
	// cache key for top map overlay bitmap
	protected CacheKey _topKey;
	
	// cache key for base bitmap NOAA version if necessary
	protected CacheKey _baseKeyNOAA;
	
	// cache key for top map overlay bitmap NOAA version if necessary
	protected CacheKey _topKeyNOAA;
	
	// long range or short range for DEFAULT MAPS
	protected AbsMapLayerConstProvider _constProvider = new LongRangeConstProvider();
	
	List<String> _loadingMapsFor = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Chooses the provider for a product and writes the product actually used back to settings, so
	 * a downgraded choice stays downgraded on the next start.
	 */
	private void initializeWithProduct(RadarStation station, Products product) {
		// At startup enforce settings and restrictions

		if (!UpgradeManager.checkIfAllowLongRangeRadar(null, false) && product != Products.shortRange)
		{
			product = Products.shortRange;
		}

		switch (product)
		{
			case shortRange:
				_constProvider = new ShortRangeConstProvider();
				break;
			case longRange:
				// For short-range-only stations a short-range provider is used, yet the saved
				// product stays longRange, so getProduct() then reports shortRange.
				_constProvider = station.isShortRangeOnly ? new ShortRangeConstProvider() : new LongRangeConstProvider();
				break;
			case composite:
				_constProvider = new ShortRangeConstProviderNCR();
				break;
			case velocityStormRelative:
				_constProvider = new ShortRangeConstProviderN0S();
				break;			
			case velocityBase:
				_constProvider = new ShortRangeConstProviderN0V();
				break;
			case rainfall1hour:
				_constProvider = new ShortRangeConstProviderN1P();
				break;
			case rainfallTotal:
				_constProvider = new ShortRangeConstProviderNTP();
				break;
			default:
				_constProvider = new ShortRangeConstProvider();
				break;

		}
		// Products ordinals are used as ids, so they can be saved and restored directly.
		SettingsWrapperRadarNow.setRadarProduct(product.ordinal());
	}




	@Override
	public String getWindowTitle()
	{
		String title = String.format(ThisApp.context().getString(R.string.title_local_view), station().getFullName());
		return title;
	}

	@Override
	public void getDebugInfo(List<String> lines)  {
		LayerTasksExecutor.StartedTaskId.getDebugInfo(lines);
		super.getDebugInfo(lines);
	}

	public boolean isLongRange()
	{
		return _constProvider.isLongRange();
	}
	
	public Products getProduct()
	{
		return _constProvider.getProduct();
	}

	@Override
	public int getTemperatureZoom(int zoom) {
		// Example: zoom 1 gives 5 for short range and 4 for long range.
		return zoom+4 + _constProvider.temperatureZoomAdjustment();
	}

	@Override
	public boolean isDrawLoadingScreen() {
		// Each image counts as present if either its primary or its NOAA key yields a bitmap.
		return getBaseImage() == null || getTopImage() == null;
	}

	/**
	 * Draw order is the stacking order: base map, current radar frame, favorites, stations, top
	 * overlay, temperature map, then the optional route, each painted over the previous ones.
	 */
	@Override
	public void onDraw(View view, Canvas canvas, int zoom) {
		super.onDraw(view, canvas, zoom);
		
		int idx = getCurrentRadarLayerIndex();
		Bitmap bmp = getLayerImageForIndex(idx);
	
		drawBitmap(canvas, zoom, SettingsWrapperRadarNow.getBaseOpacity(), getBaseImage(), true);

		drawBitmap(canvas, zoom, SettingsWrapperRadarNow.getRadarOpacity(), bmp, true);

 		drawFavorites(canvas);

		drawRadarStations(canvas, zoom);

		// draw top overlay image
		drawBitmap(canvas, zoom, SettingsWrapperRadarNow.getTopOpacity(), getTopImage(), true);
 
		drawTemperatureMap(canvas, zoom);
		

		if (SettingsWrapperRadarNow.isTravelEmulation())
		{
			// With travel emulation on, the demo route is rebuilt and read again on every draw.
			MapRoute mr = new MapRoute(coordinator());
			mr.readDemoRoute();
			drawRoute(canvas, mr);			
		}
	}

	@Override
	public void drawBlankLoadingScreen(View view, Canvas canvas) {
		Rect r = new Rect();
		view.getLocalVisibleRect(r);

		Paint bgpaint = new Paint();
		bgpaint.setColor(Color.BLACK);
		bgpaint.setStrokeWidth(0);

		canvas.drawRect(r, bgpaint);

		String text = Rx.string(R.string.msg_loading_);

		Paint fpaint = new Paint();
		fpaint.setTextSize((float)25);
		fpaint.setColor(Color.WHITE);
		fpaint.setAntiAlias(true);
		fpaint.setSubpixelText(true);

		float len = fpaint.measureText(text);

		// The y value is the text baseline, so the label sits just above the vertical centre.
		canvas.drawText(text, r.centerX() - len/2, r.centerY(), fpaint);
	}
	
	// Base image, falling back to the NOAA version
	public Bitmap getBaseImage()
	{
		// The primary map is preferred; the NOAA key is only set by getDownloadWorkers while the
		// primary key is still null.
		Bitmap r =null;
		r= ImageSupervisor.instance().getBitmap(_baseKey);
		if (r==null)
			r=ImageSupervisor.instance().getBitmap(_baseKeyNOAA);
		
		return r;
	}
	
	// Top image, falling back to the NOAA version
	public Bitmap getTopImage()
	{
		Bitmap r =null;
		r = ImageSupervisor.instance().getBitmap(_topKey);
		if (r==null)
			r=ImageSupervisor.instance().getBitmap(_topKeyNOAA);
		return r;
	}
	
	/**
	 * Returns null when idx is past the key list or the frame bitmap is not in memory; the lock is
	 * shared with populateRadarKeys so the list is not cleared during the lookup.
	 */
	public Bitmap getLayerImageForIndex(int idx)
	{
		Bitmap b=null;

		synchronized(_radarKeys)
		{
			if (idx < _radarKeys.size())
			{
				CacheKey k = _radarKeys.get(idx);

				b = ImageSupervisor.instance().getBitmap(k);
			}

			return b;
		}
	}
	
	/**
	 * Stretches the whole bitmap over the layer's full pixel size at this zoom, anchored at the
	 * origin; opacity is an alpha from 0 to 255.
	 */
	protected void drawBitmap(Canvas canvas, int zoom, int opacity, Bitmap bitmap, boolean trySmooth) {

		if(bitmap!=null)
		{
       
			Rect src = new Rect(0,0,bitmap.getWidth(), bitmap.getHeight());
			Rect dst = new Rect(0, 0, getPixelsWidth(zoom),  getPixelsHeight(zoom));

			// The smooth path goes through a dithered BitmapDrawable, used only when the debug
			// smoothing setting is on.
			if (trySmooth && SettingsWrapperRadarNow.debugIsSmoothScaling())
			{
				BitmapDrawable drawable = new BitmapDrawable(bitmap); 
				drawable.setDither(true);
				drawable.setBounds(dst);
				drawable.setAlpha(opacity);
				drawable.draw(canvas);
			}
			else
			{
				Paint paint = new Paint();

				paint.setAlpha(opacity);
				canvas.drawBitmap(bitmap, src,	dst, paint);
			}
		}

	}
	
	@Override
	protected int[] getRangeRings() {
		// One ring set per zoom level; zooms outside the collection fall back to the parent's
		// rings.
		int zoom = coordinator().getZoomLevel();
		if (zoom<0 || zoom>=getRangeRingsCollection().length)
			return super.getRangeRings();
		
		return getRangeRingsCollection()[zoom];
	}

	@Override
	public void releaseBuffers(boolean final_) {
		// Clearing the keys makes isDrawLoadingScreen true again and lets getDownloadWorkers queue
		// the NOAA maps again, since it checks for null keys.
		synchronized(_tileBuffer)
		{
			_baseKey=null;
			_topKey=null;
			_baseKeyNOAA=null;
			_topKeyNOAA=null;
		}

		super.releaseBuffers(final_);
	}

	@Override
	public int getRadarLayerCount() {
		// No frames are reported until both maps are available, even if frame keys exist.
		return isDrawLoadingScreen() ? 0 : _radarKeys.size();
	}

	@Override
	public boolean canShowLayer(int idx) {
		Bitmap bmp = getLayerImageForIndex(idx);
		
		return bmp != null;
	}

	@Override
	public String getCurrentRadarLayerToken() {
		// Returns "" when the index is shorter than the current frame position, e.g. right after a
		// refresh produced fewer frames.
		return _overlayIndex.size() <= getCurrentRadarLayerIndex() ? "" : _overlayIndex.get(getCurrentRadarLayerIndex()).getTime();
	}

	@Override
	public String getCurrentRadarLayerTitle() {
		String s = "";
		if (_overlayIndex.size() > getCurrentRadarLayerIndex())
		{
			StationOverlayRecord r = _overlayIndex.get(getCurrentRadarLayerIndex());
			s =r.getLocalTime();
		}
		
		return s;
	}

	@Override
	public boolean isAllowSwitchingToGlobalView() {
		return true;
	}

	@Override
	public RadarStation getFailedStation() {
		return station() != null && station().isWorking == false ? station() : super.getFailedStation();
	}

	@Override
	protected List<RadarStationDistance> getNearestRadarStations() {
		// A fresh zoom-1 coordinator makes the centre independent of the current zoom.
		MapPoint p = station().getCenterPoint(createCoordinator(1), isLongRange());
		return RadarStation.getNearestStations(p.lat, p.lng);
	}

	public RadarStation station() {
		return _radarStation;
	}

	@Override
	public int getPixelsWidth(int zoom) {
		// Worked example without a fixed registration resolution: a 480x800 visible area gives z1
		// 0.8 and z2 about 1.45, so with a debug stretch of 1 the scale is about 1.45 and the
		// reference width about 872; at zoom 1 the result is 2 x 872 = 1744. A fixed registration
		// width ignores zoom.
		int scale = (int) Math.pow(2, zoom);

		int w =0;

		if (RegistrationManager.currentRegistration().isLocalViewResolution())
			w = RegistrationManager.currentRegistration().localViewWidth();
		else{
			Rect va = view().getVisibleArea();
			w = scale * Math.max(va.width(), (int) (getScale() * WIDTH));
		}
		
		return w;
	}

	@Override
	public int getPixelsHeight(int zoom) {
		int scale = (int) Math.pow(2, zoom);
		int h = 0;


		if (RegistrationManager.currentRegistration().isLocalViewResolution())
			h = RegistrationManager.currentRegistration().localViewHeight();
		else{
			Rect va = view().getVisibleArea();
			h = scale * Math.max(va.height(), (int) (getScale() * HEIGHT));
		}
		
		return h;
	}

	/**
	 * Starts from the debug stretch factor and raises it just enough for the 600x550 reference
	 * area to cover the visible area in both directions.
	 */
	protected float getScale() {
		float scale = (float)SettingsWrapperRadarNow.debugStretchMap();
		
		Rect va = view().getVisibleArea();
		float z1 = (float)va.width() / WIDTH;
		float z2 = (float)va.height() / HEIGHT;
		
		float z = Math.max(z1, z2);
		if (z>scale) 
			scale = z;
		
		return scale;
	}

	@Override
	public Coordinator createCoordinator(int zoom) {
		// The four bounds come from the station's long-range or short-range box, matching the
		// provider.
		float nlat = isLongRange() ? station().nlat_long : station().nlat_short;
		float wlng = isLongRange() ? station().wlng_long : station().wlng_short;
		float slat = isLongRange() ? station().slat_long : station().slat_short;
		float elng = isLongRange() ? station().elng_long : station().elng_short;

		// Overriding scale() keeps the coordinator tied to the live view size instead of a value
		// captured here.
		CoordinatorEx coordinator = new CoordinatorEx(nlat, wlng, slat, elng, WIDTH, HEIGHT, zoom)
		{
			@Override
			protected float scale() {
				return LocalBaseLayer.this.getScale();
			}
		};

		return coordinator;
	}

	@Override
	public void saveMapPanZoom() {
		super.saveMapPanZoom();

		// Stores enough to reopen this local view later: the mode flag, the zoom and the station
		// id.
		SettingsWrapperRadarNow.setLocalView(true);
		SettingsWrapperRadarNow.setLocalViewMapZoom(getZoomLevel());
		SettingsWrapperRadarNow.setMapStationId(station().id);
	}

	@Override
	public void restoreMapPanZoom(Location targetLocation) {
		super.restoreMapPanZoom(targetLocation);

		// The saved zoom is applied first; the screen is centred on the station only when no
		// target location is given.
		setZoomLevel(SettingsWrapperRadarNow.getLocalViewMapZoom());

		if (targetLocation == null)
		{
			MapPoint center = station().getCenterPoint(coordinator(), isLongRange());
			view().setScreenCenterLocation(center.asLocation());
		}
	}

	/**
	 * One line of the station index file split on spaces; the IDX constants are token positions,
	 * with positions 1 to 7 forming the frame date and time.
	 */
	public class StationOverlayRecord
	{
		protected final int IDX_UTC_TIME = 1;
		protected final int IDX_UTC_TIME_FIRST = 1;
		protected final int IDX_UTC_TIME_LAST = 7;
		protected final int IDX_TOPO_NAME = 8;
		protected final int IDX_RADAR_NAME = 9;
		protected final int IDX_HIGHWAYS_NAME = 12;

		private String[] _tokens;
		Products _product = Products.shortRange;

		protected StationOverlayRecord(String[] tokens, Products product)
		{
			_tokens = tokens;
			_product = product;
		}

		@Override
		public boolean equals(Object o) {
			// Equality by cache key string, i.e. product, station id and date/time, is what lets
			// parse detect frames dropped from a new index.
			return o instanceof StationOverlayRecord ? getCacheKeyString().equals( ((StationOverlayRecord)o).getCacheKeyString() ) : super.equals(o);
		}

		@Override
		public int hashCode() {
			return getCacheKeyString().hashCode();
		}

		public String getToken(int idx, boolean replaceComma, String def)
		{
			// Missing positions yield def, and replaceComma strips every comma from the token.
			String s = _tokens.length > idx ? _tokens[idx] : def;

			return replaceComma && s != null ? s.replace(",", "") : s;
		}

		public String getTime()
		{
			return getToken(IDX_UTC_TIME, true, "").replace("\"", "");
		}

		public String getDateTimeString()
		{
			List<String> comps = new ArrayList<String>();

			// Lines shorter than eight tokens just produce a shorter date string.
			for (int i = IDX_UTC_TIME_FIRST; i <= IDX_UTC_TIME_LAST; i++)
			{
				if (_tokens.length > i)
				{
					comps.add(_tokens[i]);
				}
			}

			return TextUtils.join(" ", comps).replace("\"", "");
		}

		public String getLocalTime()
		{
			return convertStationTime2LocalTime(getDateTimeString());
		}

		public String getTopoName()
		{
			// The topo token carries an "overlay=" prefix that is removed to leave the path used
			// in the NOAA base map URL.
			return getToken(IDX_TOPO_NAME, true, "").replace("overlay=", "");
		}

		public String getRadarName()
		{
			return getToken(IDX_RADAR_NAME, true, "");
		}

		public String getCacheKeyString() {
			// For product shortRange and station "ABC" this starts "local_radar_shortRangeABC_",
			// followed by the joined date/time.
			return "local_radar_"+_product+station().id+"_" + getDateTimeString();
		}

		public CacheKey cacheKey() {
			CacheKey key = new ShortCacheKey(getCacheKeyString());
			return key;
		}

		public String getHighwaysName() {
			return getToken(IDX_HIGHWAYS_NAME, true, "");
		}
	}

	abstract class LoadLocalStationOverlaysIndex extends AbsMapLayer.AbsRefreshMapTask
	{
		public LoadLocalStationOverlaysIndex()
		{
			super("j");
		}

		/**
		 * Rebuilt in index order, so position i in _radarKeys always matches position i in
		 * _overlayIndex.
		 */
		private void populateRadarKeys()
		{
			synchronized(_radarKeys)
			{
				_radarKeys.clear();

				for (StationOverlayRecord rec : _overlayIndex)
				{
					CacheKey key = rec.cacheKey();
					_radarKeys.add(key);
				}
			}
		}

		@Override
		protected void internalRun() {

			boolean success = false;
			// Up to ten fetches back to back with no pause; a reply longer than five characters
			// counts as a success.
			int attempts=10;
			int i =0;

			String text = null;


			MightyLog.i(LocalBaseLayer.this.getName()+": Start loading overlay index for station " + station().id);
			Timing timing = new Timing();
			for(i = 0; i < attempts; i++)
			{
				String mapUrl = _constProvider.getStationOverlayURL();
				text = URLStream.readURLAsString(mapUrl);
				timing.checkpoint();
				
				success = (text != null && text.length() > 5 ? true : false);
				int sz = success ? text.length() : 0; 
				
				MightyLog.i(LocalBaseLayer.this.getName()+": Overlay index sized " + sz + " bytes, loaded in " + timing + " ms, " + "attempt " + (i+1) + " of " + attempts + " ");
				
				if (success)
					break;				
			}

			if (success == false)
			{
				MightyLog.i(LocalBaseLayer.this.getName()+": WARNING: Could not read index file from station " + station().id + " in " + attempts + " attempts.");
			}

			// Only a reply that passed the length check is parsed, so failed attempts keep the
			// current index and frames.
			if (success)
			{
				parseOverlayIndex(text);
				populateRadarKeys();
			}

			// Outside autoplay the view jumps to the last frame after every refresh, even when the
			// fetch failed.
			if (isAutoplay() == false)
			{
				LocalBaseLayer.this.gotoLastChildLayer();
			}

			notifyLayerUpdate();
		}

		private void parseOverlayIndex(String stringToParse) {
			// Bytes use the platform default charset, the same one InputStreamReader decodes with
			// in parse.
			InputStream is = new ByteArrayInputStream(stringToParse.getBytes());
			parse(is, 0);
		}

		/**
		 * Lines with fewer than two tokens are dropped; splitting on a single space means repeated
		 * spaces create empty tokens that shift the IDX positions. On IOException the lines read
		 * so far still form the new index.
		 */
		private void parse(final InputStream in, final int skipLines) {
			List<StationOverlayRecord> newIndex = new ArrayList<StationOverlayRecord>();

			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			try {
				String line = null;
				String[] tokens = null;
				int lineCounter = 0;

				while ((line = reader.readLine()) != null) {
					if (lineCounter >= skipLines) {

						tokens = line.split(" ");

						for (int i = 0; i < tokens.length; i++) {
							tokens[i] = (tokens[i] != null) ? tokens[i].trim() : null;
						}

						if (tokens.length > 1) {
							StationOverlayRecord rec = new StationOverlayRecord(tokens, _constProvider.getProduct());
							newIndex.add(rec);
						}

					}
					lineCounter++;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Frames present in the old index but not the new one have their bitmaps released
			// after the swap.
			Set<Object> releasingCacheKeys = new HashSet<Object>();
			for (StationOverlayRecord rec : _overlayIndex)
			{
				if (newIndex.contains(rec) == false)
				{
					releasingCacheKeys.add(rec.cacheKey());
					MightyLog.i(LocalBaseLayer.this.getName()+": Releasing memory for layer: " + rec.getLocalTime() + ", exists: " + ImageSupervisor.instance().contains(rec.cacheKey()));
				}
			}

			// The list is replaced, not modified, so code still iterating the old list is not
			// disturbed.
			_overlayIndex = newIndex;
			ImageSupervisor.instance().releaseAll(releasingCacheKeys);
		}
	}

	/**
	 * Returns "" for empty input; on a parse failure the current time is used instead. The parsed
	 * time is formatted as UTC "HHmm" and converted by GenericUtils.
	 */
	public static String convertStationTime2LocalTime(final String stationTime)
	{
		String localTime = "";

		if (TextUtils.isEmpty(stationTime) == false)
		{
			SimpleDateFormat dfStation = new SimpleDateFormat("hh:mm a zzzz EEE MMM DD yyyy", Locale.US);
			Date parsedDate = new Date();
			try {
				parsedDate = dfStation.parse(stationTime);
			} catch (ParseException e) {
				MightyLog.i("ERROR: Could not parse layer date/time: " + stationTime + ", error: " + e.getMessage());
			}

			SimpleDateFormat dfUTC = new SimpleDateFormat("HHmm");
			dfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
			String utcTime = dfUTC.format(parsedDate);

			localTime = GenericUtils.convertUTC2LocalTime(utcTime);

		}

		return localTime;
	}

	/**
	 * Captures the server zoom when created; validate accepts a bitmap only if it is non-null and
	 * the server zoom is still the same, and only then records its key through saveCacheKey.
	 */
	abstract class LoadLocalViewMaps  extends DownloadWorkerMonitor.DownloadWorkerDelegate
	{
		protected int _zoomLevel =getZoomLevelForServer(); // loading may be slow; the result is ignored if the zoom has changed meanwhile

		public LoadLocalViewMaps(CacheKey key, String url,ImageSupervisor.ImageOwner owner)  {
			super(key, url, owner);
		}

		protected abstract void saveCacheKey(CacheKey key);
		protected abstract String getToken();

		@Override
		public boolean validate(Bitmap bmp)
		{
			if (bmp!=null && getZoomLevelForServer() == _zoomLevel )
			{
				saveCacheKey(key());
				return true;
			}
			MightyLog.i("Skipping bitmap: current zoom: " + LocalBaseLayer.this.getZoomLevel() + ", loaded for: " + _zoomLevel + ", bmp: " + (bmp != null));
			return false;
		}

	}

	/**
	 * Queues the primary maps first, then every frame from the last index entry backwards, then
	 * NOAA map fallbacks while the primary keys are unset.
	 */
	@Override
	public void getDownloadWorkers(DownloadWorkerMonitor monitor) {

		super.getDownloadWorkers(monitor);

		scheduleDownloadOfMaps(monitor);

		int count = _overlayIndex.size();
		StationOverlayRecord first = null;

		if (count>0)
		{
			// The last index entry supplies the topo and highways paths for the NOAA maps.
			first = _overlayIndex.get(count-1);
			List<StationOverlayRecord> cachingList= new ArrayList<StationOverlayRecord>(_overlayIndex);
			Collections.reverse(cachingList);
			// The counter drops from 2 to 1 and then 0 on the first two frames of the reversed
			// list, so exactly those two get priority.
			int latestFramesCount = 2;

			for (StationOverlayRecord r : cachingList)
			{
				String url = String.format("http://radar.weather.gov/%s", r.getRadarName());			
				
				DownloadWorkerDelegate worker = monitor.add(r.cacheKey(), url);

				// the latest frames get priority
				if (--latestFramesCount >= 0)
				{
					worker.setPriority(true);
				}
			}

			// TestHelper forces the NOAA downloads during tests even when a primary key is set.
			if (_baseKey == null || TestHelper.isInTests())
			{
				String url = String.format("http://radar.weather.gov/%s", first.getTopoName());
				_baseKeyNOAA  = new LongCacheKey(first.getTopoName());
				monitor.add(_baseKeyNOAA, url);
			}
			if (_topKey == null || TestHelper.isInTests())
			{
				String url = String.format("http://radar.weather.gov/%s", first.getHighwaysName());
				_topKeyNOAA=  new LongCacheKey(first.getHighwaysName());
				monitor.add(_topKeyNOAA, url);
			}

			setFullyLoaded(monitor.size()==0);
		}
		else
		{
			MightyLog.i(getName()+ ": Only map is available. No radar frames yet.");			
		}
	}

	/**
	 * Both workers use _tileBuffer as image owner and high priority; each saves its key only after
	 * validation succeeds.
	 */
	protected void scheduleDownloadOfMaps(final DownloadWorkerMonitor monitor) {
		// High priority
		DownloadWorkerDelegate worker = new LoadLocalViewMaps(new LongCacheKey(
				_constProvider.getBaseLayerKey()), _constProvider
				.getBaseLayerURL(), _tileBuffer) {
			@Override
			protected void saveCacheKey(CacheKey key) {
				// avoid releasing the bitmap that is being kept
				if (_baseKey != key) { 

					// release memory as soon as possible
					ImageSupervisor.instance().releaseBitmap(_baseKey);
					_baseKey = key;
				}
				MightyLog.i(LocalBaseLayer.this.getName()+ ": Loaded RN base layer, zoom = "
						+ LocalBaseLayer.this.getZoomLevel() + ", server zoom = "
						+ getZoomLevelForServer());
			}

			@Override
			protected String getToken() {
				return "base";
			}
		};
		worker.setPriority(true);
		monitor.add(worker);


		worker = new LoadLocalViewMaps(new LongCacheKey(
				_constProvider.getTopLayerKey()), _constProvider
				.getTopLayerURL(), _tileBuffer) {
			@Override
			protected void saveCacheKey(CacheKey key) {
				// avoid releasing the bitmap that is being kept
				if (_topKey != key) {
					ImageSupervisor.instance().releaseBitmap(_topKey);
					_topKey = key;
				}
				MightyLog.i(LocalBaseLayer.this.getName()+ ": Loaded RN top layer, zoom = "
						+ LocalBaseLayer.this.getZoomLevel() + ", server zoom = "
						+ getZoomLevelForServer());
			}

			@Override
			protected String getToken() {
				// The token includes the captured zoom, so top-layer workers for different zooms
				// stay distinct.
				return "top-" + _zoomLevel;
			}
		};
		worker.setPriority(true);
		monitor.add(worker);
	}

	/**
	 * Example: zoom 4 becomes 2, zoom 1 stays 1; there is no lower bound.
	 */
	protected int getZoomLevelForServer() {
		int z = getZoomLevel();
		if (z > 2)
			z = 2;
		return z;
	}

	@Override
	public int getMinZoom() {
		return ClientConsts.getLocalViewZoomMin();
	}

	@Override
	public int getMaxZoom() {
		return ClientConsts.getLocalViewZoomMax();
	}

	@Override
	public void onAfterZoom() {
		// Downloads are resubmitted because the top-layer key and URL depend on the server zoom.
		postSubmitDownloads(null);
	}

	@Override
	public Location getLocationForCurrentConditions() {
		// Device location is used only when it is available and this station is the nearest one;
		// otherwise the station's centre point is used.
		return RadarNowApp.app().isLocationAvailable() && station().isNearestStation(RadarNowApp.app().location()) ? RadarNowApp.app().location() : station().getCenterPoint(coordinator(), isLongRange()).asLocation();
	}

	@Override
	public boolean isAutoplay() {
		return SettingsWrapperRadarNow.isAutoplayLocalView();
	}

	@Override
	public void setPlayback(boolean val) {
		SettingsWrapperRadarNow.setAutoplayLocalView(val);
	}	
}
