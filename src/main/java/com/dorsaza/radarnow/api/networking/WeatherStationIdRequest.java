/*
 * Resolves a location to a weather station id in one of three ways, each returning a Promise of
 * WeatherStationIdResponse from getResponse. One searches a copy of the in-memory station list on
 * a background queue. One asks a server with a Volley request and falls back to that station-list
 * search on error. One wraps an id that is already known. Callers can hold any of them as
 * RequestWeatherStationId and use isKnownWeatherStation to tell the last one apart.
 */
package com.dorsaza.radarnow.api.networking;

import android.location.Location;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.ServerResult;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.dorsaza.lib.LocationHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.model.TemperatureMap;

import java.util.Locale;

public class WeatherStationIdRequest {
    public static class RequestWeatherStationFromTemperatureMap extends RequestWeatherStationId {
        public RequestWeatherStationFromTemperatureMap(Location location) {
            super(location);
        }

        @Override
        public Promise<WeatherStationIdResponse> getResponse() {
            // Must run on the UI thread; the background search below uses the object returned by
            // clone() rather than the shared list.
            ThisApp.shouldBeUIThread();
            final TemperatureMap.WeatherStationList weatherStations = (TemperatureMap.WeatherStationList) RadarNow.core().model().weatherStations().clone();
            return RadarNowApp.app().inBackground(new OperationQueue.BackgroundRunnable<WeatherStationIdResponse>("Find weather station for location") {
                @Override
                protected void internalRun() {
                    TemperatureMap.WeatherStation station = weatherStations.findNearestStation(location);
                    WeatherStationIdResponse response
                            = new WeatherStationIdResponse(station != null ? station.id() : null, location);
                    promise().set(response);
                }
            });
        }
    }

    public static class RequestWeatherStationFromAPI extends RequestWeatherStationId {
        private final Object mRequestTag;
        private final DefaultRetryPolicy mRetryPolicy;
        private final DiskCacheQueue mRequestQueue;

        public RequestWeatherStationFromAPI(Location location,
                                            DiskCacheQueue requestQueue,
                                            Object requestTag) {
            super(location);
            mRequestQueue = requestQueue;
            mRequestTag = requestTag;
            mRetryPolicy = RadarNow.core().defaultRetryPolicy();
        }

