package com.dorsaza.lib;

import android.location.Location;
import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encodes values the app sends to its server: URL-safe Base64 (no padding, no line breaks) of the
 * UTF-8 bytes. A null value encodes as the empty string; a location as "latitude,longitude".
 */
public class Scrambler {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String scramble(String value) {
		if (value == null) return "";
		return Base64.encodeToString(value.getBytes(UTF8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	public static String scramble(Location location) {
		if (location == null) return scramble((String) null);
		return scramble(location.getLatitude() + "," + location.getLongitude());
	}
}
