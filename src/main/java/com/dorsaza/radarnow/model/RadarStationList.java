/*
 * Keeps the app-wide radar station list, reached through stations(), together with an id index and
 * a failure index. initializeStations fills it from raw resources, and the overridden add() keeps
 * mapIdToStation in step with the list. refreshRadarStationFailures downloads the failures text in
 * one Runnable and applies it in a second Runnable, which also calls the caller's callback. A
 * static flag allows only one such request at a time. Lookups such as getNearestStations then rank
 * online stations ahead of stations listed in mapIdToFailure.
 */
package com.dorsaza.radarnow.model;

import android.location.Location;
import android.text.TextUtils;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Timing;
import com.fentavik.lib.URLStream;
import com.dorsaza.lib.LocationHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.api.url.StationFailuresUrl;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.ui.DebugHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class RadarStationList extends ArrayList<RadarStation> {

    /**
     * Created eagerly, so stations() never returns null.
     */
    private static RadarStationList _stations = new RadarStationList();

    /**
     * Holds the raw text of the last download. It is static, so it is shared by every instance and
     * overwritten by each refresh.
     */
    private static String failedStations;

    public static synchronized RadarStationList stations()  { return _stations; }

    /**
     * The keys are the upper-cased station ids set by the RadarStation constructor.
     */
    public Map<String, RadarStation> mapIdToStation = new HashMap<>();
    /**
     * Keyed by the id exactly as it appears in the failures feed; applyFailedStations rebuilds it
     * on each refresh.
     */
    public Map<String, RadarStationFailure> mapIdToFailure = new HashMap<>();

    /**
     * Clearing first keeps a repeated call from duplicating stations. Files load in the order US,
     * Canada, TDWR (US long-range bounds right after US), and a later station with the same id
     * replaces the earlier map entry.
     */
    public void initializeStations() {

        this.clear();

        (new RadarStation.RadarStationsReader(this)).parse(R.raw.radar_stations,1);
        (new RadarStation.RadarStationsLongReader(this)).parse(R.raw.radar_stations_long,1);
        (new RadarStation.RadarStationsCanadaReader(this)).parse(R.raw.radar_stations_canada,1);
        (new RadarStation.RadarStationsTDWRReader(this)).parse(R.raw.radar_stations_tdwr,1);
    }

    /**
     * Static, so a request started through any instance blocks the others until the background
     * Runnable's finally block clears it.
     */
    protected final static AtomicBoolean isRunningRefreshFailedStationsRequest = new AtomicBoolean(false);

    @Override
    public boolean add(RadarStation radarStation) {
        boolean result = super.add(radarStation);
        if (radarStation != null && radarStation.id != null) {
            mapIdToStation.put(radarStation.id, radarStation);
        }
        return result;
    }

    public RadarStation getById(String stationId) {
        if (stationId == null) return null;
        return mapIdToStation.get(stationId.toUpperCase());
    }

    public RadarStationFailure getFailure(RadarStation station) {
        return mapIdToFailure.get(station.id);
    }

    /**
     * Works on a copy, so this list is never reordered. Matching on state ignores case, and the
     * result is sorted by name. A null state returns every station in list order, unsorted.
     */
    public List<RadarStation> selectStationsByState(final String state) {
       List<RadarStation> result = new ArrayList<>(this);
       if (state == null) {
           return result;
       }
       Iterator<RadarStation> iterator = result.iterator();
       while (iterator.hasNext()) {
           if (!state.equalsIgnoreCase(iterator.next().state)) {
               iterator.remove();
           }
       }
       Collections.sort(result, RadarStation.sortStationsByNameComparator);
       return result;
    }

    /**
     * Collects the distinct non-null states and returns them sorted alphabetically.
     */
    public synchronized List<String> states() {
        Set<String> result = new HashSet<>();
        for (RadarStation station: this) {
            if (station.state != null) {
                result.add(station.state);
            }
        }
        List<String> list = new ArrayList<>(result);
        Collections.sort(list);
        return list;
    }


    /**
     * Iterates the singleton stations() rather than this instance, and leaves out TDWR stations.
     * The stored distance is squared, which is enough to rank stations. Example: A online at 4.0,
     * B offline at 1.0 and C online at 9.0 sort as A, C, B. Offline stations compare equal to each
     * other, so the stable sort keeps them in list order.
     */
    public List<RadarStation.RadarStationDistance> getNearestStations(final Location location) {
        List<RadarStation.RadarStationDistance> distance = new ArrayList<>();

        for(RadarStation station : stations()) {
            float distanceToStation = LocationHelper.distanceSqr(location, station.location());
            boolean isOnline = !mapIdToFailure.containsKey(station.id);
            if (!station.isTDWR) {
                distance.add(new RadarStation.RadarStationDistance(station, distanceToStation, isOnline));
            }
        }
        Collections.sort(distance,new Comparator<RadarStation.RadarStationDistance>() {
            @Override
            public int compare(RadarStation.RadarStationDistance stationA,RadarStation.RadarStationDistance stationB) {
                if (!stationA.isOnline && !stationB.isOnline) {
                    return 0;
                }
                if (!stationA.isOnline) {
                    return 1;
                }
                if (!stationB.isOnline) {
                    return -1;
                }
                if (stationA.distance == stationB.distance) {
                    return 0;
                } else if (stationA.distance > stationB.distance) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
        return distance;
    }

    public RadarStation getNearestStation(final Location location) {
        List<RadarStation.RadarStationDistance> stations = getNearestStations(location);
        // When no candidate is left, for example when every station is TDWR, a random station is
        // returned instead of null.
        RadarStation station = stations.size() > 0 ? stations.get(0).station : null;
        return station == null ? getRandomStation() : station;
    }

    public boolean isNearestStation(final RadarStation station, final Location location) {
        RadarStation nearest = getNearestStation(location);
        return nearest != null && TextUtils.equals(nearest.id, station.id);
    }

    public RadarStation getRandomStation() {
        // The index is bounded by the singleton's size but is used to read from this instance.
        return this.get(new Random().nextInt(stations().size()));
    }

    public static String getFailedStationsEnum() {
        return failedStations;
    }

    public void refreshRadarStationFailures(final Runnable afterRun) {
        // Check if we are already requesting!
        if( isRunningRefreshFailedStationsRequest.getAndSet(true) ) {
            MightyLog.i("Station Failures request: Rejected");
            return;
        }

        RadarNowApp.doInBackgroundAsap(
                new Runnable() {
                    @Override
                    public void run() {
                        Timing tm = new Timing();
                        MightyLog.d("Station Failures request: Started");
                        try {
                            failedStations = URLStream.readURLAsString(StationFailuresUrl.instance().getUrl());
                        } finally {
                            MightyLog.i("Station Failures request: Finished in %s",tm.format());
                            // Clearing the flag in finally means a failed download does not block
                            // later requests.
                            isRunningRefreshFailedStationsRequest.set(false);
                        }
                    }
                },

                new Runnable() {
                    @Override
                    public void run() {
                        // A null result, when nothing has been downloaded yet, leaves the current
                        // failure map unchanged. afterRun is still called in that case.
                        applyFailedStations(failedStations);
                        if( afterRun != null )
                            afterRun.run();

                    }
                }
        );

    };

    /**
     * Rebuilds the failure map from the downloaded text, one line per failure. Lines whose id does
     * not match a known station are dropped. A null input keeps the previous failures.
     */
    protected void applyFailedStations(String failedStations){
        if( failedStations == null ) return;

        this.mapIdToFailure.clear();
        for(String line : failedStations.split("\n")) {
            RadarStation.FailedStationRow row = new RadarStation.FailedStationRow(line);
            String id = row.id();
            String msg = row.failureMessage();

            RadarStation station = getById(id);
            if( station == null ) continue;

            mapIdToFailure.put( id, new RadarStationFailure(id, msg) );
        }
        // The debug flag adds a fixed NQA failure after the feed has been applied, so it survives
        // every refresh.
        if (DebugHelper.testNQAfailure) {
            mapIdToFailure.put("NQA", new RadarStationFailure("NQA", "Testing failure"));
        }
        MightyLog.i("List of Station Failures: [%s]",
                TextUtils.join(",", new LinkedHashSet<String>(mapIdToFailure.keySet()).toArray()));


    }

    /**
     * Returns a sorted copy and leaves this list's order unchanged.
     */
    public List<RadarStation> select(Comparator<RadarStation> comparator) {
        List<RadarStation> result = new ArrayList<RadarStation>(this);
        Collections.sort(result, comparator);
        return result;
    }

    /**
     * Iterates the singleton rather than this instance, clearing each station's
     * whenBackupLocalViewIndexLoaded.
     */
    public void refresh() {
        for (RadarStation station : _stations) {
            station.refresh();
        }
    }

}
