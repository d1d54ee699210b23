/*
 * Holds radar station records, each with a short-range and a long-range lat/lng bounding box. The
 * records are loaded lazily into a shared static list and an upper-case id map the first time
 * stations() is called. The short-range file is read first and seeds the long-range bounds with
 * the short-range ones. The long-range file then overwrites the bounds of ids already known and
 * clears isShortRangeOnly, so the two parses must run in that order. Lookups by id, by state and
 * by nearest projected distance all go through stations(). Failure status is fetched in the
 * background and then applied by resetting every station to working and marking the ids listed in
 * the response.
 */
package com.dorsaza.radarnow;

import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.text.TextUtils;

import com.fentavik.lib.InputStreamTextParser;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ServerResult;
import com.fentavik.lib.URLStream;
import com.dorsaza.RadarNowApp;
import com.dorsaza.lib.Coordinator;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.ui.DebugHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class RadarStation {
	/**
	 * state() takes the second comma-separated token of name, so names are expected in the form
	 * "City, ST".
	 */
	public String id, name;
	public float nlat_short, wlng_short, slat_short, elng_short; // short-range data coordinates
	public float nlat_long, wlng_long, slat_long, elng_long; // long-range data coordinates
	/**
	 * These are column indexes into the tokenized rows of the station resource files, and only
	 * these columns are read. IDX_MAX is the minimum token count a row needs to be accepted.
	 */
	protected static final int 
		IDX_ID = 0, 
		IDX_NAME=1,
		IDX_NLAT=5,
		IDX_WLNG=6,
		IDX_SLAT=7,
		IDX_ELNG=8, 
		IDX_MAX=11;
	
	/**
	 * The list is filled only by the readers below, and a non-empty list is what marks the data as
	 * loaded.
	 */
	protected static List<RadarStation> _stations = new ArrayList<RadarStation>();
	/**
	 * Keys are upper-cased ids, so getById is case-insensitive. A duplicate id replaces the
	 * earlier map entry, but both records stay in the list.
	 */
	protected static Map<String, RadarStation> _mapping = new HashMap<String, RadarStation>();
	
	public boolean isWorking=true;	
	public String failureMessage=null;
	private GeoPoint geoLocation;
	public boolean isShortRangeOnly = true;

	@Override
	public String toString() {
		return id;
	}

	/**
	 * Synchronized, so concurrent first calls do not both parse. If no row is accepted, the list
	 * stays empty and each later call parses both files again.
	 */
	public synchronized static List<RadarStation> stations() {		
		if (_stations.size()>0) {
			return _stations;
		} else {			
			// The short-range file must come first because the long-range reader finds stations
			// through getById. That call re-enters stations() on the same thread, and since the
			// list is already non-empty by then, it returns without parsing again.
			new RadarStationsReader().parse(R.raw.radar_stations,1);
			new RadarStationsLongReader().parse(R.raw.radar_stations_long,1);
			return _stations;
		}
	}
	
	/**
	 * Returns null for a null id or an id not present in either file.
	 */
	public static RadarStation getById(String id) {
		RadarStation result = null;
		if (id!=null && stations().size()>0) {
			String u = id.toUpperCase();
			result = _mapping.get(u);
		}
		return result;
	}
	
	// build list of radar stations sorted alphabetically for a given state
	public static List<RadarStation> stationsByState(String state) {
		// Filters a copy so the shared cache is never altered. With a null state the full copy
		// comes back unsorted.
		List<RadarStation> result = new ArrayList<RadarStation>(stations());		
		if (state!=null) {
			Iterator<RadarStation> iterator = result.iterator();
			while (iterator.hasNext()) {
				RadarStation s = iterator.next();
				if (!state.equalsIgnoreCase(s.state())) 
					iterator.remove();				
			}
			sortByCity(result);
		}
		return result;
	}
	
	public static void sortByCity(List<RadarStation> list) {
		Collections.sort(list, new Comparator<RadarStation>() {
			@Override
			public int compare(RadarStation lhs, RadarStation rhs) {
				// A station without a name sorts before one that has a name.
				if (lhs!=null && lhs.name!=null) {
					return lhs.name.compareTo(rhs.name);
				} else {
					if (rhs!=null && rhs.name!=null)
						return -1;
					else return 0;
				}
			}
		});
	}

	// build list of states from all available REVSNs
	// (this need not to be very fast)
	public synchronized static List<String> states() {		
		List<String> result = new ArrayList<String>();
		for (RadarStation s : stations()) {
			String state = s.state();
			// The null state of names without a comma is collected once and is sorted first by the
			// comparator below.
			if (!result.contains(state)) result.add(state);
		}
		Collections.sort(result, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				if (lhs==null) {
					if (rhs==null)
						return 0;
					else
						return -1;
				} else
					return lhs.compareTo(rhs);
			}
		});
		return result;
	}
	
	/**
	 * Example: "Springfield, IL" splits into ["Springfield", " IL"] and yields "IL". A name with
	 * no comma yields null.
	 */
	public String state() {
		String result = null;
		if (name!=null) {
			String [] tokens = name.split(",");
			if (tokens!=null && tokens.length>=2) {
				result = tokens[1].trim();
			}
		}
		return result;
	}
	
	public Coordinator.MapRect getMapRect(Coordinator cc, boolean longRange) {
		// Coordinator takes the box as west, north, east, south.
		if (longRange)
			return cc.getRectByLatLng(wlng_long, nlat_long, elng_long, slat_long);
		else
			return cc.getRectByLatLng(wlng_short, nlat_short, elng_short, slat_short);
	}

	public Rect getRect(Coordinator cc, boolean longRange) {
		Coordinator.MapRect mr = getMapRect(cc, longRange);
		return mr.getPixelsRect();
	}

	public Coordinator.MapPoint getCenterPoint(Coordinator cc, boolean longRange) {
		return getMapRect(cc, longRange).center();
	}
	
	public Location location() {
		return getCenterLocation(false);
	}
	
	/**
	 * Cached from the short-range center on first use and never recomputed.
	 */
	public GeoPoint locationGeo() {
		if (geoLocation==null) {
			geoLocation = new GeoPoint(location());
		}
		return geoLocation;
	}
	
	public Location getCenterLocation(boolean longRange) {		
		Location result = new Location("network");
		result.setLatitude(centerLat(longRange));
		result.setLongitude(centerLng(longRange));
		return result;
	}

	/**
	 * Midpoint of the box, for example north 40 and south 30 give 35.
	 */
	public double centerLat(boolean longRange) {
		if (longRange)
			return (nlat_long+slat_long)/2d;
		else
			return (nlat_short+slat_short)/2d;
	}

	public double centerLng(boolean longRange) {
		if (longRange)
			return (elng_long+wlng_long)/2d;
		else
			return (elng_short+wlng_short)/2d;
	}

	/**
	 * p1 is the north-west corner and p2 is the south-east corner, so the screen Rect below runs
	 * from top-left to bottom-right.
	 */
	public GeoPoint p1(boolean longRange) {
		if (longRange) 
			return new GeoPoint(nlat_long, wlng_long);  
		else
			return new GeoPoint(nlat_short, wlng_short);
	}

	public GeoPoint p2(boolean longRange) {
		if (longRange)
			return new GeoPoint(slat_long, elng_long);
		else
			return new GeoPoint(slat_short, elng_short);
	}

	public Rect getRectOnScreen(MapView.Projection pj, boolean isLongRange) {
		Point p1 = pj.toMapPixels(p1(isLongRange), null);
		Point p2 = pj.toMapPixels(p2(isLongRange), null);
		Rect result = new Rect(p1.x, p1.y, p2.x, p2.y);
		return result;
	}
	
	public static List<RadarStationDistance> getNearestStations(double lat, double lng, final boolean ignoreOfflineStations) {
		// Every station is measured from its short-range center in this Coordinator's projected
		// space, not in degrees.
		Coordinator cc = new Coordinator(8);
		Coordinator.MapPoint p = cc.getPointByLatLng(lat, lng);
		List<RadarStationDistance> query = new ArrayList<RadarStation.RadarStationDistance>();
		for (RadarStation station : stations()) {
			query.add(station.getDistanceTo(p,false));
		}
		// working stations first when offline stations are ignored, then by distance
		Collections.sort(query, new Comparator<RadarStationDistance>() {
			public int compare(RadarStationDistance lhs, RadarStationDistance rhs) {
				int result=0;
				if (!ignoreOfflineStations || lhs.station().isWorking || rhs.station().isWorking) {
					if (ignoreOfflineStations && !lhs.station().isWorking) {
						result = 1;
					} else if (ignoreOfflineStations && !rhs.station().isWorking) {
						result = -1;
					} else if (lhs.distance != rhs.distance) {
						result = lhs.distance > rhs.distance ? 1 : -1;
					}
				}
				return result; 
			}
		});
		return query; 
	}
	
	public static RadarStation getNearestStation(Location location, boolean ignoreOfflineStations) {
		RadarStation result = getNearestStationLatLng(location.getLatitude(), location.getLongitude(), ignoreOfflineStations);
		// getNearestStationLatLng returns null only when the station list is empty.
		if (result==null)
			result = getRandomStation();
		return result;
	}

	public static RadarStation getNearestStationLatLng(double lat, double lng, boolean ignoreOfflineStations) {
		RadarStation result = null;
		List<RadarStationDistance> query = getNearestStations(lat, lng, ignoreOfflineStations);
		if (query.size()>0) {
			result = query.get(0).station();
		}
		return result;
	}

	public static List<RadarStationDistance> getNearestStations(Location location, boolean ignoreOfflineStations) {
		return getNearestStations(location.getLatitude(), location.getLongitude(), ignoreOfflineStations);
	}
	
	/**
	 * Offline stations count here, and stations are matched by id.
	 */
	public boolean isNearestStation(Location location) {
		boolean result = false;
		RadarStation s = getNearestStation(location, false);
		if (s!=null) {
			result = TextUtils.equals(s.id, id);
		}
		return result;
	}

	/**
	 * An inner, non-static class, so each distance stays bound to the station that created it.
	 */
	public class RadarStationDistance {
		public float distance;
		public RadarStation station() { return RadarStation.this; }
	}
	
	public RadarStationDistance getDistanceTo(Coordinator.MapPoint p, boolean isLongRange) {
		RadarStationDistance result = new RadarStationDistance();
		// Uses p's own converter, so both points are projected the same way.
		result.distance = p.distance(getCenterPoint(p.getCoordinateConverter(), isLongRange));				
		return result;
	}
	
	static class RadarStationsReader extends InputStreamTextParser {
		@Override
		protected void onProcessTokens(String[] parts) {
			{ if (parts.length>=IDX_MAX) {				
				// Each accepted row creates a station whose long-range bounds start equal to its
				// short-range bounds.
				RadarStation s = new RadarStation();
				s.id = parts[IDX_ID];
				s.name = parts[IDX_NAME];
				s.nlat_short = Float.parseFloat(parts[IDX_NLAT]);
				s.wlng_short = Float.parseFloat(parts[IDX_WLNG]);
				s.slat_short = Float.parseFloat(parts[IDX_SLAT]);
				s.elng_short = Float.parseFloat(parts[IDX_ELNG]);
				s.nlat_long = s.nlat_short;
				s.wlng_long = s.wlng_short;
				s.slat_long = s.slat_short;
				s.elng_long = s.elng_short;
				s.isShortRangeOnly = true;
				_stations.add(s);
				if (s.id!=null) {
					_mapping.put(s.id.toUpperCase(), s);
				}
			} }			
		}
	}
	
	static class RadarStationsLongReader extends InputStreamTextParser {
		@Override
		protected void onProcessTokens(String[] parts) {
			if (parts.length>=IDX_MAX) {				
				String id = parts[IDX_ID];
				// Rows whose id is not already known from the short-range file are dropped.
				RadarStation s = RadarStation.getById(id);
				if (s!=null) {
					s.nlat_long = Float.parseFloat(parts[IDX_NLAT]);
					s.wlng_long = Float.parseFloat(parts[IDX_WLNG]);
					s.slat_long = Float.parseFloat(parts[IDX_SLAT]);
					s.elng_long = Float.parseFloat(parts[IDX_ELNG]);
					s.isShortRangeOnly = false;
				}
			}			
		}
	}
	
	public static RadarStation getRandomStation() {		
		int rnd = new Random().nextInt(stations().size());
		return stations().get(rnd);
	}
	
	public String getFullName() {
		return String.format("%s - %s", id, name);
	}	
	
	/**
	 * Raw text of the last status fetch. It is written by the background runnable and read by the
	 * completion runnable.
	 */
	private static String failedStations;
	public static String getFailedStationsEnum() {
		return failedStations;
	}
	
	public static void refreshRadarStationFailures(final Runnable afterRun) {
		// The first runnable fetches the status text into failedStations. The second applies it
		// and then calls afterRun if one was given.
		RadarNowApp.doInBackgroundAsap(new Runnable() {			
			@Override
			public void run() {
				// The server number in the host comes from RadarNowApp.balancerId().
				String url = String.format("http://sv%d.weather-feed.example/data/NOAA_WSR88D_Status.txt", RadarNowApp.balancerId() );
				failedStations = URLStream.readURLAsString(url);
			}
		}, new Runnable() {			
			@Override
			public void run() {
				applyFailedStations(failedStations);
				if (afterRun!=null) afterRun.run();
			}
		});
	}

	protected static void applyFailedStations(String failedStations) {
		// A null text, such as a failed fetch, leaves the previous status in place. Otherwise all
		// stations are reset before the listed ones are marked.
		if (failedStations!=null) {
			for (RadarStation s : stations()) {
				s.isWorking = true;
				s.failureMessage = null;
			}
			String [] result = failedStations.split("\n");			
			// A LinkedHashSet logs each failed id once, in the order first seen.
			Set<String> failedIds = new LinkedHashSet<String>();
			for (String s : result) {
				FailedStationRow row = new FailedStationRow(s);
				// The first token of the row is matched case-insensitively through getById, and
				// ids that are not known are ignored.
				RadarStation rs = RadarStation.getById(row.id());
				if (rs!=null) {
					rs.isWorking = false;
					rs.failureMessage = row.failureMessage();
					failedIds.add(rs.id);
				}
			}
			if (DebugHelper.testNQAfailure) {
				getById("nqa").isWorking = false;
				getById("nqa").failureMessage = "Testing failure";
				failedIds.add("NQA*");
			}
			MightyLog.i("List of failed radar stations: " + TextUtils.join(",", failedIds));
		}
	}

	/**
	 * Wraps one status row, with the station id as the first token and the failure message as the
	 * second.
	 */
	static class FailedStationRow extends ServerResult {
		public FailedStationRow(String text) {
			super(text);
		}
		public String id() {
			return getToken(0);
		}
		public String failureMessage() {
			return getToken(1);
		}
	}
}
