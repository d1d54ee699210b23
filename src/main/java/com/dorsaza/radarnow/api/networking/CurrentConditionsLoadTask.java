/*
 * Fetches current weather conditions for a station id or, failing that, a location, and resolves a
 * Promise with a WeatherDetailsResponse. execute() builds a URL that includes the device's UTC
 * offset in decimal hours. It then queues a Volley request whose parseNetworkResponse decodes the
 * JSON "view" object and settles the station's location and id. It also posts an update of the
 * shared weather-station list to ThisApp.handler(). A network error resolves the promise with a
 * response carrying a message from string resources, and a body without "view" resolves it with
 * null.
 */
package com.dorsaza.radarnow.api.networking;

import android.location.Location;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.dorsaza.lib.LocationHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.model.TemperatureMap;
import com.dorsaza.radarnow.model.WeatherDetailsResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentConditionsLoadTask extends AbsTask<WeatherDetailsResponse> {
    public final String stationId;
    public final Location location;
    public final DiskCacheQueue mRequestQueue;
    private final DefaultRetryPolicy mRetryPolicy;
    private final Object mRequestTag;

    public CurrentConditionsLoadTask(String stationId, Location location, DiskCacheQueue requestQueue, Object requestTag) {
        this.stationId = stationId;
        this.location = location;
        this.mRequestQueue = requestQueue;
        this.mRequestTag = requestTag;
        // The retry policy is read once here, so later changes to the core default do not affect
        // this task.
        mRetryPolicy = RadarNow.core().defaultRetryPolicy();
    }

    /**
     * Looked up on every call instead of being kept in a field, so the current station list is
     * always used.
     */
    protected TemperatureMap.WeatherStationList getWeatherStations() {
        return RadarNow.core().model().weatherStations();
    }

    /**
     * @return Promise that resolves with {@link com.dorsaza.radarnow.model.WeatherDetailsResponse} or null
     */
    @Override
    public Promise<WeatherDetailsResponse> execute() {

        // Checkpoints are taken at parse start, parse end and delivery; the last one is logged
        // with the total.
        final Timing timing = new Timing();

        /*
         tz = UTC offset of this device in decimal hours, e.g. "+0530" gives tz=5.5;
         ".25" means 15 minutes after the hour, ".5" half past, ".75" 45 minutes.
         */

        final Promise<WeatherDetailsResponse> result = new Promise<WeatherDetailsResponse>();

        // For example, "-0345" gives sign "-", parseInt("03") = 3 and postfix ".75", so tz is
        // "-3.75"; "+0000" gives "0".
        String tz;
        // Pattern "Z" formats as sign plus four digits, so the hours are characters 1–2 and the
        // minutes characters 3–4.
        final SimpleDateFormat dateFormatLocal = new SimpleDateFormat("Z");
        dateFormatLocal.setTimeZone(TimeZone.getDefault());

        final String utcOffset = dateFormatLocal.format(new Date());
        final String minutes = utcOffset.substring(3); // +0530
        String postFix = "";

        if (minutes.equals("15")) {
            postFix = ".25";
        } else if (minutes.equals("30")) {
            postFix = ".5";
        } else if (minutes.equals("45")) {
            postFix = ".75";
        }

        tz = (utcOffset.charAt(0)=='-'?"-":"") + Integer.parseInt(utcOffset.substring(1, 3)) + postFix;


        final String url;

        // A non-empty station id wins over the location; with neither, the URL stays empty.
        if (stationId != null && !stationId.isEmpty()) {
            // By Station id
            MightyLog.i("Current conditions: By station ID :" + stationId);
            url = String.format("https://api.weather-service.example/weather.pl?rid=%s&station_id=%s&tz=%s", RegistrationManager.registrationId(), stationId, tz);
        } else if (location != null) {
            // By Location
            MightyLog.i("Current conditions: By Location :" + location);
            // Locale.US keeps "." as the decimal separator for lat and lng whatever the device
            // locale is.
            url = String.format(Locale.US, "https://api.weather-service.example/weather.pl?rid=%s&lat=%f&lng=%f&tz=%s", RegistrationManager.registrationId(), location.getLatitude(), location.getLongitude(), tz);
        } else {
            url = "";
        }

        MightyLog.i("Current conditions: Started reading current conditions for station [%s], url: [%s]", stationId, url);
        Request<WeatherDetailsResponse> request = new Request<WeatherDetailsResponse>(
                Request.Method.GET, url,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        final String errorText = Rx.string(R.string.msg_current_conditions_unavailable);

                        // The error response keeps the task's station id and location, so callers
                        // can tell which lookup failed.
                        result.set(new WeatherDetailsResponse(stationId, location, errorText), false);
                        MightyLog.e("Current conditions: url: %s \nerror [%s]", url, error);
                    }
                }) {
            // One Gson per request, used only inside parseNetworkResponse.
            final Gson gson = new Gson();
            @Override
            protected void deliverResponse(WeatherDetailsResponse response) {
                // Volley delivers this on the main thread after parseNetworkResponse, and the
                // value may be null when the body had no "view".
                result.set(response);
                timing.checkpoint();

                MightyLog.i("Current conditions: Delivered weather details for station [%s] in %s",stationId, timing.format());
            }

            @Override
            public void deliverError(VolleyError error) {
                // super forwards the error to the ErrorListener passed to the constructor.
                super.deliverError(error);
            }

            @Override
            protected Response<WeatherDetailsResponse> parseNetworkResponse(NetworkResponse response) {

                timing.checkpoint();

                WeatherDetailsResponse parsed = null;

                try {

                    // Decoded with the platform default charset.
                    String data = new String(response.data);

                    JSONObject res = new JSONObject(data);

                    if (res.has("view")) {
                        JSONObject view = res.getJSONObject("view");

                        // Gson maps only the "view" object, while setJsonData keeps the whole root
                        // object.
                        parsed = gson.fromJson(view.toString(), WeatherDetailsResponse.class);
                        parsed.setJsonData(res);

                        // Getting location of the station string
                        Location location = CurrentConditionsLoadTask.this.location;
                        // Any exception reading the geo point or station id, such as a missing
                        // field or an unparseable number, leads to the fallback below.
                        try {
                            location = LocationHelper.createLocation(
                                    Float.parseFloat(parsed.getGeo().getPoint().getLatitude()),
                                    Float.parseFloat(parsed.getGeo().getPoint().getLongitude()));
                            parsed.location = location;
                            parsed.stationId = parsed.getGeo().getStationId().trim();
                        } catch (Exception e) {
                            MightyLog.e("Current conditions: Location of station [%s] is wrong:\n%s", stationId, e);

                            final Promise<TemperatureMap.WeatherStation> stationPromise = new Promise<TemperatureMap.WeatherStation>();
                            // The lookup runs through ThisApp.handler(), the same route used for
                            // addStation below, and its result is read back from stationPromise.
                            ThisApp.handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Searches by the task's stationId, not the id from the
                                    // response.
                                    final TemperatureMap.WeatherStation station = getWeatherStations().findStationById(stationId);
                                    stationPromise.set(station);
                                }
                            });
                            final TemperatureMap.WeatherStation station = stationPromise.get();
                            if (station != null) {
                                // Station has a location we were able to get from temperature map data
                                location = station.location;
                                MightyLog.i("Current conditions: Using location from temperature file [%s]", station.id);
                            }
                            parsed.location = location;
                            // Keeps an id already set by Gson or by a read that succeeded before
                            // the failure, and otherwise uses the task's id.
                            if (parsed.stationId == null) {
                                parsed.stationId = stationId;
                            }
                        }

                        final String stationName = parsed.getHeader().getSiteName().getValue();
                        // Copies into final locals so the Runnable below captures the values
                        // settled above.
                        final Location locationToAdd = location;
                        final String stationIdToAdd = parsed.stationId;
                        float tempTemp;
                        // A temperature of "--", or one that is not a number, means no reading and
                        // is stored as 0; otherwise the number before the first space is used,
                        // e.g. "72 F" gives 72.0.
                        if (!parsed.getHeader().getTemp().getImp().equals("--")) {
                            try {
                                tempTemp = Float.parseFloat(parsed.getHeader().getTemp().getImp().split(" ")[0]);
                            } catch (NumberFormatException e) {
                                tempTemp = 0;
                            }
                        } else {
                            tempTemp = 0;
                        }
                        final float degrees = tempTemp;
                        ThisApp.handler().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Recorded under the trimmed id from the response, or the
                                    // task's stationId when the response has none.
                                    getWeatherStations().addStation(stationIdToAdd, stationName, locationToAdd, degrees);
                                } catch (Exception e) {
                                    MightyLog.e("Current conditions: Could not create a record for weather station [%s]:\n%s", stationId, e);
                                }
                            }
                        });

                        timing.checkpoint();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", "appmaker.example, contact@appmaker.example, RadarNow Android");
                return headers;
            }
        };
        // Volley's own cache is off; this request's reply is never reused.
        request.setShouldCache(false);
        // The tag lets DiskCacheQueue.cancelAll(tag) cancel this request by identity comparison.
        request.setTag(mRequestTag);
        request.setRetryPolicy(mRetryPolicy);

        // DiskCacheQueue.add must run on the UI thread, and since this is not a DiskCacheRequest
        // it goes straight to the network queue.
        mRequestQueue.add(request);
        return result;
    }
}
