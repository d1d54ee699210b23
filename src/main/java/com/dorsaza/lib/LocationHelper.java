/*
 * Static helpers for android Location objects: building one from an osmdroid point or raw
 * coordinates, measuring distance in degrees or miles, formatting and copying. distance and
 * distanceSqr return 0 for a null argument, while distanceInMiles, clone and locationFromGeoPoint
 * do not check for null.
 */
package com.dorsaza.lib;

import android.location.Location;
import android.location.LocationManager;

import org.osmdroid.api.IGeoPoint;

public class LocationHelper
{
	public static Location locationFromGeoPoint(IGeoPoint p) {
		// E6 values are millionths of a degree, so 40712800 becomes 40.7128.
		double lat = (double) p.getLatitudeE6() / 1E6;
		double lng = (double) p.getLongitudeE6() / 1E6;
		return createLocation(lat, lng);
	}

	public static Location createLocation(double lat, double lng) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;	
	}
	
	public static float distance(Location loc1, Location loc2) {
		// The result is in degrees, with latitude and longitude weighted equally, and the 0
		// returned for null input cannot be told apart from equal points.
		if (loc1 == null || loc2 == null) return 0;
		return (float) Math.sqrt(Math.pow((loc1.getLatitude() - loc2.getLatitude()), 2) + Math.pow((loc1.getLongitude() - loc2.getLongitude()), 2));
	}
	
	/**
	 * Skips the square root but orders distances the same way: deltas 3 and 4 give 25, where
	 * distance gives 5.
	 */
	public static float distanceSqr(Location loc1, Location loc2) {
		if (loc1 == null || loc2 == null) return 0;
		double latDelta = loc1.getLatitude() - loc2.getLatitude();
		double lonDelta = loc1.getLongitude() - loc2.getLongitude();
		return (float) (latDelta * latDelta + lonDelta * lonDelta);
	}
	
	public static double distanceInMiles(Location l1, Location l2) {
		double lat1 = l1.getLatitude();
		double lon1 = l1.getLongitude();
		double lat2 = l2.getLatitude();
		double lon2 = l2.getLongitude();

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
	
	public static String format(Location location) {
		if (location == null) {
			return "(null)";
		} else {
			// %f uses the default locale with six decimals, for example (40.712800, -74.006000)
			// where the separator is a dot.
			return String.format("(%f, %f)", location.getLatitude(), location.getLongitude());
		}
	}
	
	/**
	 * Only latitude and longitude are copied; the copy gets the network provider name and none of
	 * the other fields of src.
	 */
	public static Location clone(Location src) {
		return LocationHelper.createLocation(src.getLatitude(), src.getLongitude());
	}
}
