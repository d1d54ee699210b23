/*
 * Downloads a weather station's current-observation XML over HTTP in a background task and reports
 * it to a listener. doInBackgroundSafe fetches the text through readWeatherInfoXML, and
 * readWeatherInfo wraps it in a SimpleXMLDocument. onPostExecuteSafe then either builds a
 * WeatherDetailsResponse for onResult or passes an error message to onError.
 */
package com.dorsaza.radarnow.api.networking;

import android.location.Location;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fentavik.lib.Analytics;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SafeAsyncTask;
import com.fentavik.lib.SimpleXMLDocument;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.URLStream;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.model.TemperatureMap;

public class CurrentConditionsOld_DEPRECATED {

	public interface CurrentConditionsDownloadListener {
		public void onResult(WeatherDetailsLoadTask.WeatherDetailsResponse response);
		public void onError(String message, int requestId);
	}
	public static class CurrentConditionsDownloadTask extends SafeAsyncTask<Void,Void,SimpleXMLDocument> {
		private CurrentConditionsDownloadListener _listener;
		private TemperatureMap.WeatherStationList mWeatherStations;

		private double _latitude;
		private double _longitude;
        private String stationId;
        protected String _lastError;

		private int requestId;
        private final Location location;

        public CurrentConditionsDownloadTask(String stationId, Location location) {
            this.stationId = stationId;
            this.location = location;
        }

		public void setListener(CurrentConditionsDownloadListener listener) {_listener = listener;}
		public String stationId() {return stationId;}

		@Override
		protected SimpleXMLDocument doInBackgroundSafe(Void... params) {
            // A null station id yields a null document, which onPostExecuteSafe reports as an
            // error.
            if (stationId == null) {
                return null;
            }
            MightyLog.i("Current conditions: Reading weather for station %s", stationId());
            return readWeatherInfo();
		}


		@Override
		protected void onPostExecuteSafe(SimpleXMLDocument result) {
			// Success needs both no recorded error and a parsed document; otherwise the stored
			// error, or the generic connection message when none is stored, goes to onError. A
			// listener must be set before the task runs, because it is called without a null
			// check.
			if (TextUtils.isEmpty(_lastError) && result != null) {
                WeatherDetailsLoadTask.WeatherDetailsResponse response =
                        new WeatherDetailsLoadTask.WeatherDetailsResponse(stationId, location, result);
                _listener.onResult(response);
			} else {
				_listener.onError(_lastError != null ? _lastError: Rx.string(R.string.msg_error_connection),
						requestId);
			}

		}

		public String readWeatherInfoXML() {
			// The station id goes straight into the path, e.g. id KJFK gives
			// .../current_obs/KJFK.xml.
			String weatherURL = String.format("http://weather.gov/xml/current_obs/%s.xml", stationId());
            MightyLog.i("Current conditions: Started reading current conditions for station [%s], url: [%s]", stationId(), weatherURL);
			String weatherXML = URLStream.readURLAsString(weatherURL);
			if (Settings.isDebug().get()) {
				SystemClock.sleep(2000); // only for debugging
			}

			// Counts a failure whenever the download returned null.
			Analytics.trackAction("Server usage", "Current Conditions", weatherXML!=null?"Success":"Failure");

			return weatherXML;
		}
		public SimpleXMLDocument readWeatherInfo() {
			String weatherXML = readWeatherInfoXML();
			// A failed download returns null rather than an empty document.
			if (weatherXML == null) {
				return null;
			}
			return new SimpleXMLDocument(weatherXML, ThisApp.string(R.string.title_na));
		}

	}


}
