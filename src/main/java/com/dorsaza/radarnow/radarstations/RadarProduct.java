/*
 * Lists the radar products a station view can show. Each product carries an index URL mask whose
 * %s takes the station id, a view name, a long-range flag, an optional backup index mask with
 * angle-bracket placeholders, and a clutter-rejection flag. toggleClutterRejection pairs three
 * products with their NoClutter variants in both directions.
 */
package com.dorsaza.radarnow.radarstations;

import android.text.TextUtils;

public class RadarProduct {
	public enum Product {
		/**
		 * The angle-bracket placeholders are substituted by
		 * RadarStationData.getStationBackupOverlayIndexURL, not by String.format.
		 */
		shortRange("https://radar.weather.gov/%s_N0R_overlayfiles.txt", "Local view", false, 
				"https://storage.googleapis.com/storage.radarnow.net/times/<uppercase_station_TYPE>_<uppercase_station_ID>.json", false),
		longRange("https://radar.weather.gov/%s_N0Z_overlayfiles.txt", "Local view / Long range", true, null, false), 
		composite("https://radar.weather.gov/%s_NCR_overlayfiles.txt", "Local view / Reflectivity composite"),
		velocityStormRelative("https://radar.weather.gov/%s_N0S_overlayfiles.txt", "Local view / Velocity storm relative"), 
		velocityBase("https://radar.weather.gov/%s_N0V_overlayfiles.txt", "Local view / Velocity base"), 
		rainfall1hour("https://radar.weather.gov/%s_N1P_overlayfiles.txt", "Local view"), 
		rainfallTotal("https://radar.weather.gov/%s_NTP_overlayfiles.txt", "Local view"), 
		shortRangeNoClutter("https://radar.weather.gov/%s_N0R_overlayfiles.txt", "Local view", false, 
				"https://storage.googleapis.com/storage.radarnow.net/times/<uppercase_station_TYPE>_<uppercase_station_ID>.json", true),
		longRangeNoClutter("https://radar.weather.gov/%s_N0Z_overlayfiles.txt", "Local view / Long range", true, null, true), 
		compositeNoClutter("https://radar.weather.gov/%s_NCR_overlayfiles.txt", "Local view / Reflectivity composite", false, null, true)
		;
		
		
		
		public final String overlayIndexURLMask;
		public final String analyticsViewName;
		public final boolean isLongRange;
		public final String backupOverlayIndexURLMask;
		public final boolean isClutterRejection;
		
		private Product(String index, String view, boolean isLongRange, String backup, boolean isClutterRejection) {
			this.overlayIndexURLMask = index;
			this.analyticsViewName = view;
			this.isLongRange = isLongRange;
			this.backupOverlayIndexURLMask = backup;
			this.isClutterRejection = isClutterRejection;
		}
		
		/**
		 * Short form: not long range, no backup mask, no clutter rejection.
		 */
		private Product(String index, String view) {
			this(index, view, false, null, false);
		}
		
		public boolean hasBackupLocalView() {
			// TextUtils.isEmpty treats both null and "" as empty, so among the listed values only
			// shortRange and shortRangeNoClutter report true.
			return !TextUtils.isEmpty(backupOverlayIndexURLMask);
		}	
		
		public boolean canDoClutterRejection() {
			// True for the six paired products and false for the two velocity and two rainfall
			// products.
			return toggleClutterRejection(this) != null;
		}
		
		/**
		 * Applying this twice returns the original product; unpaired products and null give null.
		 */
		public static Product toggleClutterRejection(Product product) {
			if (product == shortRange) {
				return shortRangeNoClutter;
			} else if (product == shortRangeNoClutter) {
				return shortRange;
			} else if (product == longRange) {
				return longRangeNoClutter;
			} else if (product == longRangeNoClutter) {
				return longRange;
			} else if (product == composite) {
				return compositeNoClutter;
			} else if (product == compositeNoClutter) {
				return composite;
			} else {
				return null;
			}
		}
	}
	
}
