/*
 * Holds a route as a list of points read from a comma-separated resource and answers distance
 * questions about it. RouteParser appends each point and, in a parallel list, its distance in km
 * from the previous point. Totals and lookups only walk that distance list.
 */
package com.dorsaza.radarnow;

import android.location.Location;

import com.fentavik.lib.InputStreamTextParser;
import com.dorsaza.lib.LocationHelper;
import com.dorsaza.radar_now.R;

import java.util.ArrayList;
import java.util.List;

public class MapRoute {
    protected ArrayList<Location> _route = new ArrayList<Location>();
    /**
     * Entry i is the km from point i-1 to point i, and entry 0 is 0.0, so both lists keep the same
     * size.
     */
    protected ArrayList<Double> _routeDistance = new ArrayList<Double>();

    public double getRouteDistance() {
        double d = 0;
        for(Double i : _routeDistance) {
            d += i;
        }
        return d;
    }

    /**
     * Requires a non-empty route. It returns the start of the segment in which dist falls. For
     * example, distances 0, 2, 3 with dist 4 give running sums 0, 2, then 5 > 4, so point 1 is
     * returned. A dist at or beyond the total gives the last point.
     */
    public Location getPointAtDist(double dist) {
        double d = 0;
        for(int i = 0; i < _routeDistance.size(); i++) {
            double add = _routeDistance.get(i);
            if ( d + add > dist )
                return _route.get(i - 1);
            d += add;
        }
        return _route.get(_route.size() - 1);
    }

    public void readDemoRoute() {
        readFromResource(R.raw.test_trip);
    }

    public void readFromResource(int id) {
        new RouteParser().parse(id, 0);
    }

    public List<Location> route() {
        return _route;
    }

    class RouteParser extends InputStreamTextParser {
        public RouteParser() {
            _columnSeparator = ",";
        }

        @Override
        protected void onProcessTokens(String[] tokens) {
            if ( tokens.length >= 2 ) {
                try {
                    // Columns hold longitude first, then latitude.
                    double lng = Double.parseDouble(tokens[0]);
                    double lat  = Double.parseDouble(tokens[1]);
                    Location p = LocationHelper.createLocation(lat, lng);
                    if ( _route.size() > 0 ) {
                        Location prevPoint = _route.get(_route.size() - 1);
                        // distanceTo gives meters, and dividing by 1000 stores km. The previous
                        // point is read before p is appended.
                        double distance = p.distanceTo(prevPoint) / 1000.0;
                        _routeDistance.add(distance);
                    }
                    else {
                        _routeDistance.add(0.0);
                    }
                    _route.add(p);
                }
                catch (Exception e) {
                    // Lines that are not coordinates are skipped
                }
            }
        }
    }
}
