/*
 * Keeps an in-memory list of weather stations for a temperature map and answers lookups by id and
 * by nearest location. WeatherStationList extends ArrayList, adds stations only when their id is
 * new, and finds the nearest one by a linear scan over all entries. Each WeatherStation lazily
 * caches two derived values, its minimum zoom level and its formatted degrees text, and clears the
 * text cache when its temperature is changed through updateDegrees.
 */
package com.dorsaza.radarnow.model;

import android.location.Location;
import android.text.TextUtils;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.Timing;
import com.dorsaza.lib.LocationHelper;
import com.dorsaza.radar_now.R;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class TemperatureMap {

    public static class WeatherStation {
        public String id;
        public String name;
        public Location location;
        public int zoom;
        public GeoPoint geoPoint;
        /**
         * -1 marks the cached value as not yet computed; minZoomLevel fills it on first call.
         */
        protected int _minZoomLevel = -1;
        /**
         * Cached formatted text; null means it must be rebuilt. Writing the public degrees field
         * directly skips the reset that updateDegrees performs, so the cached text would keep the
         * old value.
         */
        protected String _degreesText;
        public float degrees;

        public String id() {
            return id;
        }

        public String name() {
            return name;
        }

        public double lat() {
            return location().getLatitude();
        }

        public double lng() {
            return location().getLongitude();
        }

        public Location location() {
            return location;
        }

        public float degrees() {
            return degrees;
        }

        public int zoom() {
            return zoom;
        }

        /**
         * Computed once and then reused, so a later change to zoom is not reflected. Example: zoom
         * 9, as set by addStation, gives 9 + 4 = 13; zoom 0 gives 0.
         */
        public int minZoomLevel() {
            if (_minZoomLevel < 0) {
                _minZoomLevel = zoom() + (zoom() > 0 ? 4 : 0);
            }
            return _minZoomLevel;
        }

        /**
         * Formats degrees with a format string from the app's string resources; the result stays
         * cached until updateDegrees clears it.
         */
        public String degreesText() {
            if (_degreesText == null) {
                _degreesText = String.format(Rx.string(R.string.title_format_degrees), degrees());
            }
            return _degreesText;
        }


        /**
         * Clears the cached text before storing the new value, so the next degreesText call
         * formats the new temperature.
         */
        public void updateDegrees(float degrees) {
            _degreesText = null;
            this.degrees = degrees;
        }
    }

    public static class WeatherStationList extends ArrayList <WeatherStation> {

        /**
         * ArrayList is Serializable, so the subclass declares its own serial version id.
         */
        private static final long serialVersionUID = 7549176163237620262L;

        /**
         * Linear scan that returns the first station whose id matches; TextUtils.equals accepts
         * nulls, so a null id matches a station whose id is also null. It returns null when
         * nothing matches.
         */
        public WeatherStation findStationById(String id) {
            for (WeatherStation station : this) {
                if (TextUtils.equals(id, station.id())) {
                    return station;
                }
            }
            return null;
        }

        /**
         * Keeps the station with the smallest LocationHelper.distanceSqr value; the strict
         * less-than means that on a tie the earlier station in the list wins. An empty list
         * returns null and logs "null".
         */
        public WeatherStation findNearestStation(Location location) {
            Timing timing = new Timing();
            WeatherStation foundStation = null;
            double minDistance = Double.MAX_VALUE;
            double distance;
            for (WeatherStation station : this) {
                distance = LocationHelper.distanceSqr(location, station.location());
                if (distance < minDistance) {
                    foundStation = station;
                    minDistance = distance;
                }
            }
            // The distance in miles is computed only for the log message, and only when a station
            // was found.
            MightyLog.i("Temperature map: Find nearest station [%s] out of %s in %s", foundStation == null ? "null" : String.format("%s, %.3f mi", foundStation.id, LocationHelper.distanceInMiles(location, foundStation.location)), size(),
                    timing.format());
            return foundStation;
        }

        /**
         * A duplicate id is ignored silently, so the first station added under that id keeps its
         * name, location and degrees. Each new station gets zoom 9 and a GeoPoint built from the
         * same Location.
         */
        public void addStation(String id, String name, Location location, float degrees) {
            if (findStationById(id) != null) {
                return;
            }
            WeatherStation station = new WeatherStation();
            station.id = id;
            station.name = name;
            station.location = location;
            station.geoPoint = new GeoPoint(station.location);
            station.degrees = degrees;
            station.zoom = 9;
            add(station);
        }

        /**
         * Logs before the null check, so a null id is still logged; otherwise it removes the first
         * station with that id, if one exists.
         */
        public void removeStation(String station){
            MightyLog.d("Removing Station with no data. Station :" + station);
            if(station == null)
                return;
            WeatherStation toRemove = findStationById(station);
            if(toRemove != null){
                // remove(Object) relies on equals; WeatherStation does not override it, so this
                // removes the exact instance that findStationById returned.
                remove(toRemove);
            }
        }

        @Override
        public void clear() {
            super.clear();
            MightyLog.i("Temperature map: clear weather stations");
        }
    }
}
