/*
 * Models one radar station: an upper-cased id, a name and state, a centre location, and
 * short-range and long-range bounds kept both as RectF and as GeoPoint corners. The nested readers
 * parse raw text files line by line and add stations to a RadarStationList. The US, TDWR and
 * Canada readers create stations and call setShortRect. The long-range reader only looks up
 * existing stations by id and calls setLongRect, so it must run after the US reader.
 * FailedStationRow splits one line of the failures feed, and the comparators sort stations by name
 * or id.
 */
package com.dorsaza.radarnow.model;

import android.graphics.RectF;
import android.location.Location;

import com.fentavik.lib.InputStreamTextParser;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ServerResult;
import com.dorsaza.lib.LocationHelper;
import com.dorsaza.radar_now.R;

import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osmdroid.util.GeoPoint;

public class RadarStation {

	public final String id;
	public final String name;
    public final String state;

    /**
     * Stays true until setLongRect runs; setShortRect sets it back to true.
     */
    public boolean isShortRangeOnly = true;
    public boolean isCanada = false;
    public boolean isTDWR = false;

    /**
     * Both rects are stored as (left=west, top=north, right=east, bottom=south).
     */
    public RectF shortRect = new RectF();
    public RectF longRect = new RectF();

    private GeoPoint topLeft;
    private GeoPoint bottomRight;

    private GeoPoint topLeftLong;
    private GeoPoint bottomRightLong;

    private Location locationShortRange;
    private GeoPoint geoPointShortRange;

    public String notice;
    public int noticeSeq;
    public static int noticeDisplayedSeq;
    public Date whenBackupLocalViewIndexLoaded;


    public RadarStation(String id, String name, String state) {
        super();
        // Upper-casing here matches getById, which upper-cases its argument before looking it up.
        this.id = id.toUpperCase();
        this.name = name;
        this.state = state;
    }

    /**
     * Sets the long-range rect and corners to the short bounds as well, so long-range queries fall
     * back to the short area until setLongRect overrides them. Calling this after setLongRect
     * would erase the long bounds.
     */
    protected void setShortRect(float west, float north, float east, float south, Location location) {
        shortRect.set(west, north, east, south);
        longRect.set(west, north, east, south);

        isShortRangeOnly = true;
        locationShortRange = location;
        geoPointShortRange = new GeoPoint(locationShortRange);
        // The short and long fields share one GeoPoint instance until setLongRect replaces the
        // long ones.
        topLeft = topLeftLong = new GeoPoint(north, west);
        bottomRight = bottomRightLong = new GeoPoint(south, east);
    }

    /**
     * Changes only the long-range fields and leaves the short bounds and centre as they were.
     */
    protected void setLongRect(float west, float north, float east, float south) {
        longRect.set(west, north, east, south);

        isShortRangeOnly = false;
        topLeftLong = new GeoPoint(north, west);
        bottomRightLong = new GeoPoint(south, east);
    }

    public void refresh() {
        whenBackupLocalViewIndexLoaded = null;
    }

    /**
     * The distance is whatever the caller computes. getNearestStations stores a squared distance,
     * so the value is only meaningful for ordering.
     */
    public static class RadarStationDistance {
        public final RadarStation station;
        public final float distance;
        public final boolean isOnline;
        public RadarStationDistance(RadarStation station, float distance, boolean isOnline) {
            this.station = station;
            this.distance = distance;
            this.isOnline = isOnline;
        }
    }

    /**
     * Token 0 of a failures-feed line is the station id and token 1 is the message.
     */
    static class FailedStationRow extends ServerResult {
        public FailedStationRow(String inputLine) {
            super(inputLine);
        }
        public String id() { return getToken(0); }
        public String failureMessage() { return getToken(1); }
    }

    @Override
    public String toString() { return this.id; }

     /**
      * The final int fields declared in this class hide the same-named constants of
      * RadarStationFileConsts. This reader therefore uses the 7-column layout: bounds in columns 3
      * to 6 and at least 7 tokens.
      */
     static class RadarStationsReader extends InputStreamTextParser implements RadarStationFileConsts {

        private final RadarStationList stations;

    	final int IDX_ID = 0;
    	final int IDX_NAME = 1;
    	final int IDX_CENTER = 2;
        final int IDX_NLAT = 3;
        final int IDX_WLNG = 4;
        final int IDX_SLAT = 5;
        final int IDX_ELNG = 6;
    	final int IDX_MAX = 7;

