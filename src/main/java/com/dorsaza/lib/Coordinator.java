/*
 * Maps latitude and longitude linearly onto a square pixel world that is 2^zoom tiles wide, with
 * the same pixels per degree on both axes and 360 degrees of height, and converts back again. Tile
 * size depends on a screen-derived scale that is computed once and cached in static fields shared
 * by every instance until resetScaling() is called. MapPoint and MapRect are inner classes bound
 * to their Coordinator, so their pixel results follow its zoom level, and CoordinatorCache
 * snapshots the values used for a conversion. CoordinatorEx changes the scale and origin so that a
 * given north-west corner lands at pixel (0,0).
 */
package com.dorsaza.lib;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.view.Display;
import android.view.WindowManager;

import com.fentavik.lib.MightyLog;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.util.appcontext.App;

@Deprecated
public class Coordinator {
	private static final int DEFAULT_TILE_HEIGHT = 256;
	private static final int DEFAULT_TILE_WIDTH = 256;
	/**
	 * -1 means not yet computed; resetScaling() restores it so the next call reads the settings
	 * and the display again.
	 */
	private static float CACHED_SCALE = -1;
	private static int CACHED_TILE_WIDTH = -1;
	private static int CACHED_TILE_HEIGHT = -1;

	protected int zoomLevel;
	
	public static void resetScaling(){
		CACHED_SCALE = -1;
		CACHED_TILE_WIDTH = -1;
		CACHED_TILE_HEIGHT = -1;
    }
	
	public Coordinator(int zoomLevel){
		this.zoomLevel = zoomLevel;
	}
	
	public int tileWidth(){
		if (CACHED_TILE_WIDTH < 0) {
			CACHED_TILE_WIDTH = (int) Math.round((DEFAULT_TILE_WIDTH * tileScale()));
		}
		return CACHED_TILE_WIDTH;
	}
	
	public int tileHeight(){
		if (CACHED_TILE_HEIGHT < 0){
			CACHED_TILE_HEIGHT = (int) Math.round((DEFAULT_TILE_HEIGHT * tileScale()));
		}
		return CACHED_TILE_HEIGHT;
	}


	public float tileScale() {
		if (CACHED_SCALE < 0) {
			CACHED_SCALE = getScaleForScreen();
			MightyLog.i("Coordinator.tileScale: " + CACHED_SCALE);
		}
		return CACHED_SCALE;
	}
	
	/**
	 * Returns one tile more than needed to cover size pixels: 256 gives 2 and 257 gives 3.
	 */
	public static int getTilesForSize(int size){
		return ((size - 1) / DEFAULT_TILE_WIDTH) + 2;
	}

	public boolean isStretched() {
		return tileScale() != 1f;
	}

	public static float getScaleForScreen()
	{
        if (!SettingsWrapperRadarNow.isFullViewScaling())
        {
            return 1.0f;
        }
        else if (SettingsWrapperRadarNow.isDebug())
        {
            return 1.5f;
        }
        else
        {
            WindowManager wm = (WindowManager) App.context().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            return getScaleFromTiles(display.getWidth(), display.getHeight(), 3, 5);
        }
	}

	public static boolean isNeedScaling() {
		WindowManager wm = (WindowManager) App.context().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
        return getScaleFromTiles(display.getWidth(), display.getHeight(), 3, 5) > 1;
	}

	/**
	 * Example: 1080x1920 with 3 and 5 tiles makes both tile counts 3, so tilesW is 512 and the
	 * scale is 1080/512 = 2.109375, which is rounded up to three decimals as 2.11; a short side of
	 * 512 or less gives 1.0.
	 */
	public static float getScaleFromTiles(int screenWidth, int screenHeight, int numOfTilesW, int numOfTilesH) {
		int min = Math.min(screenWidth, screenHeight);
		int max = Math.min(screenWidth, screenHeight);
		numOfTilesW = Math.min(numOfTilesW, numOfTilesH);
		numOfTilesH = Math.min(numOfTilesW, numOfTilesH);
		float tilesW = (numOfTilesW - 1) * DEFAULT_TILE_WIDTH;
		float tilesH = (numOfTilesH - 1) * DEFAULT_TILE_HEIGHT;


		float scaleW = min > tilesW ? min / tilesW : 1.0f;
		float scaleH = max > tilesH ? min / tilesW : 1.0f;

		float maxScale = Math.max(scaleW, scaleH);
		float round =(float) Math.ceil(maxScale * 1000) / 1000f;

		return round;
	}

	public int getZoomLevel(){
        return zoomLevel;
    }

	public void setZoomLevel(int zoom){
        zoomLevel = zoom;
    }
	
