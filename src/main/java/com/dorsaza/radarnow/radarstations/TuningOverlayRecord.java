/*
 * Builds a fixed short-range test overlay for a station. The image URL is chosen by the projected
 * flag and filled with the station id. The label "PRJ" or "FLAT" is used as the id, cache-key
 * time, timestamp and title, so flat and projected records for one station get distinct cache
 * keys.
 */
package com.dorsaza.radarnow.radarstations;

import com.dorsaza.radarnow.cache.CacheKey;
import com.dorsaza.radarnow.model.RadarStation;

public class TuningOverlayRecord extends LocalViewOverlayRecord {
	public static final String FORMAT_TUNING_IMAGE = "http://sc1.tiles.example/test/Flat/RadarImg/N0R/%s_N0R_0.gif";
	public static final String FORMAT_TUNING_IMAGE_PROJECTED = "http://sc1.tiles.example/test/Projected/RadarImg/N0R/%s_N0R_0.gif";
	private final boolean mIsProjected;

	public TuningOverlayRecord(RadarStation st, boolean isProjected) {
		super(st,
				String.format(isProjected ? FORMAT_TUNING_IMAGE_PROJECTED : FORMAT_TUNING_IMAGE, st.id),
				isProjected ? "PRJ" : "FLAT",
				new CacheKey.LocalViewCacheKey(st.id, RadarProduct.Product.shortRange, isProjected ? "PRJ" : "FLAT"),
				isProjected ? "PRJ" : "FLAT",
				isProjected ? "PRJ" : "FLAT"
		);
		mIsProjected = isProjected;
	}
}
