/*
 * Reports a click on an ad banner to a stats server as one HTTP GET. The query carries the current
 * or default location, the registration id, the device id and the banner id. requestAssync runs
 * the request on a SafeThread and afterwards posts a runnable with an empty body to the ThisApp
 * handler.
 */
package com.dorsaza.radarnow;

import android.location.Location;

import java.util.Locale;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.SafeThread;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.URLStream;
import com.dorsaza.radarnow.api.networking.RegistrationManager;
import com.dorsaza.radarnow.core.app.RadarNowApp;

public class BannerClickResponse {

	private String _bannerId;

	public BannerClickResponse(String bannerId) {
		_bannerId = bannerId;
	}

	/**
	 * This blocks on the network, so it belongs off the main thread; see requestAssync. Latitude
	 * and longitude are formatted with %f in the US locale.
	 */
	public String readServerResponse() {

		// Supplies the latitude and longitude placed in the query.
		Location location = RadarNowApp.app().locationOrDefault();

		String sURL = String.format(Locale.US,
			"http://stats.appstats.example/clicks.pl?"
			+ "lat=%f&lng=%f&rid=%s&aid=%s&idapad=%s",
			location.getLatitude(),
			location.getLongitude(),
			RegistrationManager.registrationId(),
			RegistrationManager.currentRegistration().deviceId(),
			_bannerId);
		MightyLog.i("Banner click request: " + sURL);

		// The raw response is returned without parsing; requestAssync discards it.
		String sServerResponse = URLStream.readURLAsString(sURL);
		MightyLog.i("Server returned: " + sServerResponse);

		return sServerResponse;
	}

	public void requestAssync() {
		Thread th = new SafeThread() {

			@Override
			public void run() {
				// Runs SafeThread's own run() before the request.
				super.run();
				readServerResponse();

				Runnable success = new Runnable() {
					public void run() {
					}
				};

				// Posted only after readServerResponse returns; the runnable's body is empty.
				ThisApp.handler().post(success);
			}

		};
		th.start();
	}

}
