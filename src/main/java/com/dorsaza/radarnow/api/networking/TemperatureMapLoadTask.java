/*
 * Loads the weather station list for the temperature map with a low-priority, uncached Volley GET.
 * The body is parsed into stations inside parseNetworkResponse, which runs before delivery. The
 * success listener then completes the task's promise with that parsed list. A network error
 * completes it with null and a false flag. Timing checkpoints log how long the fetch and the parse
 * took.
 */
package com.dorsaza.radarnow.api.networking;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Timing;
import com.dorsaza.radarnow.core.app.Factory;
import com.dorsaza.radarnow.model.TemperatureMap;
import com.dorsaza.radarnow.util.concurrent.ThreadUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemperatureMapLoadTask extends AbsTask<TemperatureMap.WeatherStationList> {

	/**
	 * Written in parseNetworkResponse before Volley delivers the response, and read in onResponse
	 * after that.
	 */
	private TemperatureMap.WeatherStationList mList;
	private final String mUrl;
	private final RequestQueue mRequestQueue;
	private final Object mRequestTag;
	private Timing timing;

	public TemperatureMapLoadTask(String url, Object tag, RequestQueue queue) {
		super();
		this.mUrl = url;
		this.mRequestQueue = queue;
		this.mRequestTag = tag;
	}

	@Override
	public Promise<TemperatureMap.WeatherStationList> execute() {
		timing = new Timing();
		MightyLog.i("Temperature map: Started loading. =" + mUrl);

		final Promise<TemperatureMap.WeatherStationList> result = promise;

		final Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Delivery is expected on the UI thread, where Volley's default delivery posts
				// listener callbacks.
				ThreadUtils.shouldBeUIThread();
				// Completes with the parsed list rather than the raw response string, which goes
				// unused here.
				result.set(mList);
				timing.checkpoint();
				MightyLog.i("Temperature map: Finished loading [%s] stations in %s", mList.size(), timing.format());
			}
		};
		final Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				result.set(null, false);
				MightyLog.i("Temperature map: Error %s", error);
			}
		};
		StringRequest request = new StringRequest(Request.Method.GET, mUrl, listener, errorListener) {
			@Override
			public Priority getPriority() {
				// LOW lets requests of higher priority in the same queue be dispatched first.
				return Request.Priority.LOW;
			}

			@Override
			protected void deliverResponse(String response) {
				super.deliverResponse(response);
			}

			@Override
			public void deliverError(VolleyError error) {
				super.deliverError(error);
			}

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				// The first checkpoint marks the end of the download and the second marks the end
				// of parsing; onResponse adds one more before logging.
				timing.checkpoint();
				Response<String> netResponse = super.parseNetworkResponse(response);
				// netResponse.result is the body decoded to a string, which the factory's parser
				// splits into stations.
				List<TemperatureMap.WeatherStation> parsed = Factory.instance().newWeatherStationTextParser().parse(netResponse.result);
				mList = new TemperatureMap.WeatherStationList();
				mList.addAll(parsed);
				timing.checkpoint();
				return netResponse;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("User-Agent", "maker.example, contact@maker.example, RadarNow Android");
				return headers;
			}
		};
		// With caching off, each execute() goes to the network; the tag lets the queue cancel
		// these requests as a group.
		request.setShouldCache(false);
		request.setTag(mRequestTag);
		mRequestQueue.add(request);
		return promise;
	}
}