	/**
	 * At zoom 1 there are 2 tiles per side, so with 256-pixel tiles the world is 512 pixels wide
	 * and pixelsPerDegree() is 512/360.
	 */
	public int numberOfTiles(){
		return (int) Math.pow(2d, zoomLevel);
	}
	
	public int numberOfPixels(){
		return numberOfTiles() * tileWidth();
	}
	
	public float pixelsPerDegree(){
		return numberOfPixels() / 360f;
	}
	
	public class MapScale{
		public double scaleY;
		public double scaleX;
		public Location location;
    }

	/**
	 * Divides pixels per degree by the miles spanned by one degree north and one degree east of
	 * the location, giving pixels per mile on each axis; location must not be null.
	 */
	public MapScale pixelsPerMile(Location location) {
		MapScale ms = new MapScale();
		ms.location = location;
		double dist = distanceInMiles(location.getLatitude(), location.getLongitude(), location.getLatitude()+1, location.getLongitude());
		ms.scaleY = pixelsPerDegree() / dist;
		
		double dist2 = distanceInMiles(location.getLatitude(), location.getLongitude(), location.getLatitude(), location.getLongitude()+1);
		ms.scaleX = pixelsPerDegree() / dist2;
		return ms;
    }

	/**
	 * Haversine great-circle distance on a sphere of radius 3958 miles, where one degree of
	 * latitude comes to about 69.08 miles. Taking absolute differences does not change the result,
	 * because the sines are squared.
	 */
	public static double distanceInMiles(double lat1, double lon1, double lat2, double lon2) {
    	final double R = 3958; // Earth radius in miles

    	double dLat = Math.toRadians(Math.abs(lat2-lat1));
    	double dLon = Math.toRadians(Math.abs(lon2-lon1));
    	lat1 = Math.toRadians(lat1);
    	lat2 = Math.toRadians(lat2);

    	double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
    		        Math.sin(dLon/2) * Math.sin(dLon/2) * Math.cos(lat1) * Math.cos(lat2); 
    	double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
    	double d = R * c;
    	return d;
    }
	
	
	// Caches values to increase performance
	public class CoordinatorCache{
		/**
		 * Calls the possibly overridden numberOfPixels() and pixelsPerDegree() once, so a cache
		 * built by a CoordinatorEx carries its values; the cache becomes stale if the zoom level
		 * changes after it is built.
		 */
		public CoordinatorCache(){
			numberOfPixels = numberOfPixels();
			pixelsPerDegree = pixelsPerDegree();
        }

		int numberOfPixels;
		float pixelsPerDegree;
		
	} 
	
	public Point location2pixels(Location location){
		return location2pixels(location.getLatitude(), location.getLongitude());
	}
	public final Point location2pixels(double lat, double lng){
		return location2pixels(lat, lng, new CoordinatorCache());
	}
	/**
	 * With zoom 1 and scale 1, lat 45 and lng 90 give y = 256 - 64 = 192 and x = 256 + 128 = 384,
	 * while latitude 0 and longitude 0 sit at the centre.
	 */
	protected Point location2pixels(double lat, double lng, CoordinatorCache cache){
		int y = cache.numberOfPixels / 2 - (int)Math.round(lat * cache.pixelsPerDegree);
		int x = cache.numberOfPixels / 2 + (int)Math.round(lng * cache.pixelsPerDegree);
		return new Point(x, y);
	}
	
	public Point location2tile(double lat, double lng){
		Point p = location2pixels(lat, lng);
		return new Point((int) Math.floor(p.x / tileWidth()), (int) Math.floor(p.y / tileHeight()));
	}
	
	public CoordinatorCache getCache() {
		return new CoordinatorCache();
    }

	public MapPoint getPoint(Location location) {
		return getPointByLatLng(location.getLatitude(), location.getLongitude());
    }

	public MapPoint getPointByLatLng(double lat, double lng) {
		MapPoint p = new MapPoint();
		p.lat = lat;
		p.lng = lng;
		return p;
    }

	public class MapPoint{
		public double lat;
		public double lng;

		public Coordinator getCoordinateConverter() {
			return Coordinator.this;
        }

		public Point getPixelsPoint() {
			return location2pixels(this.lat, this.lng);
        }

		public Point getPixelsPoint(CoordinatorCache cache) {
			return location2pixels(lat, lng, cache);
        }

		/**
		 * Straight-line distance in degrees, treating a degree of latitude and a degree of
		 * longitude as equal; it is not a distance in miles.
		 */
		public float distance(MapPoint point) {
			return (float) Math.sqrt(Math.pow((this.lat - point.lat), 2) + Math.pow((this.lng - point.lng), 2));
        }

		public float x(){
			return lng2normX(this.lng);
        }

		public float y(){
			return lat2normY(this.lat);
        }

