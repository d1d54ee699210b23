/*
 * Builds radar overlay records for a station from the station's own local time text. It turns that
 * text into an identity string, a cache key, a four-digit UTC "HHmm" stamp and a device-local
 * title. createUSLocalViewOverlayRecord drives this, and both conversion paths go through
 * convertStationTime2UTC, which rewrites some station time zones before parsing with the shared
 * srcStationDateTime pattern. The nested token parser pulls the date text and image path out of a
 * split overlay line. Its seven date tokens line up with the seven space-separated fields of that
 * pattern.
 */
package com.dorsaza.radarnow.radarstations;

import android.text.TextUtils;

import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.dorsaza.radarnow.cache.CacheKey;
import com.dorsaza.radarnow.model.RadarStation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StationOverlayRecord extends LocalViewOverlayRecord implements NOAAConsts {
	/**
	 * Keyed by the zone abbreviation as it appears in upper-cased station time; each entry gives
	 * the substitute abbreviation and the hours added after parsing.
	 */
	static Map<String, TimeZoneReplacement> replacementTimezones;
	/**
	 * Station ids listed here skip the zone substitution entirely.
	 */
	static Set<String> replacementExceptions;

	public static final DateFormat srcStationDateTime = new SimpleDateFormat("hh:mm a z EEE MMM dd yyyy", Locale.US);
	/**
	 * Shared by every conversion; its zone is set to UTC just before each format call, and the
	 * synchronized converters keep calls from overlapping.
	 */
	static final SimpleDateFormat dstUTC = new SimpleDateFormat("HHmm");

	private static class TimeZoneReplacement {
		String timezone;
		int hoursDelta;

		public TimeZoneReplacement(String timezone, int add) {
			this.timezone = timezone;
			hoursDelta = add;
		}
	}

	static {
		// station time zone -> substituted time zone and hour correction
		replacementTimezones = new HashMap<String, TimeZoneReplacement>();
		// Example: "10:15 PM MST ..." is parsed as 10:15 PM CST, which is one hour earlier in
		// absolute time, so one hour is added back, giving 17:15 UTC and the output "1715".
		replacementTimezones.put("MST", new TimeZoneReplacement("CST", 1));
		replacementTimezones.put("MDT", new TimeZoneReplacement("CST", 0));

		replacementTimezones.put("ADT", new TimeZoneReplacement("AKDT", 0));
		replacementTimezones.put("AST", new TimeZoneReplacement("AKST", 0));

		// stations whose time zone is never substituted
		replacementExceptions = new HashSet<String>();
		replacementExceptions.add("JUA");
	}

	private final RadarProduct.Product product;

	public StationOverlayRecord(RadarStation station,
								RadarProduct.Product product,
								String url,
								String id,
								CacheKey key,
								String timestamp,
								String title
	) {
		super(station, url, id, key, timestamp, title);
		this.product = product;
	}

	/**
	 * Every derived value comes from the same raw station time: the id keeps it verbatim, while
	 * the cache key, timestamp and title each run the UTC conversion again.
	 */
	public static LocalViewOverlayRecord createUSLocalViewOverlayRecord(RadarStation st, RadarProduct.Product product, String stationTime, String imageUrl) {
		// StationOverlayRecord
		String id = createIdentityKey(st, product, stationTime);
		CacheKey cacheKey = createCacheKey(st, product, stationTime);
		String timestamp = formatTimestamp(st, stationTime);
		String localTime = formatLocalTime(st, stationTime);
		LocalViewOverlayRecord res = new StationOverlayRecord(st,
				product,
				imageUrl,
				id,
				cacheKey,
				timestamp,
				localTime);
		return res;
	}

	private static String createIdentityKey(RadarStation st, RadarProduct.Product product, String stationTime) {
		return "local_radar_" + product.name() + "_" + st.id + "_" + stationTime;
	}

	private static CacheKey createCacheKey(RadarStation st, RadarProduct.Product product, String stationTime) {
		String timestamp = convertStationTime2UTC(stationTime, st);
		CacheKey cacheKey = new CacheKey.LocalViewCacheKey(st.id, product, timestamp);
		return cacheKey;
	}

	private static String formatTimestamp(RadarStation st, String stationTime) {
		String res = convertStationTime2UTC(stationTime, st);
		return res;
	}

	private static String formatLocalTime(RadarStation st, String stationTime) {
		String res = convertStationTime2LocalTime(stationTime, st);
		return res;
	}


	/**
	 * Only the first matching abbreviation in the map's iteration order is replaced, and its delta
	 * is applied after parsing. On a parse failure it falls back to a leading "hh:mm xx" in the
	 * original text, and if that yields nothing, to the current time, so no ParseException reaches
	 * callers.
	 */
	public static synchronized String convertStationTime2UTC(String stationTime, RadarStation st) {
		int add = 0;
		String originalTime = stationTime;
		// Upper-casing lets mixed-case input match the upper-case map keys and the pattern's AM/PM
		// and zone fields.
		stationTime = stationTime.toUpperCase();
		if (!replacementExceptions.contains(st.id)) {
			for (String tz : replacementTimezones.keySet()) {
				TimeZoneReplacement row = replacementTimezones.get(tz);
				if (stationTime.contains(tz)) {
					stationTime = stationTime.replace(tz, row.timezone);
					add = row.hoursDelta;
					break;
				}
			}
		}
		Date tempDate;
		try {
			tempDate = srcStationDateTime.parse(stationTime);
			Calendar cal = Calendar.getInstance();
			cal.setTime(tempDate);
			cal.add(Calendar.HOUR_OF_DAY, add);
			tempDate = cal.getTime();
		} catch (ParseException e) {
			MightyLog.i("ERROR: Could not parse layer date/time: " + stationTime + ", error: "+e.getMessage());
			// fall back to a leading "hh:mm xx" time
			Pattern p = Pattern.compile("^(\\d{2}):(\\d{2})\\s(\\w{2})");
			// Matches against the untouched input, so any zone substitution made above has no
			// effect on this fallback.
			Matcher m = p.matcher(originalTime);
			if (m.find()) {
				String utcTime = GenericUtils.convertLocalTime2UTC(m.group(0));
				if (utcTime != null) {
					// Returned as-is, skipping the dstUTC formatting below.
					return utcTime;
				}
			}
			// Last resort: the record is stamped with the present moment.
			tempDate = new Date();
		}

		dstUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		stationTime = dstUTC.format(tempDate);
		return stationTime;
	}

	public static synchronized String convertStationTime2LocalTime(String stationTime, RadarStation st) {
		// Null or empty input yields an empty title instead of reaching the parser.
		if (TextUtils.isEmpty(stationTime)) {
			return "";
		}
		String utcTime = convertStationTime2UTC(stationTime, st);
		stationTime = GenericUtils.convertUTC2LocalTime(utcTime);
		return stationTime;
	}

	public static class NOAAOverlayTokenParser implements NOAAConsts {
		private final String[] mTokens;

		public NOAAOverlayTokenParser(String[] tokens) {
			// Lines with fewer than 13 tokens are rejected here, before any field is read.
			if (tokens == null || tokens.length < 13) {
				throw new RuntimeException(String.format("Overlay record should have at least %s tokens", 13));
			}
			mTokens = tokens;
		}

		public String getDateTimeString() {
			if (mTokens == null) {
				return "";
			}
			List<String> list = new ArrayList<String>();
			// Tokens 1 through 7 form the date text, and quotes are then stripped so the result
			// can be passed to convertStationTime2UTC.
			for (int i = 1; i <= 7; i++) {
				if (mTokens.length > i) {
					list.add(mTokens[i]);
				}
			}
			String res = TextUtils.join(" ", list);
			res = res.replace("\"", "");
			return res;
		}

		public String getOverlayImageUrl() {
			// Token 9 holds the image path; its commas are removed before it is appended to the
			// radar.weather.gov base.
			String imageUrl = getToken(mTokens, 9, true, "");
			return String.format("https://radar.weather.gov/%s", imageUrl);
		}

		/**
		 * Returns defaultValue when index is past the end; with cleanUpString set, every comma is
		 * removed from a non-null result.
		 */
		private static String getToken(String[] tokens, int index, boolean cleanUpString, String defaultValue) {
			String res = defaultValue;
			if (tokens.length > index) {
				res = tokens[index];
			}
			if (cleanUpString) {
				if (res != null) {
					res = res.replace(",", "");
				}
			}
			return res;
		}
	}
}
