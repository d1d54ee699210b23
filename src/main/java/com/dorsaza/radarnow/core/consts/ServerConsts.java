/*
 * Endpoint URLs, request parameter names, asset paths and timing values, shared as interface
 * fields so that any class implementing this interface can read them unqualified. Many URLs are
 * templates: some take java.util.Formatter conversions (%s, %d, %f, %g), and their arguments must
 * be passed in the same order; others carry literal tokens such as <FIPS> or
 * <uppercase_station_ID> that have to be replaced as text. Extending the osmdroid tile provider
 * constants brings those into scope for implementers too.
 */
package com.dorsaza.radarnow.core.consts;

import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;

public interface ServerConsts extends OpenStreetMapTileProviderConstants {

    public static final String POST_USAGE_SCENARIO_URL = "https://applog.vendor.example/applog.pl";
    /**
     * The single %s takes the log id, sent as the lid query parameter.
     */
    public static final String VIEW_POST_USAGE_SCENARIO_URL = "https://applog.vendor.example/applogget.pl?lid=%s";

    public static final String SERVER_BASE_REGISTRATION_URL = "https://app.example/register.pl";

    /**
     * Request parameter names: the server sees only the short string values, such as "ver" or
     * "act", not the Java identifiers.
     */
    public static final String PARAM_VERSION = "ver";
    public static final String PARAM_OS = "os";
    /**
     * Value sent with PARAM_OS, not a parameter name itself.
     */
    public static final String PARAM_OS_ANDROID = "A";
    public static final String PARAM_ACTION = "act";
    public static final String PARAM_ACTION_R = "R";
    public static final String PARAM_ACCOUNT_ID = "accountId";
    public static final String PARAM_SCRAMBLED_LOCATION = "L";
    public static final String PARAM_APPVER = "appver";
    public static final String PARAM_TIME_SINCE_LAUNCH = "sl";
    public static final String PARAM_GCMRID = "gcmrid";
    public static final String PARAM_GCMRID_DELETE = "gcmrid_delete";
    public static final String PARAM_FORCE_REGISTRATION = "force";
    public static final String PARAM_AID = "aid";
    public static final String PARAM_RID = "rid";
    public static final String PARAM_RESOLUTION = "size";
    public static final String PARAM_UNLOCK_CODE = "ucd";
    public static final String PARAM_SIGNATURE = "signature";
    public static final String PARAM_SIGNED_DATA = "signedData";
    public static final String PARAM_ORDER_ID = "orderId";
    public static final String PARAM_START_TRIAL = "rtp";
    public static final String PARAM_SEED = "s";
    public static final String PARAM_VALUE_REGISTRATION_SEED = "c498293b";
    public static final String PARAM_VALUE_YES = "yes";
    public static final String PARAM_PENDING = "pending";

    /**
     * 72 * 60 * 60 * 1000 = 259,200,000 ms, three days; the product fits in int range before it is
     * widened to long.
     */
    public static final long SESSION_LIFETIME = 72 * 60 * 60 * 1000;

    public static final String REMOTE_HELP_URL = "https://s2.app.example/app-help.htm";

    public static final String MARKETING_PREFIX = "file:///android_asset/";
    public static final String MARKETING_TRAVEL_MODE_URL = MARKETING_PREFIX + "help/learn_more_travel_mode.html";
    public static final String MARKETING_STATION_LIST_URL = MARKETING_PREFIX + "help/learn_more_station_list.html";
    public static final String MARKETING_FAVORITES_URL = MARKETING_PREFIX + "help/learn_more_fav.html";
    public static final String MARKETING_LONG_RANGE_RADAR_URL = MARKETING_PREFIX + "help/learn_more_lrr.html";
    public static final String MARKETING_CONTACT_US_URL = MARKETING_PREFIX + "help/contact_us.html";
    public static final String MARKETING_EVENT_SOUNDS_URL = MARKETING_PREFIX + "help/learn_more_event_sounds.html";
    public static final String MARKETING_FULL_VIEW_URL = MARKETING_PREFIX + "help/learn_more_full_view.html";
    public static final String MARKETING_RANGE_RINGS_URL = MARKETING_PREFIX + "help/learn_more_rangerings.html";
    public static final String MARKETING_MAP_CONTROLS_URL = MARKETING_PREFIX + "help/learn_more_map_controls.html";
    public static final String MARKETING_EXPIRED_SUBSCRIPTION_URL = MARKETING_PREFIX + "help/learn_more_expired_subscription.html";
    public static final String MARKETING_MAP_QUEST_TERMS_URL = MARKETING_PREFIX + "help/map_quest_terms.html";
    public static final String MARKETING_WHATS_NEW_URL = MARKETING_PREFIX + "help/whats_new.html";
    public static final String MARKETING_STATION_URL = MARKETING_PREFIX + "help/learn_more_station.html";