		public Location asLocation() {
			Location l=new Location(LocationManager.NETWORK_PROVIDER);
			l.setLatitude(lat);
			l.setLongitude(lng);
			return l;
        }

    }

	public MapPoint getPointByPixels(int px, int py) {
		
		// Inverse of location2pixels without rounding: py 192 at zoom 1 gives 180 - 135 = 45.
		float lat = 180 - py / pixelsPerDegree();
		float lng = -180 + px / pixelsPerDegree();
		MapPoint p = new MapPoint();
		p.lng = lng;
		p.lat = lat;
		return p;
    }

	/**
	 * The from pair is the north-west corner and the to pair the south-east; getPixelsRect yields
	 * a well-ordered Rect only when nlat >= slat and wlng <= elng.
	 */
	public MapRect getRectByLatLng(float fromLng, float fromLat, float toLng, float toLat) {
		MapRect r = new MapRect();
		r.wlng = fromLng;
		r.nlat = fromLat;
		r.elng = toLng;
		r.slat = toLat;
		return r;
    }

	// Coordinates: lat/lng (west,east,north,south) and px (x,y)
	public class MapRect { 
		public float elng;
		public float wlng;
		public float nlat;
		public float slat;
		public Coordinator getCoordinator() {
			return Coordinator.this;
        }
		public Rect getPixelsRect() {
			CoordinatorCache cache = new CoordinatorCache();
			Point p1 = location2pixels(this.nlat, this.wlng, cache);
			Point p2 = location2pixels(this.slat, this.elng, cache);
			return new Rect(p1.x, p1.y, p2.x, p2.y);
        }	
		public Rect getPixelsRect(CoordinatorCache cache) {
			Point p1 = location2pixels(this.nlat, this.wlng, cache);
			Point p2 = location2pixels(this.slat, this.elng, cache);
			return new Rect(p1.x, p1.y, p2.x, p2.y);
        }
		public MapPoint center() {
			MapPoint p = new MapPoint();
			p.lng = centerLng(); 
			p.lat = centerLat();
			return p;
        }	
		public float centerLng() { return (this.wlng + this.elng) / 2f;	}
		public float centerLat() { return (this.nlat + this.slat) / 2f; }
	}
	
	
	/**
	 * Normalised coordinates on the same 360-degree square: lat 45 gives 0.375, matching y 192 of
	 * 512 pixels at zoom 1, and normX2lng and normY2lat undo these.
	 */
	public static float lat2normY(double lat){ return ((float)(180 - lat) / 360); }
	public static float lng2normX(double lng){ return ((float)(lng + 180) / 360); }
	
	public static double normX2lng(double x) { return x * 360 - 180; }
	public static double normY2lat(double y) { return 180 - y * 360; }
	
	
	
	public static class CoordinatorEx extends Coordinator {
		
		// affine transformations
		
		
		private float slat;
		private float nlat;
		private float elng;
		private float wlng;
		private int width;
		protected int height;

		public CoordinatorEx (float nlat, float wlng, float slat, float elng, int width, int height, int zoomLevel) {
			super(zoomLevel);
			
			this.nlat = nlat;
			this.wlng = wlng;
			this.slat = slat;
			this.elng = elng;
			this.width = width;
			this.height = height;
        }
		
		/**
		 * At zoom 0 the longitude span fills width pixels, so -100 to -80 across 800 pixels gives
		 * 40 pixels per degree, doubled at each zoom level. Equal longitudes return 1 instead of
		 * dividing by zero.
		 */
		public float pixelsPerDegree() { 
			
			if (elng == wlng) { 
				return 1;
			}
			return (width / Math.abs(elng - wlng)) * (float) Math.pow(2, zoomLevel) * scale();
        }
		
		public int numberOfPixels(){
			return (int) (180 * pixelsPerDegree() * 2);
		}

		
		protected float scale() {
        	return 1;
        }
		
		/**
		 * Subtracting the base position of (nlat, wlng) moves that corner to (0,0), so x becomes
		 * ppd*(lng - wlng) and y becomes ppd*(nlat - lat). The cache must come from this instance,
		 * and the compound assignment truncates the float result back to int.
		 */
		public Point location2pixels(double lat, double lng, CoordinatorCache cache){
			Point p = super.location2pixels(lat, lng, cache);
			p.x -= cache.pixelsPerDegree * (wlng + 180); 
			p.y -= cache.pixelsPerDegree * (180 - nlat);
			return p;
		}
		
		public MapPoint getPointByPixels(int px, int py) {
			
			float lat = nlat - py / pixelsPerDegree();
			float lng = wlng + px / pixelsPerDegree();
			MapPoint p = new MapPoint();
			p.lng = lng;
			p.lat = lat;
			return p;
	    }
	}
	
}