        public RadarStationsReader(RadarStationList stations) {
            super();
            this.stations = stations;
        }

    	@Override
    	protected void onProcessTokens(String[] tokens) {
    		// Short lines are skipped. A non-numeric bound or a malformed centre throws out of
    		// this method, because nothing here catches it.
    		if( tokens.length < IDX_MAX ) return;
    		String name = tokens[IDX_NAME];

            RadarStation station = new RadarStation(tokens[IDX_ID], name, stateOf(name));

            float north = Float.parseFloat(tokens[IDX_NLAT]);
            float west = Float.parseFloat(tokens[IDX_WLNG]);
            float south = Float.parseFloat(tokens[IDX_SLAT]);
            float east = Float.parseFloat(tokens[IDX_ELNG]);
            Location location = parseLocation(tokens[IDX_CENTER]);

            station.setShortRect(west, north, east, south, location);

            stations.add(station);
            // The id is never null here, since the constructor has already upper-cased it. This
            // put goes into the singleton list's map even when stations is a different list; add()
            // already filled stations' own map.
            if (station.id != null) {
                RadarStationList.stations().mapIdToStation.put(station.id.toUpperCase(), station);
            }
    	}

    }

    /**
     * Same 7-column layout and logic as RadarStationsReader, with its own fields again hiding the
     * interface constants. Stations are marked isTDWR, which getNearestStations uses to leave them
     * out.
     */
    static class RadarStationsTDWRReader extends InputStreamTextParser implements RadarStationFileConsts {

        private final RadarStationList stations;

        final int IDX_ID = 0;
        final int IDX_NAME = 1;
        final int IDX_CENTER = 2;
        final int IDX_NLAT = 3;
        final int IDX_WLNG = 4;
        final int IDX_SLAT = 5;
        final int IDX_ELNG = 6;
        final int IDX_MAX = 7;

        public RadarStationsTDWRReader(RadarStationList stations) {
            super();
            this.stations = stations;
        }

        @Override
        protected void onProcessTokens(String[] tokens) {
            if( tokens.length < IDX_MAX ) return;
            String name = tokens[IDX_NAME];

            RadarStation station = new RadarStation(tokens[IDX_ID], name, stateOf(name));

            float north = Float.parseFloat(tokens[IDX_NLAT]);
            float west = Float.parseFloat(tokens[IDX_WLNG]);
            float south = Float.parseFloat(tokens[IDX_SLAT]);
            float east = Float.parseFloat(tokens[IDX_ELNG]);
            Location location = parseLocation(tokens[IDX_CENTER]);

            station.setShortRect(west, north, east, south, location);
            station.isTDWR = true;

            stations.add(station);
            if (station.id != null) {
                RadarStationList.stations().mapIdToStation.put(station.id.toUpperCase(), station);
            }
        }

    }


    /**
     * The 11-column layout: id, name and centre first, then the long-range bounds in columns 5 to
     * 8. Only RadarStationsLongReader actually uses these values, because the other readers hide
     * them with their own fields.
     */
    interface RadarStationFileConsts {
        int IDX_ID = 0;
        int IDX_NAME = 1;
        int IDX_CENTER = 2;
        int IDX_NLAT = 5;
        int IDX_WLNG = 6;
        int IDX_SLAT = 7;
        int IDX_ELNG = 8;
        int IDX_MAX = 11;
    }

    static class RadarStationsLongReader extends InputStreamTextParser implements RadarStationFileConsts {

        private final RadarStationList stations;

        public RadarStationsLongReader(RadarStationList stations) {
            super();
            this.stations = stations;
        }

        @Override
        protected void onProcessTokens(String[] tokens) {
            // Lines with fewer than 11 tokens are ignored. Ids not already in the list are dropped
            // without notice, which is why this reader depends on running after station creation.
            if (tokens.length < IDX_MAX) return;
            String id = tokens[IDX_ID];

            RadarStation station = stations.getById(id);
            if (station == null) return;

            float north = Float.parseFloat(tokens[IDX_NLAT]);
            float west = Float.parseFloat(tokens[IDX_WLNG]);
            float south = Float.parseFloat(tokens[IDX_SLAT]);
            float east = Float.parseFloat(tokens[IDX_ELNG]);

            station.setLongRect(west, north, east, south);
        }

    }