    /**
     * Writes the asset prefix out literally instead of using MARKETING_PREFIX, so moving the asset
     * folder means changing both.
     */
    public static final String LOCAL_HELP_URL = "file:///android_asset/help/index.html";

    public static final String DIAGNOSTICS_URL = "https://s2.app.example/diagnostics.htm";
    /**
     * Five seconds.
     */
    public static final long DIAGNOSTICS_TIMEOUT_MS = 5000L;

    public static final String ALERT_API_REGISTRATION_URL = "https://app.example/find_fips.pl";
    /**
     * Token to replace inside FIPS_ALERTS_URL; that URL holds no format conversion, so
     * String.format would leave it untouched.
     */
    public static final String FIPS_PLACEHOLDER = "<FIPS>";
    public static final String FIPS_ALERTS_URL = "https://storage.googleapis.com/storage.app.example/alerts/<FIPS>.json";
    public static final String FIPS_LIST_URL = "https://storage.googleapis.com/storage.app.example/alerts/fips_alerts.txt";
    public static final String PARAM_FIPS = "fips";

    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    public static final long REGISTRATION_RETRY_INTERVAL = 60 * 60 * 1000;

    public static final String NO_RID_YET = "no_rid_yet";

    /**
     * %d picks the numbered host, e.g. 2 gives ts2.appmobile.example.
     */
    public static final String RADAR_INDEX_URL = "http://ts%d.appmobile.example/getutc.pl";
    /**
     * Each of the seven index URLs takes the station id for %s; they differ only in the product
     * code before _overlayfiles.txt.
     */
    public static final String NOAA_STATION_SHORT_RANGE_INDEX_URL = "https://radar.weather.gov/%s_N0R_overlayfiles.txt";
    public static final String NOAA_STATION_SHORT_RANGE_INDEX_URL_VELOCITY_BASE = "https://radar.weather.gov/%s_N0V_overlayfiles.txt";
    public static final String NOAA_STATION_SHORT_RANGE_INDEX_URL_STORM_RELATIVE = "https://radar.weather.gov/%s_N0S_overlayfiles.txt";
    public static final String NOAA_STATION_SHORT_RANGE_INDEX_URL_COMPOSITE = "https://radar.weather.gov/%s_NCR_overlayfiles.txt";
    public static final String NOAA_STATION_SHORT_RANGE_INDEX_URL_RAINFALL_1HOUR = "https://radar.weather.gov/%s_N1P_overlayfiles.txt";
    public static final String NOAA_STATION_SHORT_RANGE_INDEX_URL_RAINFALL_TOTAL = "https://radar.weather.gov/%s_NTP_overlayfiles.txt";
    public static final String NOAA_STATION_LONG_RANGE_INDEX_URL = "https://radar.weather.gov/%s_N0Z_overlayfiles.txt";
    public static final String RADAR_INDEX_URL_GCLOUD = "https://storage.googleapis.com/storage.app.example/radar/avgetutc.txt";
    /**
     * %u is not a Formatter conversion, so String.format would throw
     * UnknownFormatConversionException on this mask; %u and %bbox must be swapped for the time and
     * bounding box by plain text replacement. Tiles are fixed at 256 by 256 pixels in EPSG:3857.
     */
    public static final String RADAR_URL_MASK_GCLOUD = "https://opengeo.ncep.noaa.gov/geoserver/conus/conus_bref_qcd/ows?REQUEST=GetMap&SERVICE=WMS&VERSION=1.1.1&FORMAT=image/png&TRANSPARENT=true&TILES=true&LAYERS=conus_bref_qcd&TIME=%u&WIDTH=256&HEIGHT=256&SRS=EPSG:3857&BBOX=%bbox";
    public static final String PRECIPITATION_URL_MASK_GCLOUD = "https://opengeo.ncep.noaa.gov/geoserver/conus/conus_pcpn_typ/ows?REQUEST=GetMap&SERVICE=WMS&VERSION=1.1.1&FORMAT=image/png&TRANSPARENT=true&TILES=true&LAYERS=conus_pcpn_typ&TIME=%u&WIDTH=256&HEIGHT=256&SRS=EPSG:3857&BBOX=%bbox";
    /**
     * Both angle-bracket tokens are replaced as text, using the placeholder and station type
     * constants declared below, e.g. type SR_BREF.
     */
    public static final String BACKUP_SHORT_RANGE_INDEX_URL = "https://storage.googleapis.com/storage.app.example/times/<uppercase_station_TYPE>_<uppercase_station_ID>.json";

