/*
 * Resolves a ZIP code to a location through a server and stores the last successful raw response
 * in settings together with its ZIP code. In a response, token 0 holds an error message and is
 * empty on success, token 1 the latitude and token 2 the longitude. getServerResult reads from
 * that store or from the network, then saves a success or records the error text. requestAssync
 * does the same on a background thread and posts the outcome to the app handler.
 */
package com.dorsaza.radarnow.api.networking;

import android.location.Location;
import android.text.TextUtils;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SafeThread;
import com.fentavik.lib.ServerResult;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.URLStream;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;

public class ZipCodeLocation {

	public static class ZipCodeLocationResult extends ServerResult {
		public ZipCodeLocationResult(String response) {
			super(response);
		}

		public String error() {
			// Prefers the server's own message in token 0 and falls back to a localized text when
			// it is empty.
			if (!TextUtils.isEmpty(getToken(0)))
				return getToken(0);
			return Rx.string(R.string.msg_invalid_zipcode_response_from_server);
		}

		public boolean isError() {
			// An error is either a message in token 0 or an empty response.
			return !TextUtils.isEmpty(getToken(0)) || TextUtils.isEmpty(getRawResponse());
		}

		public String latitudeStr() {
			return getToken(1);
		}

		public String longitudeStr() {
			return getToken(2);
		}

		public Location location() {
			Location output = new Location("gps");
			double lat = 0;
			double lon = 0;
			// A bad latitude skips the longitude parse, so both stay 0 and the result is (0, 0).
			try {
				lat = Double.parseDouble(latitudeStr());
				lon = Double.parseDouble(longitudeStr());
			} catch (Exception e) {
			}
			output.setLatitude(lat);
			output.setLongitude(lon);
			return output;
		}
	}

	protected String _zipCode;
	protected String _lastError;

	public ZipCodeLocation(String zipCode) {
		_zipCode = zipCode;
	}

	public String readServerResponse() {
		ZipCodeLocationResult cachedResult = new ZipCodeLocationResult(SettingsWrapperRadarNow.getZipcodeServerResponse());
		// Reuses the stored response only for the same ZIP code and only when that stored response
		// is not an error.
		if (TextUtils.equals(_zipCode, SettingsWrapperRadarNow.getZipcode()) && !cachedResult.isError()) {
			String result = SettingsWrapperRadarNow.getZipcodeServerResponse();
			MightyLog.i("Using cached zip location: " + result + " for Zip Code " + _zipCode);
			return result;
		}

		// The query carries the balancer's server id and two registration values: rid gets a
		// placeholder when the registration id is empty, while sid passes it unchanged.
		String url = String.format("https://s2.service-two.example/zipcode.pl?R=%d&zip=%s&rid=%s&sid=%s", RadarNowApp.balancerId(), _zipCode, registrationId(), RegistrationManager.registrationId());
		MightyLog.i("Zip code " + _zipCode + ", request url: " + url);
		// Blocks the calling thread on the network read, which is why requestAssync calls this
		// from a worker thread.
		String result = URLStream.readURLAsString(url);
		MightyLog.i("Server returned: " + result);
		return result;
	}

	private String registrationId() {
		String rid = RegistrationManager.registrationId();
		if (TextUtils.isEmpty(rid))
			rid = "no_rid_yet";
		return rid;
	}

	public ZipCodeLocationResult getServerResult() {
		String result = readServerResponse();
		ZipCodeLocationResult sr = new ZipCodeLocationResult(result);
		if (sr.isError()) {
			// Kept so that onError can report the reason later from another thread.
			_lastError = sr.error();
			MightyLog.i("Location error: " + _lastError);
		} else {
			// Stores the ZIP code and response that the next readServerResponse checks; a cache
			// hit rewrites the same values.
			SettingsWrapperRadarNow.setZipcode(_zipCode);
			SettingsWrapperRadarNow.setZipcodeServerResponse(sr.getRawResponse());
			MightyLog.i("Location success: " + sr.location());
		}
		return sr;
	}

	public Location getLocation() {
		return getServerResult().location();
	}

	public void requestAssync(final ZipCodeLocationListener listener) {
		new SafeThread() {
			@Override
			public void run() {
				super.run();
				final ZipCodeLocationResult result = getServerResult();
				final Runnable onSuccess = new Runnable() {
					@Override
					public void run() {
						listener.onResult(result.location());
					}
				};
				final Runnable onError = new Runnable() {
					@Override
					public void run() {
						listener.onError(_lastError);
					}
				};
				// The choice is made on the worker thread, and only the chosen callback runs on
				// the app handler's thread.
				ThisApp.handler().post(result.isError() ? onError : onSuccess);
			}
		}.start();
	}

	public static interface ZipCodeLocationListener {
		/**
		 * In the shown code location() always builds a new Location, so this receives a non-null
		 * value, (0, 0) when parsing failed.
		 */
		void onResult(Location locationOrNull);

		void onError(String reason);
	}
}
