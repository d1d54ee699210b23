/*
 * Models the weather-details reply for one station: Gson fills the geo and header trees from JSON,
 * while the constructors record the station id and location that the request was made for and, on
 * failure, an error text. isSuccess depends only on that error text. Every leaf reading is a plain
 * String, and the getters for imp, met and value replace the literal text "null" with "--" for
 * display, while the setters store whatever they are given. The nested types are inner, non-static
 * classes, grouped as the JSON nests them: Geo holds Point and Elevation, Header holds one object
 * per reading, and Wind holds Long and Short.
 */
package com.dorsaza.radarnow.model;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class WeatherDetailsResponse {

    public String stationId;
    public Location location;
    /**
     * Null or empty means success, as isSuccess shows; only the three-argument constructor sets
     * it.
     */
    private String error;
    /**
     * Holds the parsed JSON document alongside the mapped fields; only its setter and getter touch
     * it.
     */
    private JSONObject jsonData;

    @Expose
    @SerializedName("geo")
    private Geo geo;

    @Expose
    @SerializedName("header")
    private Header header;

    /**
     * Builds a response with no error, so isSuccess returns true until an error is supplied.
     */
    public WeatherDetailsResponse(String stationId, Location location) {
        this.stationId = stationId;
        this.location = location;
    }

    /**
     * Chains to the two-argument constructor first so that station id and location are set the
     * same way, then records the error.
     */
    public WeatherDetailsResponse(String stationId, Location location, String error) {
        this(stationId, location);
        this.error = error;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so both count as success; for example an error
     * of "timeout" returns false.
     */
    public boolean isSuccess() {
        return TextUtils.isEmpty(error);
    }

    public String getError() {
        return error;
    }

    public JSONObject getJsonData() {
        return jsonData;
    }

    public void setJsonData(JSONObject jsonData) {
        this.jsonData = jsonData;
    }

    /**
     * @return The geo
     */
    public Geo getGeo() {
        return geo;
    }

    /**
     * @param geo The geo
     */
    public void setGeo(Geo geo) {
        this.geo = geo;
    }

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    /**
     * Station id here is the one read from JSON under geo, separate from the outer stationId
     * passed to the constructor, so the two can differ.
     */
    public class Geo {

        @Expose
        @SerializedName("station_id")
        private String stationId;
        @Expose
        @SerializedName("elevation")
        private Elevation elevation;
        @Expose
        @SerializedName("point")
        private Point point;

        /**
         * @return The point
         */
        public Point getPoint() {
            return point;
        }

        /**
         * @param point The point
         */
        public void setPoint(Point point) {
            this.point = point;
        }

        /**
         * @return The elevation
         */
        public Elevation getElevation() {
            return elevation;
        }

        /**
         * @param elevation The elevation
         */
        public void setElevation(Elevation elevation) {
            this.elevation = elevation;
        }

        public String getStationId() {
            return stationId;
        }

        public void setStationId(String stationId) {
            this.stationId = stationId;
        }

        /**
         * Latitude and longitude stay as unparsed strings; callers must convert them before doing
         * arithmetic.
         */
        public class Point {

            @Expose
            @SerializedName("longitude")
            private String longitude;
            @Expose
            @SerializedName("latitude")
            private String latitude;

            /**
             * @return The longitude
             */
            public String getLongitude() {
                return longitude;
            }

            /**
             * @param longitude The longitude
             */
            public void setLongitude(String longitude) {
                this.longitude = longitude;
            }

            /**
             * @return The latitude
             */
            public String getLatitude() {
                return latitude;
            }

            /**
             * @param latitude The latitude
             */
            public void setLatitude(String latitude) {
                this.latitude = latitude;
            }

        }

        /**
         * Both readings are strings exactly as received; only the getters translate the literal
         * "null".
         */
        public class Elevation {

            @Expose
            @SerializedName("imp")
            private String imp;
            @Expose
            @SerializedName("met")
            private String met;

            /**
             * @return The imp
             */
            public String getImp() {
                // A received "null" becomes "--", any other text passes through, for example "350"
                // stays "350". The field must be non-null when this is called.
                return imp.equals("null") ? "--" : imp;
            }

            /**
             * @param imp The imp
             */
            public void setImp(String imp) {
                this.imp = imp;
            }

            /**
             * @return The met
             */
            public String getMet() {
                return met.equals("null") ? "--" : met;
            }

            /**
             * @param met The met
             */
            public void setMet(String met) {
                this.met = met;
            }

        }

    }

    /**
     * Each reading is its own small object with a title plus either imp/met or a single value, and
     * any of them is null when its key is absent from the JSON.
     */
    public class Header {
        @Expose
        @SerializedName("dewpoint")
        private Dewpoint dewpoint;

        @Expose
        @SerializedName("barometer")
        private Barometer barometer;
        @Expose
        @SerializedName("relative_humidity")
        private RelativeHumidity relativeHumidity;
        @Expose
        @SerializedName("visibility")
        private Visibility visibility;
        @Expose
        @SerializedName("observation_time")
        private ObservationTime observationTime;
        @Expose
        @SerializedName("station_id")
        private StationId stationId;
        @Expose
        @SerializedName("site_name")
        private SiteName siteName;
        @Expose
        @SerializedName("wind")
        private Wind wind;
        @Expose
        @SerializedName("temp")
        private Temp temp;
        @Expose
        @SerializedName("sky_cover")
        private SkyCover skyCover;
        /**
         * Bound to JSON key wx_string; its getter and setter below use different spellings of the
         * name.
         */
        @Expose
        @SerializedName("wx_string")
        private WxString wx_string;

        /**
         * @return The relativeHumidity
         */
        public RelativeHumidity getRelativeHumidity() {
            return relativeHumidity;
        }

        /**
         * @param relativeHumidity The relative_humidity
         */
        public void setRelativeHumidity(RelativeHumidity relativeHumidity) {
            this.relativeHumidity = relativeHumidity;
        }

        /**
         * @return The visibility
         */
        public Visibility getVisibility() {
            return visibility;
        }

        /**
         * @param visibility The visibility
         */
        public void setVisibility(Visibility visibility) {
            this.visibility = visibility;
        }

        public Dewpoint getDewpoint() {
            return dewpoint;
        }

        public void setDewpoint(Dewpoint dewpoint) {
            this.dewpoint = dewpoint;
        }

        /**
         * @return The barometer
         */
        public Barometer getBarometer() {
            return barometer;
        }

        /**
         * @param barometer The barometer
         */
        public void setBarometer(Barometer barometer) {
            this.barometer = barometer;
        }

        /**
         * @return The observationTime
         */
        public ObservationTime getObservationTime() {
            return observationTime;
        }

        /**
         * @param observationTime The observation_time
         */
        public void setObservationTime(ObservationTime observationTime) {
            this.observationTime = observationTime;
        }

        /**
         * @return The stationId
         */
        public StationId getStationId() {
            return stationId;
        }

        /**
         * @param stationId The station_id
         */
        public void setStationId(StationId stationId) {
            this.stationId = stationId;
        }

        /**
         * @return The wind
         */
        public Wind getWind() {
            return wind;
        }

        /**
         * @param wind The wind
         */
        public void setWind(Wind wind) {
            this.wind = wind;
        }

        /**
         * @return The temp
         */
        public Temp getTemp() {
            return temp;
        }

        /**
         * @param temp The temp
         */
        public void setTemp(Temp temp) {
            this.temp = temp;
        }

        /**
         * @return The skyCover
         */
        public SkyCover getSkyCover() {
            return skyCover;
        }

        /**
         * @param skyCover The sky_cover
         */
        public void setSkyCover(SkyCover skyCover) {
            this.skyCover = skyCover;
        }

        /**
         * @return The wx_string
         */
        public WxString getWx_string() {
            return wx_string;
        }

        /**
         * @param wx_string The wx_string
         */
        public void setWxString(WxString wx_string) {
            this.wx_string = wx_string;
        }

        /**
         * @return The siteName
         */
        public SiteName getSiteName() {
            return siteName;
        }

        /**
         * @param siteName The site_name
         */
        public void setSiteName(SiteName siteName) {
            this.siteName = siteName;
        }

    }

    /**
     * Holds a title plus imp and met texts; getImp and getMet show "--" in place of the literal
     * "null" and need the field set.
     */
    public class Dewpoint {
        @Expose
        @SerializedName("title")
        private String title;
        @Expose
        @SerializedName("imp")
        private String imp;
        @Expose
        @SerializedName("met")
        private String met;

        /**
         * @return The title
         */
        public String getTitle() {
            return title;
        }

        /**
         * @param title The title
         */
        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * @return The imp
         */
        public String getImp() {
            // Example: imp "null" returns "--" while imp "54" returns "54"; the stored field
            // itself is left unchanged.
            return imp.equals("null") ? "--" : imp;
        }

        /**
         * @param imp The imp
         */
        public void setImp(String imp) {
            this.imp = imp;
        }

        /**
         * @return The met
         */
        public String getMet() {
            return met.equals("null") ? "--" : met;
        }

        /**
         * @param met The met
         */
        public void setMet(String met) {
            this.met = met;
        }
    }

    /**
     * Same title, imp and met layout as Dewpoint, with the same "null" to "--" substitution in the
     * getters.
     */
    public class Barometer {
        @Expose
        @SerializedName("title")
        private String title;
        @Expose
        @SerializedName("imp")
        private String imp;
        @Expose
        @SerializedName("met")
        private String met;

        /**
         * @return The title
         */
        public String getTitle() {
            return title;
        }

        /**
         * @param title The title
         */
        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * @return The imp
         */
        public String getImp() {
            // The placeholder is applied only when reading, so setImp("null") followed by getImp()
            // gives "--".
            return imp.equals("null") ? "--" : imp;
        }

        /**
         * @param imp The imp
         */
        public void setImp(String imp) {
            this.imp = imp;
        }

        /**
         * @return The met
         */
        public String getMet() {
            return met.equals("null") ? "--" : met;
        }

        /**
         * @param met The met
         */
        public void setMet(String met) {
            this.met = met;
        }
    }

    /**
     * A single value string, not an imp/met pair, so only getValue applies the "--" placeholder.
     */
    public class RelativeHumidity {
        @Expose
        @SerializedName("title")
        private String title;
        @Expose
        @SerializedName("value")
        private String value;

        /**
         * @return The title
         */
        public String getTitle() {
            return title;
        }

        /**
         * @param title The title
         */
        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * @return The value
         */
        public String getValue() {
            // Compares against the four-letter text "null"; a value of "" is returned unchanged as
            // "".
            return value.equals("null") ? "--" : value;
        }

        /**
         * @param value The value
         */
        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * The observation time is kept as raw text and never parsed into a date here.
     */
    public class ObservationTime {
        @Expose
        @SerializedName("title")
        private String title;
        @Expose
        @SerializedName("value")
        private String value;

        /**
         * @return The title
         */
        public String getTitle() {
            return title;
        }

        /**
         * @param title The title
         */
        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * @return The value
         */
        public String getValue() {
            // Returns "--" for the literal text "null"; the field must be non-null when this is
            // called.
            return value.equals("null") ? "--" : value;
        }

        /**
         * @param value The value
         */
        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Same imp/met layout as Temp and Barometer; the title is returned as stored.
     */
    public class Visibility {
        @Expose
        @SerializedName("title")
        private String title;
        @Expose
        @SerializedName("imp")
        private String imp;
        @Expose
        @SerializedName("met")
        private String met;

        /**
         * @return The title
         */
        public String getTitle() {
            return title;
        }

        /**
         * @param title The title
         */
        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * @return The imp
         */
        public String getImp() {
            return imp.equals("null") ? "--" : imp;
        }

        /**
         * @param imp The imp
         */
        public void setImp(String imp) {
            this.imp = imp;
        }

        /**
         * @return The met
         */
        public String getMet() {
            // The same placeholder rule as getImp: "null" becomes "--" and any other text passes
            // through.
            return met.equals("null") ? "--" : met;
        }

        /**
         * @param met The met
         */
        public void setMet(String met) {
            this.met = met;
        }
    }

    /**
     * Title plus imp and met temperature texts, with no conversion between the two; each is shown
     * exactly as received.
     */
    public class Temp {
        @Expose
        @SerializedName("title")
        private String title;
        @Expose
        @SerializedName("imp")
        private String imp;
        @Expose
        @SerializedName("met")
        private String met;

        /**
         * @return The title
         */
        public String getTitle() {
            return title;
        }

        /**
         * @param title The title
         */
        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * @return The imp
         */
        public String getImp() {
            return imp.equals("null") ? "--" : imp;
        }

        /**
         * @param imp The imp
         */
        public void setImp(String imp) {
            this.imp = imp;
        }

        /**
         * @return The met
         */
        public String getMet() {
            return met.equals("null") ? "--" : met;
        }

        /**
         * @param met The met
         */
        public void setMet(String met) {
            this.met = met;
        }
    }

    /**
     * Carries two nested readings under the JSON keys "long" and "short" in addition to a title.
     */
    public class Wind {
        @Expose
        @SerializedName("title")
        private String title;
        /**
         * Inside Wind the simple names Long and Short resolve to the nested classes below, not to
         * java.lang.Long and java.lang.Short, so these fields are objects holding imp and met
         * strings.
         */
        @Expose
        @SerializedName("long")
        private Long _long;
        @Expose
        @SerializedName("short")
        private Short _short;

        /**
         * @return The title
         */
        public String getTitle() {
            return title;
        }

        /**
         * @param title The title
         */
        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * @return The _short
         */
        public Short getShort() {
            return _short;
        }

        /**
         * @param _short The short
         */
        public void setShort(Short _short) {
            this._short = _short;
        }

        /**
         * @return The _long
         */
        public Long getLong() {
            return _long;
        }

        /**
         * @param _long The long
         */
        public void setLong(Long _long) {
            this._long = _long;
        }

        /**
         * Mirrors Long field for field; both use the same "null" to "--" substitution in their
         * getters.
         */
        public class Short {
            @Expose
            @SerializedName("imp")
            private String imp;
            @Expose
            @SerializedName("met")
            private String met;

            /**
             * @return The imp
             */
            public String getImp() {
                // Example: imp "null" gives "--" and imp "10" gives "10"; the field must be
                // non-null when this is called.
                return imp.equals("null") ? "--" : imp;
            }

            /**
             * @param imp The imp
             */
            public void setImp(String imp) {
                this.imp = imp;
            }

            /**
             * @return The met
             */
            public String getMet() {
                return met.equals("null") ? "--" : met;
            }

            /**
             * @param met The met
             */
            public void setMet(String met) {
                this.met = met;
            }
        }

        /**
         * Because this class is named Long, any code in Wind that needs the boxed java.lang.Long
         * must write the full qualified name.
         */
        public class Long {
            @Expose
            @SerializedName("imp")
            private String imp;
            @Expose
            @SerializedName("met")
            private String met;

            /**
             * @return The imp
             */
            public String getImp() {
                return imp.equals("null") ? "--" : imp;
            }

            /**
             * @param imp The imp
             */
            public void setImp(String imp) {
                this.imp = imp;
            }

            /**
             * @return The met
             */
            public String getMet() {
                return met.equals("null") ? "--" : met;
            }

            /**
             * @param met The met
             */
            public void setMet(String met) {
                this.met = met;
            }
        }
    }

    /**
     * A single title and value pair; the value getter shows "--" for the literal "null".
     */
    public class SkyCover {

        @Expose
        @SerializedName("title")
        private String title;
        @Expose
        @SerializedName("value")
        private String value;

        /**
         * @return The title
         */
        public String getTitle() {
            return title;
        }

        /**
         * @param title The title
         */
        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * @return The value
         */
        public String getValue() {
            return value.equals("null") ? "--" : value;
        }

        /**
         * @param value The value
         */
        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Read from the JSON key wx_string through Header; the value is shown as received, apart from
     * the "null" placeholder.
     */
    public class WxString {
        @Expose
        @SerializedName("title")
        private String title;
        @Expose
        @SerializedName("value")
        private String value;

        /**
         * @return The title
         */
        public String getTitle() {
            return title;
        }

        /**
         * @param title The title
         */
        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * @return The value
         */
        public String getValue() {
            return value.equals("null") ? "--" : value;
        }

        /**
         * @param value The value
         */
        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Distinct from the plain stationId string held on the outer response and from the one in Geo;
     * this one is a title and value pair read from the header.
     */
    public class StationId {
        @Expose
        @SerializedName("title")
        private String title;
        @Expose
        @SerializedName("value")
        private String value;

        /**
         * @return The title
         */
        public String getTitle() {
            return title;
        }

        /**
         * @param title The title
         */
        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * @return The value
         */
        public String getValue() {
            // Returns "--" in place of "null" and otherwise returns the stored value unchanged.
            return value.equals("null") ? "--" : value;
        }

        /**
         * @param value The value
         */
        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * The last title and value pair in the header; like the others, only the value getter
     * substitutes "--".
     */
    public class SiteName {
        @Expose
        @SerializedName("title")
        private String title;
        @Expose
        @SerializedName("value")
        private String value;

        /**
         * @return The title
         */
        public String getTitle() {
            return title;
        }

        /**
         * @param title The title
         */
        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * @return The value
         */
        public String getValue() {
            // The field must be non-null here; a received "null" text becomes "--", and any other
            // name, such as "Airport", is returned as is.
            return value.equals("null") ? "--" : value;
        }

        /**
         * @param value The value
         */
        public void setValue(String value) {
            this.value = value;
        }
    }
}
