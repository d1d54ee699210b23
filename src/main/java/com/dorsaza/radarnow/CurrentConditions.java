/*
 * Fetches current weather observations on a background task and fills a screen with them. A
 * download task either starts from a known station id or first asks the app server which station
 * serves a latitude and longitude. It then downloads that station's observation XML from
 * weather.gov and parses it into a SimpleXMLDocument. When the task finishes, the listener gets
 * onResult with the station id and document, or onError with a message. populateControls then
 * copies document values into an activity's views and shows the weather icon, taking it from the
 * image cache or downloading it.
 */
package com.dorsaza.radarnow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;

import com.fentavik.lib.CompletionSignal;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SafeThread;
import com.fentavik.lib.ServerResult;
import com.fentavik.lib.SimpleXMLDocument;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.URLStream;
import com.dorsaza.RadarNowApp;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.cache.CacheKey;
import com.dorsaza.radarnow.images.DownloadWorkerMonitor;
import com.dorsaza.radarnow.images.ImageSupervisor;

import java.util.Locale;

public class CurrentConditions {
	public interface CurrentConditionsListener {
		void onResult(String stationId, SimpleXMLDocument doc);
		void onError(String message);
	}
	
    /**
     * Wraps the station lookup reply: token 0 is read as the station code and token 1 as the
     * server's error text.
     */
    public static class CurrentConditionsResult extends ServerResult {
        public CurrentConditionsResult(String rawData) {
            super(rawData);
        }

        public String getCode() {
            return getToken(0);
        }

        /**
         * When the code is empty or null the reply counts as failed, and a fixed unavailable
         * message is returned in place of token 1.
         */
        public String getError() {
            return TextUtils.isEmpty(getCode()) ?
                    ThisApp.string(R.string.msg_current_conditions_unavailable) : getToken(1);
        }
    }
    
	/**
	 * One-shot lookup built with either coordinates or a station id. The listener must be set
	 * before execute, because onPostExecuteSafe calls it without a null check.
	 */
	public class CurrentConditionsDownloadTask extends SafeThread.SafeAsyncTask<Void, Void, SimpleXMLDocument> {
		private String _stationId;
		private double _latitude;
		private double _longitude;
		private CurrentConditionsListener _listener;
		/**
		 * Only readStationId sets this, so a task built with a station id keeps it null and its
		 * failures fall back to the connection message.
		 */
		protected String _lastError;
				
		public CurrentConditionsDownloadTask(double lat, double lng) {
			_latitude = lat;
			_longitude = lng;
		}
		
		public CurrentConditionsDownloadTask(String stationId) {
			_stationId = stationId;
		}
		
		public void setListener(CurrentConditionsListener listener) {		
			_listener = listener;
		}
		
		public String stationId() {
			return _stationId;
		}
		
		@Override
		protected SimpleXMLDocument doInBackgroundSafe(Void... params) {
			// Coordinate-built tasks resolve their station first. When the lookup yields null, the
			// task ends with a null result and onError reports the lookup error.
			if ( _stationId == null )
				_stationId = readStationId();
			if ( _stationId == null )
				return null;
			MightyLog.i("Current conditions: Reading weather for station " + stationId());
			return readWeatherInfo();
		}
		
		@Override
		protected void onPostExecuteSafe(SimpleXMLDocument result) {
			// Success needs both an empty _lastError and a document. For example, a station-id
			// task whose download returns null still has a null _lastError, so the generic
			// connection message is sent.
			if ( TextUtils.isEmpty(_lastError) && result != null )
				_listener.onResult(_stationId, result);
			else
				_listener.onError(_lastError != null ? _lastError : Rx.string(R.string.msg_error_connection));
		}		
		
		/**
		 * Runs on the background thread. It stores the reply's error text in _lastError before
		 * returning the code, so a non-empty error blocks onResult even when a code came back.
		 */
		public String readStationId() {
			String url = getStationCodeURL();
			String stationCodeResult = URLStream.readURLAsString(url);
			CurrentConditionsResult ccr = new CurrentConditionsResult(stationCodeResult);
			_lastError = ccr.getError();
			// Query parameters carry the registration and session ids, so they are not logged
	        MightyLog.i("Current conditions: get weather station URL: " + url.substring(0, url.indexOf('?')));
	        return ccr.getCode();
		}
		
		protected String getStationCodeURL() {
		    // The server number comes from the app's balancer id. Locale.US keeps the coordinates
		    // printed with a dot decimal separator whatever the device locale.
		    return String.format(Locale.US, "http://sv%d.appserver.example/conditions.pl?lat=%f&lng=%f&rid=%s&sid=%s", 
	                RadarNowApp.balancerId(), _latitude, _longitude, RegistrationManager.registrationId(), RegistrationManager.getSessionId());
		}	
	
		public String readWeatherInfoXML() {
			String weatherURL = String.format("http://weather.gov/xml/current_obs/%s.xml", stationId());
	        MightyLog.i("CurrentConditions: Reading current conditions for station " + stationId() + ", url: " + weatherURL);
			String weatherXML = URLStream.readURLAsString(weatherURL);
			return weatherXML;
		}

