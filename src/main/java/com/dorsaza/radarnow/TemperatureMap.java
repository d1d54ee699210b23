/*
 * Keeps one process-wide list of weather stations with temperatures, downloaded as text lines from
 * a map server and parsed into WeatherStation records. refreshWeatherStations starts a background
 * WeatherStationDownloadTask unless one is running or a non-empty list is under an hour old. The
 * task swaps in the new list and stamps the refresh time when it finishes, and the in-flight task
 * field guards against concurrent downloads.
 */
package com.dorsaza.radarnow;

import android.location.Location;
import android.text.TextUtils;

import com.fentavik.lib.CompletionSignal;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SafeThread;
import com.fentavik.lib.ServerResult;
import com.fentavik.lib.Timing;
import com.fentavik.lib.URLStream;
import com.dorsaza.RadarNowApp;
import com.dorsaza.radar_now.R;

import java.util.ArrayList;

public class TemperatureMap {
	
	private static TemperatureMap _instance = new TemperatureMap();
	private static WeatherStationList _weatherStations = new WeatherStationList();
	private static Timing _lastRefresh;
	protected WeatherStationDownloadTask _refreshTask = null;
	
	public static TemperatureMap instance() { return _instance; }
	
	public static class WeatherStation extends ServerResult {
		int _minZoomLevel = -1;
		public WeatherStation(String str) { super(str); }
		/**
		 * Token layout: 0 id, 1 name, 2 and 3 latitude and longitude, 4 degrees, 5 zoom, 6 radar
		 * station id; numeric tokens that fail to parse read as 0.
		 */
		public String id() { return getToken(0); }
		public String name() { return getToken(1); }
		public double lat() { double v=0.0; try { v=Double.parseDouble(getToken(2)); } catch (Exception e) { } return v; }
		public double lng() { double v=0.0; try { v=Double.parseDouble(getToken(3)); } catch (Exception e) { } return v; }
		public Location location() { return GenericUtils.getLocation(lat(), lng()); }
		public float degrees() { float v=0.0f; try { v=Float.parseFloat(getToken(4)); } catch (Exception e) { } return v; }
		public int zoom() { int v=0; try { v=Integer.parseInt(getToken(5)); } catch (Exception e) { } return v; }
		public String radarStationId() { return getToken(6); }
		/**
		 * Computed once, with -1 meaning not yet computed: zoom 3 gives 7, while zoom 0 or an
		 * unparsable token stays 0.
		 */
		public int minZoomLevel() { if (_minZoomLevel<0) _minZoomLevel = zoom() + (zoom()>0 ? 4 : 0); return _minZoomLevel; }
		/**
		 * Lines whose first token is shorter than two characters, such as blank lines, are dropped
		 * by the download task.
		 */
		public boolean isValidChecksum() { return id().length()>1; }

	    private String _degreesText;
		public String degreesText() {
			if (_degreesText==null) {
				_degreesText = String.format(Rx.string(R.string.title_format_degrees), degrees());
			}
			return _degreesText;
		}
	}
	
	/**
	 * Dropping the timestamp forces the next refresh to download; a running task is not cancelled
	 * and still replaces the list.
	 */
	public void clear() {
		_weatherStations = new WeatherStationList();
		_lastRefresh = null;
	}
	
	public static WeatherStationList weatherStations() { return _weatherStations; }
	public WeatherStation getStationById(String id) { 
		for(WeatherStation s : weatherStations()) if (TextUtils.equals(id, s.id())) return s;
		return null;
	}
	
	public WeatherStationDownloadTask refreshWeatherStations() { return refreshWeatherStations(null, null); } 
	/**
	 * Callers share the running task, and in that case sendOnFinish and afterRefresh are ignored;
	 * null is returned when the cache is fresh.
	 */
	public WeatherStationDownloadTask refreshWeatherStations(CompletionSignal sendOnFinish, Runnable afterRefresh) {
		
		WeatherStationDownloadTask result = null;
		if (_refreshTask!=null) {
			result = _refreshTask;
		} else {
			
			// Fresh means non-empty with duration() below 1*60*60*1000 = 3,600,000; an empty list
			// always downloads.
			boolean cachedIsLoaded = weatherStations().size()>0 && _lastRefresh!=null && _lastRefresh.duration()<1*60*60*1000;
			if (!cachedIsLoaded) {
				_refreshTask = new WeatherStationDownloadTask();
				_refreshTask.setCompletionSignal(sendOnFinish);
				_refreshTask.setAfterRefresh(afterRefresh);
				_refreshTask.execute();
				result = _refreshTask;
			}
		}
		
		return result;
	}	
	
	public static class WeatherStationList extends ArrayList<WeatherStation> { private static final long serialVersionUID = 7549176163237620262L; }
	public class WeatherStationDownloadTask extends SafeThread.SafeAsyncTask<Void, Void, WeatherStationList> {
		
	    private Runnable _afterRefresh;
		public void setAfterRefresh(Runnable v) { _afterRefresh = v; }
		protected String getURL() { return String.format("http://sv%d.mapserver.example/data/setcurtemp.txt", RadarNowApp.balancerId()); }
		
		Timing t;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Also registers tasks started elsewhere, so refreshWeatherStations treats them as in
			// flight.
			_refreshTask = this;
		}

		@Override
		protected WeatherStationList doInBackgroundSafe(Void... arg0) {
			
			MightyLog.i("Weather Stations: started loading temperature map.");
			t = new Timing();
			
			WeatherStationList result = new WeatherStationList();
			
			// The first non-null response ends the loop even if no line is valid; ten failures
			// yield an empty list.
			for (int i=1; i<=10; i++) {
				String response = URLStream.readURLAsString(getURL());
				MightyLog.i("Weather Stations: attemp #" + i + ": " + (response!=null ? "read "+response.length()+" bytes" : "ERROR"));
				if (response!=null) {
					String[] lines = TextUtils.split(response, "\n");
					for (String line : lines) {
						WeatherStation ws = new WeatherStation(line);
						if (ws.isValidChecksum()) {
							result.add(ws);
						}
					}
					break;
				}
			}
			MightyLog.d("tests", "Weather Stations: doInBackground finished.");
			
			return result;
		}

		@Override
		protected void onPostExecuteSafe(WeatherStationList result) {
			
			try {
				MightyLog.i("Weather Stations: finishedd loading temperature map in " + t + ", " + result.size() + " stations.");
				if (result.size()>0) {
					_weatherStations = result;
					if (_afterRefresh!=null) _afterRefresh.run();
				}
			} finally {
				_lastRefresh = new Timing();
				TemperatureMap.this._refreshTask = null;
			}
			
		}
		
	}

}