    /**
     * The 7-column layout used by the Canada file, with bounds in columns 3 to 6.
     */
    interface RadarStationCanadaFileConsts {
            int IDX_ID = 0;
            int IDX_NAME = 1;
            int IDX_CENTER = 2;
            int IDX_NLAT = 3;
            int IDX_WLNG = 4;
            int IDX_SLAT = 5;
            int IDX_ELNG = 6;
            int IDX_MAX = 7;
    }

    static class RadarStationsCanadaReader extends InputStreamTextParser implements RadarStationCanadaFileConsts {

        private final RadarStationList stations;

        public RadarStationsCanadaReader(RadarStationList stations) {
            super();
            this.stations = stations;
        }

        @Override
        protected void onProcessTokens(String[] tokens) {
            if( tokens.length < IDX_MAX ) return;
            // The state comes from the localized Canada title instead of the name, so
            // selectStationsByState groups every Canadian station under that one title.
            RadarStation station = new RadarStation(tokens[IDX_ID], tokens[IDX_NAME], Rx.string(R.string.title_canada));

            float north = Float.parseFloat(tokens[IDX_NLAT]);
            float west = Float.parseFloat(tokens[IDX_WLNG]);
            float south = Float.parseFloat(tokens[IDX_SLAT]);
            float east = Float.parseFloat(tokens[IDX_ELNG]);
            Location location = parseLocation(tokens[IDX_CENTER]);

            station.setShortRect(west, north, east, south, location);
            station.isCanada = true;

            stations.add(station);
        }

    }

    /**
     * Returns the trimmed text between the first and second comma. For example, "Denver, CO" gives
     * "CO", and "A, B, C" gives "B". A name with no comma gives null, and such a station is left
     * out of states().
     */
    private static String stateOf(String name) {
        if (name == null) return null;
        String[] tokens = name.split(",");
        if (tokens == null || tokens.length < 2) return null;
        return tokens[1].trim();
    }

    /**
     * The pattern's groups are greedy. "(-104.5,39.7)" yields "-104.5" and "39.7", while "(1,2,3)"
     * puts "1,2" in the first group, and the parse then fails. Float.parseFloat ignores
     * surrounding spaces, so "(-104.5, 39.7)" also works. The first number is passed in the same
     * argument position as the longitude in MapRoute's createLocation call.
     */
    private static Location parseLocation(String token) {
        Pattern pattern = Pattern.compile("\\((.+),(.+)\\)");
        Matcher m = pattern.matcher(token);
        if (!m.matches()) {
            throw new RuntimeException(String.format("Could not parse location: [%s]", token));
        }
        return LocationHelper.createLocation(Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)));
    }

    public String getFullName() {
        return String.format("%s - %s", id, name);
    }


    /**
     * Every reader that creates a station calls setShortRect, so only a station built some other
     * way reaches this exception.
     */
    public Location location() {
        if (locationShortRange == null)
            throw new RuntimeException(String.format( "Station [%s] center location should be populated during initialization", this.id));
        return locationShortRange;
    }

    public GeoPoint geoPoint() {
        if (geoPointShortRange == null)
            throw new RuntimeException(String.format("Station [%s] center location should be populated during initialization", this.id));
        return geoPointShortRange;
    }

    /**
     * The long-range corners equal the short ones unless setLongRect has run for this station.
     */
    public GeoPoint p1(final boolean isLongRange) {
        return isLongRange ? topLeftLong : topLeft;
    }

    public GeoPoint p2(final boolean isLongRange) {
        return isLongRange ? bottomRightLong : bottomRight;
    }


    /**
     * When the first argument is null or has a null name, it compares equal to another null or
     * nameless station and before a named one.
     */
    public static final Comparator<RadarStation> sortStationsByNameComparator = new Comparator<RadarStation>() {
        public int compare(RadarStation r1, RadarStation r2) {
            if (r1 == null || r1.name == null) return r2 == null || r2.name == null ? 0 : -1;
            return r1.name.compareTo(r2.name);
        }
    };

    /**
     * Ids are upper-cased in the constructor, so this ordering does not depend on the case used in
     * the source files.
     */
    public static final Comparator<RadarStation> sortStationsByIdComparator = new Comparator<RadarStation>() {
        public int compare(RadarStation r1, RadarStation r2) {
            return r1.id.compareTo(r2.id);
        }
    };

}