		public SimpleXMLDocument readWeatherInfo() {
			String weatherXML = readWeatherInfoXML();
			// A null body means the download failed, so no document is built and the task reports
			// an error.
			if (weatherXML == null) {
				return null;
			}
	        return new SimpleXMLDocument(weatherXML, ThisApp.string(R.string.title_na));
		}
	}
	
	public CurrentConditionsDownloadTask readCurrentConditions(Location loc, CurrentConditionsListener listener) {
	    return readCurrentConditions(loc, listener, null);
	}
	
	/**
	 * loc must be non-null, since its coordinates are copied into the task before it starts. The
	 * shorter overload passes null for the signal.
	 */
	public CurrentConditionsDownloadTask readCurrentConditions(Location loc, 
	        CurrentConditionsListener listener, 
	        CompletionSignal signal) {
		CurrentConditionsDownloadTask task = new CurrentConditionsDownloadTask(loc.getLatitude(), loc.getLongitude());
		task.setListener(listener);
		task.setCompletionSignal(signal);
		task.execute();
		return task;
	}

	public CurrentConditionsDownloadTask readCurrentConditions(String stationId, CurrentConditionsListener listener) {
        return readCurrentConditions(stationId, listener, null);
    }
	
	/**
	 * Skips the server lookup: the given id goes straight into the weather.gov request.
	 */
	public CurrentConditionsDownloadTask readCurrentConditions(String stationId, 
	        CurrentConditionsListener listener, 
	        CompletionSignal signal) {
		CurrentConditionsDownloadTask task = new CurrentConditionsDownloadTask(stationId);
		task.setListener(listener);
		task.setCompletionSignal(signal);
		task.execute();
		return task;
	}
	
    /**
     * Temperatures get a degree suffix appended here, while humidity and visibility are formatted
     * by getValue with the given format resources.
     */
    public static void populateControls(final Activity activity, SimpleXMLDocument doc, final ImageSupervisor.ImageOwner owner) {
    	UIHelper.setText(activity, R.id.location, doc.getValue("location"));
    	UIHelper.setText(activity, R.id.observation_time, doc.getValue("observation_time"));
    	UIHelper.setText(activity, R.id.temp_f, doc.getValue("temp_f") + " \u00b0F");
    	UIHelper.setText(activity, R.id.temp_c, doc.getValue("temp_c") + " \u00b0C");
    	UIHelper.setText(activity, R.id.weather, doc.getValue("weather"));
    	UIHelper.setText(activity, R.id.relative_humidity, doc.getValue("relative_humidity", ThisApp.string(R.string.title_format_percent)));
    	UIHelper.setText(activity, R.id.wind_string, doc.getValue("wind_string"));
    	UIHelper.setText(activity, R.id.dewpoint_string, doc.getValue("dewpoint_string"));
    	UIHelper.setText(activity, R.id.pressure_in, doc.getValue("pressure_in"));
    	
    	// Heat index, windchill
    	UIHelper.setText(activity, R.id.heat_index_string, doc.getValue("heat_index_string"));
    	UIHelper.setText(activity, R.id.windchill_string, doc.getValue("windchill_string"));
    	// Each wrapper's visibility follows whether the document holds that value, so a row
    	// without data is not shown.
    	UIHelper.showView(activity, R.id.heat_index_wrapper, doc.hasValue("heat_index_string"));
    	UIHelper.showView(activity, R.id.windchill_wrapper, doc.hasValue("windchill_string"));    	

    	UIHelper.setText(activity, R.id.visibility_mi, doc.getValue("visibility_mi", ThisApp.string(R.string.title_format_mi)));
		
		String iconURL = doc.getValue("icon_url_base");
		String iconName = doc.getValue("icon_url_name");
		String url = iconURL + iconName;
        MightyLog.i("CurrentConditions: Weather icon URL: " +  url);
		// An empty icon name leaves the icon view as it was, and no download is attempted.
		if ( !TextUtils.isEmpty(iconName) ) {
			// The key is built from the icon name alone, so icons with the same name under
			// different base URLs share one cache entry.
			final CacheKey key = new CacheKey.LongCacheKey(iconName);
			Bitmap cachedBitmap = ImageSupervisor.instance().getBitmap(key);
			if ( cachedBitmap != null )
				setWeatherIcon(activity, cachedBitmap, key);
			else {
				DownloadWorkerMonitor.DownloadWorkerDelegate delegate = new DownloadWorkerMonitor.DownloadWorkerDelegate(key, url, owner) {
					@Override
					public void onCompleted() {
						// The bitmap is read back from the image cache after super.onCompleted has
						// run, rather than being handed to this method.
						super.onCompleted();
						Bitmap bmp = ImageSupervisor.instance().getBitmap(key);
						CurrentConditions.setWeatherIcon(activity, bmp, key);
					}
				};
				ImageSupervisor.instance().loadFromURLAsync(delegate);	
			}
		}
    }
    
    protected static void setWeatherIcon(Activity activity, Bitmap bmp, CacheKey key) {
        MightyLog.i("CurrentConditions: setting weather icon: " + key);
		UIHelper.setImageBitmap(activity, R.id.weather_icon, bmp);
    }
}
