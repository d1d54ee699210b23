/*
 * Turns one row of tokens into a weather station: id, name, latitude, longitude, degrees and zoom,
 * in columns 0 to 5. The row is rejected, returning null, when it has fewer than four tokens or
 * when the resulting id is shorter than two characters.
 */
package com.dorsaza.radarnow.api.networking;

import android.location.Location;

import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.ServerResult;
import com.dorsaza.lib.RowParser;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.model.TemperatureMap;

import org.osmdroid.util.GeoPoint;

public class TemperatureMapRowParser extends RowParser<TemperatureMap.WeatherStation> {
	@Override
	public TemperatureMap.WeatherStation parse(String[] tokens) {
		ServerResult sr = new ServerResult(tokens);
		if (!isValid(sr))
			return null;
		TemperatureMap.WeatherStation result = RadarNow.core().factory().newWeatherStation();

		result.id = sr.getToken(0);
		result.name = sr.getToken(1);
		result.location = strToLocation(sr.getToken(2), sr.getToken(3));
		result.geoPoint = new GeoPoint(result.location);
		// Only four tokens are required, so columns 4 and 5 may be missing; both parses receive 0
		// as their second argument.
		result.degrees = parseFloat(sr.getToken(4), 0);
		result.zoom = parseInt(sr.getToken(5), 0);

		if (!isValid(result))
			return null;
		return result;
	}

	protected boolean isValid(ServerResult tokens) {
		return tokens.getTokenCount() >= 4;
	}

	protected boolean isValid(TemperatureMap.WeatherStation result) {
		// Requires an id of at least two characters; a one-character id also rejects the row.
		return result.id().length() > 1;
	}

	/**
	 * Each coordinate is parsed on its own, so a bad latitude does not discard a good longitude:
	 * ("abc", "12.5") gives 0.0, 12.5.
	 */
	protected Location strToLocation(String latStr, String lonStr) {
		Double lat = 0.0;
		Double lon = 0.0;
		try {
			lat = Double.parseDouble(latStr);
		} catch (Exception e) {
		}
		try {
			lon = Double.parseDouble(lonStr);
		} catch (Exception e) {
		}
		return GenericUtils.getLocation(lat, lon);
	}
}