        @Override
        public Promise<WeatherStationIdResponse> getResponse() {

            final Timing timing = new Timing();

            // Locale.US keeps a decimal point in the coordinates whatever the device locale, and
            // %f prints six decimals, e.g. latitude 40.5 becomes 40.500000; the balancer id picks
            // the numbered host.
            String url = String.format(Locale.US, "http://sc%d.weather-stations.example/conditions.pl?lat=%f&lng=%f&rid=%s&sid=%s",
                    RadarNowApp.balancerId(), location.getLatitude(), location.getLongitude()
                    , RegistrationManager.registrationId(), RegistrationManager.getSessionId());

            MightyLog.i("Current conditions: Started request to get weather station by location\n%s", url);

            final Promise<WeatherStationIdResponse> result = new Promise<WeatherStationIdResponse>();

            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
            {
                @Override
                public void onResponse(String weatherStationId) {
                    // Expects this response to be delivered on the UI thread.
                    ThisApp.shouldBeUIThread();
                    WeatherStationIdResponse response = new WeatherStationIdResponse(weatherStationId, location);
                    result.set(response);
                    timing.checkpoint();
                    MightyLog.i("Current conditions: received station [%s] for location (%f, %f) in %s", weatherStationId, location.getLatitude(), location.getLongitude(), timing.format());
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The fallback's getResponse requires the UI thread, so it is started through
                    // ThisApp.handler(); result.chainOf then ties this promise to the fallback's
                    // promise.
                    ThisApp.handler().post(new Runnable() {
                        @Override
                        public void run() {
                            result.chainOf(onFallbackToTemperatureMap());
                        }
                    });
                    MightyLog.i("Current conditions: Error receiving station code from API: %s", error);
                }
            }) {
                @Override
                public Priority getPriority() {
                    // HIGH priority lets Volley dispatch this request ahead of normal-priority
                    // requests waiting in the same queue.
                    return Priority.HIGH;
                }
                @Override
                protected void deliverResponse(String response) {
                    // super.deliverResponse hands the id to the Response.Listener above before the
                    // success is counted.
                    super.deliverResponse(response);
                    Analytics.trackAction("Server usage", "Weather Station for Location", "Success");
                }
                @Override
                public void deliverError(VolleyError error) {
                    // super.deliverError runs the error listener, which schedules the fallback,
                    // before the failure is counted.
                    super.deliverError(error);
                    Analytics.trackAction("Server usage", "Weather Station for Location", "Failure");
                }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    timing.checkpoint();
                    String serverResponseTxt = new String(response.data);
                    // Server errors and empty ids become a VolleyError, so they take the same
                    // fallback path as network failures.
                    RequestWeatherStationIdResult parsedResponse = new RequestWeatherStationIdResult(serverResponseTxt);
                    String lastError = parsedResponse.getError();
                    boolean isSuccess = TextUtils.isEmpty(lastError);
                    Response typedResponse;
                    if (!isSuccess) {
                        typedResponse = Response.error(new VolleyError(lastError));
                    } else {
                        String stationId = parsedResponse.stationId();
                        timing.checkpoint();
                        // The null cache entry matches setShouldCache(false) below.
                        typedResponse = Response.success(stationId, null);
                    }
                    return typedResponse;
                }
            };
            request.setShouldCache(false);
            request.setTag(mRequestTag);
            request.setRetryPolicy(mRetryPolicy);
            mRequestQueue.add(request);
            return result;
        }

        /**
         * Builds a new temperature-map request for the same stored location; it must be called on
         * the UI thread, because its getResponse checks for it.
         */
        private Promise<WeatherStationIdResponse> onFallbackToTemperatureMap() {
            WeatherStationIdRequest.RequestWeatherStationFromTemperatureMap localRequest
                    = new WeatherStationIdRequest.RequestWeatherStationFromTemperatureMap(location);
            return localRequest.getResponse();
        }
    }

    public static class RequestWeatherStationIdResult extends ServerResult {
        public RequestWeatherStationIdResult(String text) {
            super(text);
        }

        /**
         * The first token is the station id, and the second holds any error text.
         */
        public String stationId() { return getToken(0);}
        /**
         * An empty first token yields the unavailable message; otherwise the error is the second
         * token, and parseNetworkResponse counts the result as a success only when that is empty.
         * E.g. a first token KJFK with an empty second token succeeds.
         */
        public String getError() { return TextUtils.isEmpty(stationId()) ? ThisApp.string(R.string.msg_current_conditions_unavailable) : getToken(1); }
    }


    public static class RequestKnownWeatherStation extends RequestWeatherStationId {
        /**
         * Created already resolved, so getResponse returns the same finished promise on every
         * call, with no lookup or network use.
         */
        public final Promise<WeatherStationIdResponse> response;
        public RequestKnownWeatherStation(String stationId, Location location) {
            super(location);
            response = new Promise<WeatherStationIdResponse>().set(new WeatherStationIdResponse(stationId, location));
        }
        @Override
        public Promise<WeatherStationIdResponse> getResponse() { return response; }

        @Override
        public boolean isKnownWeatherStation() { return true; }
    }

    public static abstract class RequestWeatherStationId {
        public final Location location;
        public boolean isKnownWeatherStation() { return false; }
        protected RequestWeatherStationId(Location location) {
            // Stores the value returned by LocationHelper.clone, so subclasses read this field
            // rather than the caller's object.
            this.location = LocationHelper.clone(location);
        }
        public abstract Promise<WeatherStationIdResponse> getResponse();
    }

    public static class WeatherStationIdResponse {
        public final String stationId;
        public final Location location;

        public WeatherStationIdResponse(String stationId, Location location) {
            this.stationId = stationId;
            this.location = LocationHelper.clone(location);
        }

        /**
         * Null and empty ids both count as failure.
         */
        public boolean isSuccess() { return !TextUtils.isEmpty(stationId);}
    }
}
