/*
 * Holds a route as a list of locations read from a comma-separated raw text resource, each line
 * holding latitude then longitude. The inner parser appends to the outer lists, so _route and
 * _routeDistance stay parallel. Entry i of _routeDistance is the distance in kilometres from point
 * i-1 to point i, and the first entry is 0. Repeated reads append to the existing route.
 */
package com.dorsaza.radarnow.model;

import android.location.Location;

import com.fentavik.lib.InputStreamTextParser;
import com.dorsaza.lib.LocationHelper;
import com.dorsaza.radar_now.R;

import java.util.ArrayList;
import java.util.List;

public class MapRoute {

	protected ArrayList<Location> _route = new ArrayList<Location>();
	protected ArrayList<Double> _routeDistance = new ArrayList<Double>();

    public double getRouteDistance() {
        double distance = 0;

        for (Double dist : _routeDistance) {
            distance += dist;
        }

        return distance;
    }

    /**
     * Walks the cumulative distance and returns the point before the one where it first passes
     * dist. Example: distances [0, 2, 3] with dist 4 give totals 0, 2 and 5, and 5 > 4 at i=2
     * returns point 1. A dist at or beyond the total returns the last point.
     */
    public Location getPointAtDist(double dist) {

        // Get the point at the distance.
        double totalDistance = 0;

        for (int i = 0; i < _routeDistance.size(); i++) {
            totalDistance += _routeDistance.get(i);

            if (totalDistance > dist) {
                return _route.get(i - 1);
            }
        }

        return _route.get(_route.size() - 1);
    }

	class RouteParser extends InputStreamTextParser {

		public RouteParser() {
			super();
			this._columnSeparator = ",";
		}

		@Override
		protected void onProcessTokens(String tokens[]) {
			// Lines with fewer than two columns are ignored; numbers that fail to parse are
			// skipped by the catch below.
			if( tokens.length < 2 ) return;
			try {
				double lat = Double.parseDouble(tokens[0]);
				double lon = Double.parseDouble(tokens[1]);

				// createLocation is called with longitude first.
				Location location = LocationHelper.createLocation(lon, lat);

                if (_route.size() > 0) {
                    // Location.distanceTo gives metres, which are divided by 1000 to keep every
                    // entry in kilometres.
                    double distance = location.distanceTo(_route.get(_route.size() - 1)) / 1000.0;
                    _routeDistance.add(distance);
                } else {
                    _routeDistance.add(0.0);
                }

				_route.add( location );

			} catch (Exception ex) {
				// If we can not parse the input line, just skip it.
			}
		}

	}

	public void readDemoRoute() {
		this.readFromResource(R.raw.test_trip);
	}

	public void readFromResource(int raw_resource_id) {
		(new RouteParser()).parse(raw_resource_id, 0);
	}

	public List<Location> route() { return _route; }

}