    /**
     * Arguments in order: rid, latitude, longitude, time zone; %f prints six decimals, so 40.5
     * becomes 40.500000.
     */
    public static final String WEATHER_INFO_URL_BY_LOCATION = "https://api.app.example/weather.pl?rid=%s&lat=%f&lng=%f&tz=%s";
    public static final String WEATHER_INFO_URL_BY_STATION_ID = "https://api.app.example/weather.pl?rid=%s&station_id=%s&tz=%s";
    public static final String WEATHER_HELP_TEXT_API = "https://api.app.example/weather_help.json";

    public static final String PARAM_LAT = "lat";
    public static final String PARAM_LNG = "lng";

    public static final String NOAA_PREFIX_URL = "https://radar.weather.gov/%s";
    /**
     * Seven arguments in order: host number, U, zoom, tile X, tile Y, rid, sid; a wrong count or
     * order moves values into the wrong query parameters or throws.
     */
    public static final String RADAR_URL_MASK_MERCATOR = "http://ts%d.appmobile.example/tiles/radar.pl?U=%s&Z=%d&X=%d&Y=%d&rid=%s&sid=%s&D=M";

    public static final String UPPERCASE_STATION_ID_PLACEHOLDER = "<uppercase_station_ID>";
    public static final String UPPERCASE_STATION_TYPE_PLACEHOLDER = "<uppercase_station_TYPE>";

    /**
     * Values substituted for UPPERCASE_STATION_TYPE_PLACEHOLDER in BACKUP_SHORT_RANGE_INDEX_URL.
     */
    public static final String UPPERCASE_STATION_TYPE_LOCAL = "SR_BREF";
    public static final String UPPERCASE_STATION_TYPE_TDWR = "BREFL";

    public static final String COUNTY_URL_BASE_GCLOUD = "https://storage.googleapis.com/storage.app.example/county/";
    /**
     * Takes a host number for %d; a tile name follows the base, then COUNTY_URL_SUFFIX.
     */
    public static final String COUNTY_URL_BASE_RN = "http://sd%d.appmobile.example/tiles/top/";
    public static final String COUNTY_URL_SUFFIX = ".png";

    public static final String SERVER_PLACEHOLDER = "<server>";

    public static final String FAILED_RADAR_STATIONS_URL_RN = "http://sc%d.appmobile.example/data/NOAA_WSR88D_Status.txt";
    public static final String FAILED_RADAR_STATIONS_URL_GCLOUD = "https://storage.googleapis.com/storage.app.example/data/NOAA_Radar_Status.txt";

    public static final String TEMPERATURE_MAP_URL_RN = "http://sc%d.appmobile.example/data/setcurtemp.txt";
    public static final String TEMPERATURE_MAP_URL_GCLOUD = "https://storage.googleapis.com/storage.app.example/data/setcurtemp_v72.txt";
    /**
     * An int, unlike the long intervals above: 3,600,000 ms, one hour.
     */
    public static final int TEMPERATURE_MAP_REFRESH_MS = 60 * 60 * 1000;

    /**
     * %d fills R, then zip, rid and sid are filled as strings.
     */
    public static final String ZIP_CODE_MAPPER_URL = "https://s2.appmobile.example/zipcode.pl?R=%d&zip=%s&rid=%s&sid=%s";
    /**
     * Six %s values, filled in the order rid, aid, idapad, aoo, ver, ps.
     */
    public static final String RECORD_BANNER_OPTOUT_URL = "http://stats.appmobile.example/adoptout.pl?rid=%s&aid=%s&idapad=%s&aoo=%s&ver=%s&ps=%s";

    /**
     * Parameter names plus the value "high" for GCM messages; these are keys, not URLs.
     */
    public static final String GCM_PARAM_PRECISION = "precision";
    public static final String GCM_PRECISION_HIGH = "high";
    public static final String GCM_PARAM_ACCURACY = "accuracy";
    public static final String GCM_PARAM_TIMEOUT = "timeout";

    /**
     * %g prints six significant digits and keeps trailing zeros, so 40.7128 and -74.00597 give
     * points/40.7128,-74.0060.
     */
    public static final String FORECAST_URL_NEW_MASTER = "https://api.weather.gov/points/%g,%g";
    public static final String FORECAST_URL = "https://forecast.weather.gov/MapClick.php?lat=%g&lon=%g&FcstType=digitalDWML";

}
