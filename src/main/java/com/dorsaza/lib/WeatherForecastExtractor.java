/*
 * Collects forecast series from an XML weather document by mapping element paths to interceptors.
 * As the handler walks the document, each matched path gets an interceptor that appends child
 * values to one of the public lists, and the location block fills the values map. Results are read
 * from the public fields after parsing.
 */
package com.dorsaza.lib;

import android.text.TextUtils;

import com.fentavik.lib.MightyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class WeatherForecastExtractor extends XMLArrayExtractor {

    public List<String> time = new ArrayList<>();
    public List<String> hourly = new ArrayList<>();
    public List<String> dewPoint = new ArrayList<>();
    public List<String> windChill = new ArrayList<>();
    public List<String> heatIndex = new ArrayList<>();
    public List<String> precipitation = new ArrayList<>();
    public List<String> windSpeed = new ArrayList<>();
    public List<String> windDirection = new ArrayList<>();

    /**
     * Keyed by the names given to value interceptors; only locationName is filled here.
     */
    public Map<String, String> values = new HashMap<>();

    public WeatherForecastExtractor() {
        super("");
    }

    public String locationName() {
        return values.get("locationName");
    }

    @Override
    protected DefaultHandler instantiateHandler() {
        // Checks run in order and the first match wins; an unmatched path, or a temperature or
        // wind-speed element whose type is not listed, falls back to the parent handler.
        return new IterativeHandler() {
            @Override
            protected DefaultHandler getInterceptorForCurrentPath(String currentPath, Attributes atts) {
                if (TextUtils.equals(currentPath, "dwml/data/time-layout")) {
                    return new XMLArrayInterceptor("start-valid-time", time);

                } else if (TextUtils.equals(currentPath, "dwml/data/parameters/temperature")
                        && TextUtils.equals(atts.getValue("", "type"), "hourly")) {
                    // The temperature series share one element path and are told apart by the type
                    // attribute, read with an empty namespace URI, so each type fills its own
                    // list.
                    return new XMLArrayInterceptor("value", hourly);

                } else if (TextUtils.equals(currentPath, "dwml/data/parameters/temperature")
                        && TextUtils.equals(atts.getValue("", "type"), "dew point")) {
                    return new XMLArrayInterceptor("value", dewPoint);

                } else if (TextUtils.equals(currentPath, "dwml/data/parameters/temperature")
                        && TextUtils.equals(atts.getValue("", "type"), "wind chill")) {
                    return new XMLArrayInterceptor("value", windChill);

                } else if (TextUtils.equals(currentPath, "dwml/data/parameters/temperature")
                        && TextUtils.equals(atts.getValue("", "type"), "heat index")) {
                    return new XMLArrayInterceptor("value", heatIndex);

                } else if (TextUtils.equals(currentPath, "dwml/data/parameters/probability-of-precipitation")) {
                    return new XMLArrayInterceptor("value", precipitation);

                } else if (TextUtils.equals(currentPath, "dwml/data/parameters/direction")) {
                    return new XMLArrayInterceptor("value", windDirection);

                } else if (TextUtils.equals(currentPath, "dwml/data/parameters/wind-speed")
                        && TextUtils.equals(atts.getValue("", "type"), "sustained")) {
                    return new XMLArrayInterceptor("value", windSpeed);

                } else if (TextUtils.equals(currentPath, "dwml/data/location")) {
                    // accept also maps description elements to the locationName key, so either
                    // element can supply the name that locationName() returns.
                    XMLValueInterceptor lValues = new XMLValueInterceptor("area-description", "locationName", values);
                    lValues.accept("description", "locationName");
                    return lValues;
                }

                return super.getInterceptorForCurrentPath(currentPath, atts);
            }

            @Override
            protected void finishedInterceptor(DefaultHandler i) {
                super.finishedInterceptor(i);

                // Logs the size and contents of each finished series, with path() giving the
                // handler's position when the interceptor ends.
                XMLArrayInterceptor aInterceptor = (XMLArrayInterceptor) i;

                MightyLog.i("Array size: " + aInterceptor.values().size() + " at path: " + path());
                MightyLog.i("Array values: " + TextUtils.join(",", aInterceptor.values()));
            }
        };
    }

}
