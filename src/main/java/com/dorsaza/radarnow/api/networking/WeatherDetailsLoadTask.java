/*
 * Fetches a weather station's current-observation XML through a Volley request and resolves a
 * Promise with a WeatherDetailsResponse. execute builds the request, and parseNetworkResponse
 * parses the XML on Volley's worker thread, works out the station's location and posts an update
 * of the shared station list to ThisApp.handler(). deliverResponse then resolves the promise,
 * while on failure the error listener resolves it with an error response instead. The station list
 * is read and written only inside runnables posted to that handler.
 */
package com.dorsaza.radarnow.api.networking;

import android.location.Location;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SimpleXMLDocument;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.dorsaza.lib.LocationHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.model.TemperatureMap;

public class WeatherDetailsLoadTask extends AbsTask<WeatherDetailsLoadTask.WeatherDetailsResponse> {
    /**
     * Set on each request as its Volley tag, so requests from one owner can be matched together,
     * for example to cancel them.
     */
    private final Object mRequestTag;
    private final DefaultRetryPolicy mRetryPolicy;
    public final DiskCacheQueue mRequestQueue;

    public final String stationId;
    public final Location location;


    public WeatherDetailsLoadTask(String stationId, Location location, DiskCacheQueue requestQueue, Object requestTag) {
        this.stationId = stationId;
        this.location = location;

        this.mRequestQueue = requestQueue;
        this.mRequestTag = requestTag;
        this.mRetryPolicy = RadarNow.core().defaultRetryPolicy();
    }

    /**
     * Called only from runnables posted to ThisApp.handler(); subclasses may supply another list.
     */
    protected TemperatureMap.WeatherStationList getWeatherStations() {
        return RadarNow.core().model().weatherStations();
    }

    /**
     * The XML constructor leaves error null, so isSuccess is true; the error constructor leaves
     * xml null.
     */
    public static class WeatherDetailsResponse {
        public final String stationId;
        public final Location location;
        public final SimpleXMLDocument xml;
        private String error;

        public WeatherDetailsResponse(String stationId, Location location, SimpleXMLDocument xml) {
            this.stationId = stationId;
            this.location = location;
            this.xml = xml;
        }

        public WeatherDetailsResponse(String stationId, Location location, String error) {
            this(stationId, location, (SimpleXMLDocument)null);
            this.error = error;
        }

        /**
         * Null and empty errors both count as success.
         */
        public boolean isSuccess() { return TextUtils.isEmpty(error); }

        public String getError() {
            return error;
        }
    }

    @Override
    public Promise<WeatherDetailsResponse> execute() {
        // One timer spans the request; checkpoints are taken when parsing starts, when it ends and
        // on delivery.
        final Timing timing = new Timing();

        final Promise<WeatherDetailsResponse> result = new Promise<WeatherDetailsResponse>();

        String url = String.format("http://weather.gov/xml/current_obs/%s.xml", stationId);
        MightyLog.i("Current conditions: Started reading current conditions for station [%s], url: [%s]", stationId, url);

        Request request = new Request<WeatherDetailsResponse>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String msg = Rx.string(R.string.msg_current_conditions_unavailable);
                WeatherDetailsResponse response = new WeatherDetailsResponse(stationId, location, msg);
                // Failure still resolves the promise, with the unavailable message rather than the
                // Volley error text, so callers get a response object either way.
                result.set(response, false);
                MightyLog.e("Current conditions: error [%s]", error);
            }

        }) {
            @Override
            protected void deliverResponse(WeatherDetailsResponse response) {
                result.set(response);
                timing.checkpoint();
                MightyLog.i("Current conditions: Delivered weather details for station [%s] in %s", stationId, timing.format());
                Analytics.trackAction("Server usage", "Current Conditions", "Success");
            }
            @Override
            public void deliverError(VolleyError error) {
                // super.deliverError invokes the error listener above, so the promise is set
                // before the failure is counted.
                super.deliverError(error);
                Analytics.trackAction("Server usage", "Current Conditions", "Failure");
            }


            @Override
            protected Response<WeatherDetailsResponse> parseNetworkResponse(NetworkResponse response) {
                timing.checkpoint();
                // Decodes the body with the platform default charset.
                String responseTxt = new String(response.data);
                SimpleXMLDocument xml = new SimpleXMLDocument(responseTxt, ThisApp.string(R.string.title_na));

                // Starts from the requested location and is replaced by the XML's coordinates when
                // both latitude and longitude parse as floats, e.g. "40.64" and "-73.78".
                Location locationOfStation = location;
                try {
                    float lat = Float.parseFloat(xml.getValue("latitude"));
                    float lng = Float.parseFloat(xml.getValue("longitude"));
                    locationOfStation = LocationHelper.createLocation(lat, lng);
                } catch (Exception e) {
                    MightyLog.e("Current conditions: Location of station [%s] is wrong:\n%s", stationId, e);
                    // Fall back to the station location known from the temperature file (looked up on the UI thread)
                    final Promise<TemperatureMap.WeatherStation> promise = new Promise<TemperatureMap.WeatherStation>();
                    // The lookup is posted to the handler and its result read back through the
                    // promise, so this worker-thread code never reads the station list itself; a
                    // null station keeps the requested location.
                    ThisApp.handler().post(new Runnable() {
                        @Override
                        public void run() {
                            TemperatureMap.WeatherStation station = getWeatherStations().findStationById(stationId);
                            promise.set(station);
                        }
                    });
                    TemperatureMap.WeatherStation station = promise.get();
                    if (station != null) {
                        locationOfStation = station.location;
                        MightyLog.i("Current conditions: Using location from temperature file [%s]", station.id);
                    }
                }

                final String stationName = xml.getValue("location");
                final String degreesText = xml.getValue("temp_f");
                final Location locationToAdd = locationOfStation; // make final to use in runnable

                // The station record is also written on the handler thread; if temp_f fails
                // Float.parseFloat, e.g. an empty string, or addStation throws, the record is
                // skipped and only logged, while the response below is still returned.
                ThisApp.handler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getWeatherStations().addStation(stationId, stationName, locationToAdd, Float.parseFloat(degreesText));
                        } catch (Exception e) {
                            MightyLog.e("Current conditions: Could not create a record for weather station [%s]:\n%s", stationId, e);
                        }
                    }
                });

                timing.checkpoint();
                WeatherDetailsResponse details = new WeatherDetailsResponse(stationId, locationOfStation, xml);
                return Response.success(details, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        // Turns off Volley's response caching for this request, so each call goes to the server.
        request.setShouldCache(false);
        request.setTag(mRequestTag);
        // Uses the shared retry policy read from RadarNow.core() in the constructor.
        request.setRetryPolicy(mRetryPolicy);
        mRequestQueue.add(request);
        return result;
    }
}
