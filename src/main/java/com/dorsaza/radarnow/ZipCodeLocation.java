/*
 * Resolves a zip code to latitude and longitude through a server request, reusing the last
 * successful response stored in settings when the same zip is asked for again. getServerResult
 * fetches or reuses the response, parses it, and on success saves the zip and raw text for the
 * next lookup; getLocation runs this on the calling thread, while requestAssync runs it on a
 * background thread and hands the outcome to the listener.
 */
package com.dorsaza.radarnow;

import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.TextUtils;

import com.fentavik.lib.Analytics;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SafeThread;
import com.fentavik.lib.ServerResult;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.URLStream;
import com.dorsaza.RadarNowApp;
import com.dorsaza.radar_now.R;

public class ZipCodeLocation {

	protected String _zipCode;
	protected String _lastError;

	public ZipCodeLocation(String zipCode) {
		_zipCode = zipCode;
	}
	
	public String readServerResponse() {
		
		// If there is cached response available - use it.
		ZipCodeLocationResult cachedResult = new ZipCodeLocationResult(SettingsWrapperRadarNow.getZipcodeServerResponse());
		
		String response = null;
		// The cache applies only when the zip matches the saved one and the saved response parses
		// without error, so a failed lookup is retried over the network.
		if (TextUtils.equals(_zipCode, SettingsWrapperRadarNow.getZipcode()) && !cachedResult.isError()) {
			response = SettingsWrapperRadarNow.getZipcodeServerResponse();
			MightyLog.i("Using cached zip location: " + response + " for Zip Code " + _zipCode);
		} else {
			String url = String.format("http://sv%d.mapserver.example/zipcode.pl?zip=%s&rid=%s&sid=%s", RadarNowApp.balancerId(), Uri.encode(_zipCode), registrationId(), RegistrationManager.registrationId());
			MightyLog.i("Zip code " + _zipCode + ", request url: " + url);
			response = URLStream.readURLAsString(url);
			MightyLog.i("Server returned: " + response);
		}
		
		return response;
	}
	
	private String registrationId() {
		String result = RegistrationManager.registrationId();
		// rid gets a placeholder when no registration id exists yet, while sid sends the id as is.
		if (TextUtils.isEmpty(result)) result = "no_rid_yet";
		return result;
	}
	
	public ZipCodeLocationResult getServerResult() {
		String response = readServerResponse();
		ZipCodeLocationResult result = new ZipCodeLocationResult(response);

		// Errors leave the saved cache untouched, so a bad lookup never replaces a good one.
		if (result.isError()) {
			_lastError = result.error(); 
			MightyLog.i("Location error: " + _lastError); 
		}
		else {
			SettingsWrapperRadarNow.setZipcode(_zipCode);
			SettingsWrapperRadarNow.setZipcodeServerResponse(result.getRawResponse());
			MightyLog.i("Location success: " + result.location()); 
		}
		
		return result;
	}
	
	
	/**
	 * Blocks on network I/O and reports no error; coordinates are parsed from whatever tokens
	 * exist, falling back to 0,0.
	 */
	public Location getLocation() {
		ZipCodeLocationResult result = getServerResult();
		return result.location();
	}
	
	public void requestAssync(final ZipCodeLocationListener listener) {
		
		Thread th = new SafeThread() {
			@Override
			public void run() {
				super.run();
				
				Analytics.trackAction("UI Action", "Zip code", "Zip code label");

				final ZipCodeLocationResult result = ZipCodeLocation.this.getServerResult();
				
				final Runnable runnable = new Runnable() {
					public void run() {
						listener.onResult(result.location());
					}
				};
				
				final Runnable error = new Runnable() {
					public void run() {
						listener.onError(_lastError);
					}
				};
				
				// Exactly one of onError or onResult runs, posted through ThisApp.handler() rather
				// than called on the worker thread.
				ThisApp.handler().post(result.isError() ? error : runnable);
				
			}
		};
		th.start();
	}
	
	
	public static class ZipCodeLocationResult extends ServerResult {
		public ZipCodeLocationResult(String text) { super(text); }
		
		public String error() { return !TextUtils.isEmpty(getToken(0)) ? getToken(0) : Rx.string(R.string.msg_invalid_zipcode_response_from_server); }
		/**
		 * A non-empty first token is the server's error text; an empty response also counts as an
		 * error, and error() then falls back to a localized message.
		 */
		public boolean isError() { return !TextUtils.isEmpty(getToken(0)) || TextUtils.isEmpty(getRawResponse()); }
		
		public String latitudeStr() { return getToken(1); }
		public String longitudeStr() { return getToken(2); }
		
		/**
		 * Unparsable coordinates become 0; if latitude parses but longitude does not, latitude is
		 * kept and longitude is 0.
		 */
		public Location location() {
			Location result = new Location(LocationManager.GPS_PROVIDER);
			double latitude = 0.0, longitude = 0.0;
			try {
				latitude = Double.parseDouble(latitudeStr());
				longitude = Double.parseDouble(longitudeStr());
			} catch (Exception e) { }
			result.setLatitude(latitude);
			result.setLongitude(longitude);
			return result;
		}
	}
	
	public interface ZipCodeLocationListener {
		public void onResult(Location location); 
		public void onError(String error);
	}
	

}
