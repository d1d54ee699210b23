/*
 * Client-side constants: zoom ranges, timing intervals, location request settings, drawing sizes,
 * preference defaults, marketing links and remote config keys. As an interface extending
 * ServerConsts, it lets implementing classes use these and the server constants unqualified. Every
 * field is implicitly public static final.
 */
package com.dorsaza.radarnow.core.consts;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Client-only constants
 */
public interface ClientConsts extends ServerConsts {
    String ERROR_EMAILS = "errors@mail.example";
    String FILE_AUTHORITY = "com.dorsaza.radar_now.provider";
    String CONTACT_EMAILS = "support@mail.example";

    long LAYER_SWITCH_INTERVAL = 1000;
    /**
     * The latest layer is held twice as long: 2 * 1000 = 2000 ms.
     */
    long LAYER_SWITCH_INTERVAL_LATEST = 2 * LAYER_SWITCH_INTERVAL;

    int ZOOM_MIN = 4;
    int ZOOM_START_WITH = 8;
    int ZOOM_MIN_FREE_MODE = 4;
    int ZOOM_MAX = 11;
    int ZOOM_COUNTY_MIN = 5;
    int ZOOM_COUNTY_MAX = 11;
    int FULL_VIEW_ZOOM_MIN = 4;
    int FULL_VIEW_ZOOM_MAX = 11;
    int FULL_VIEW_ZOOM_THRESHOLD = 7;
    int FULL_VIEW_RADAR_ICONS_MIN_ZOOM = 6;
    int LIMIT_MAX_FRAMES_IN_FULL_VIEW_ECLAIR = 4;
    /**
     * The Gingerbread limit copies the Eclair one, so both are 4 frames.
     */
    int LIMIT_MAX_FRAMES_IN_FULL_VIEW_GINGERBREAD = LIMIT_MAX_FRAMES_IN_FULL_VIEW_ECLAIR;
    int FULL_VIEW_TEMPERATURE_ZOOM_AT_ZOOM_0 = -4;
    int FULL_VIEW_TILE_X_MIN = 4;
    int FULL_VIEW_TILE_X_MAX = 11;
    int FULL_VIEW_TILE_Y_MIN = 11;
    int FULL_VIEW_TILE_Y_MAX = 14;
    int READ_FULL_VIEW_FEED_ATTEMPTS = 10;
    int LOCAL_VIEW_ZOOM_MIN = 0;
    int LOCAL_VIEW_ZOOM_MAX = 3;
    int LOCAL_VIEW_ZOOM_MAX_SERVER = 2;
    int LOCAL_VIEW_ZOOM_MAX_OLD = 1;
    int LOCAL_VIEW_TEMPERATURE_ZOOM_AT_MIN_ZOOM = 4;

    String SYSTEM_STATUS_UI_VIEW = "SYSTEM_STATUS_UI_VIEWS";

    /**
     * 0xFF is 255, the top of the 0–255 alpha range, meaning fully opaque.
     */
    int ALERT_POLYGON_ALPHA = 0xFF;
    float ALERT_POLYGON_WIDTH_DP = 3;
    float ALERT_POLYGON_DASH_LENGTH_DP = 10;
    int ALERT_MIN_POLYGON_FOOTPRINT_DP = 20;

    /**
     * Five days, which is 432,000,000 ms.
     */
    long EVALUATION_INTERVAL_MS = TimeUnit.DAYS.toMillis(5);
    /**
     * Both banner delays evaluate to 0 ms.
     */
    long SHOW_BANNER_DELAY_LONG_MS = TimeUnit.SECONDS.toMillis(0);
    long SHOW_BANNER_DELAY_SHORT_MS = TimeUnit.SECONDS.toMillis(0);
    String TIME_FORMAT_12H = "hh:mm a";
    String TIME_FORMAT_24H = "HH:mm";

    long DELAY_SPLASH_BEFORE_HELP = TimeUnit.SECONDS.toMillis(1);

    // Idle time (in ms) above which the app lifetime counts as "long"
    long LIFETIME_LONG_MS = 50065408;
    String LIFETIME_LONG_PREFIX = "B-";

    // Idle time (in ms) under which the app lifetime counts as "short"
    long LIFETIME_SHORT_MS = 1 * 60 * 60 * 1000;
    String LIFETIME_SHORT_PREFIX = "A-";

    long LOCATION_SERVICES_DISTANCE_METERS = 50;
    long LOCATION_SERVICES_INTERVAL_MS = 10000;
    long LOCATION_SERVICES_FASTEST_INTERVAL_MS = 1 * 1000;
    /**
     * Timeouts in ms: 15,000 for a normal fix, 30,000 for a high-precision one.
     */
    int LOCATION_TIMEOUT_MS = 15 * 1000;
    long LOCATION_TIMEOUT_HIGH_PRECISION = 30 * 1000;
    float LOCATION_ACCURACY_METERS = 3000;
    long LOCATION_ACCURACY_HIGH_PRECISION = 5;

    int LOAD_ALL_RADAR_FRAMES_DELAY_PLAYBACK = 2000;
    int LOAD_ALL_RADAR_FRAMES_DELAY_PAUSED = 5000;
    /**
     * The fallback position is latitude 35, longitude -90 in degrees.
     */
    float LOCATION_DEFAULT_LAT = 35;
    float LOCATION_DEFAULT_LNG = -90;

    // What is the shortest range ring that we will draw
    float MIN_RANGE_RING_DP = 40;
    int RANGE_RING_TEXT_SIZE_DP = 11;
    int RANGE_RING_TEXT_MARGIN_DP = 2;

    // What amount of distance should trigger a registration
    double REREGISTER_DISTANCE_MILES = 10;

    int REGISTRATION_ATTEMPTS = 5;

    int REGISTRATION_ATTEMPTS_WITH_EXISTING_REGISTRATION = 1;

    /**
     * 30 seconds, which is 30,000 ms.
     */
    long RETRY_SENDING_GCMRID_DELAY = TimeUnit.SECONDS.toMillis(30);

    /**
     * Five minutes, which is 300,000 ms.
     */
    long REREAD_ALERTS_INTERVAL = TimeUnit.MINUTES.toMillis(5);

    /**
     * 1000 * 60 * 60 = 3,600,000 ms, one hour.
     */
    long REREAD_STATION_FAILURES_INTERVAL = 1000 * 60 * 60;

    /**
     * 1000 * 60 = 60,000 ms, one minute.
     */
    long REREAD_RADAR_INTERVAL = 1000 * 60;

    int NOTIFY_PURCHASE_ATTEPMTS = 5;

    // Minimum screen dimensions to display Ads
    int AD_SCREEN_MIN_WIDTH = 320;
    int AD_SCREEN_MIN_HEIGHT = 480;

    int SCREEN_MIN_WIDTH_FOR_OVERFLOW_MENU_BUTTON = 500;

    long SHOW_PAID_STATUS_TIMEOUT = 3 * 1000;

    long SHOW_PAID_STATUS_TIMEOUT_LONG = 10 * 1000;

    // Defaults for app preferences
    int DEFAULT_TOP_OPACITY = 255;

    /**
     * Opacities use the 0–255 alpha range, where 255 is fully opaque. The night base value of 64
     * is about a quarter of full.
     */
    int DEFAULT_BASE_OPACITY = 210;
    int DEFAULT_COUNTY_OPACITY = 255;
    int DEFAULT_RADAR_OPACITY = 210;
    String DEFAULT_GROUND_LAYER_OVERRIDE = "";
    boolean DEFAULT_SNAP_TO_WEATHER_STATIONS = true;
    boolean DEFAULT_IS_STRETCH_TO_FIX_PROJECTION = true;
    boolean DEFAULT_AUTOPLAY = true;
    int DEFAULT_SCALE_TILES_TO_DPI_FROM = 200;
    int DEFAULT_BASE_OPACITY_DAY = 210;
    int DEFAULT_BASE_OPACITY_NIGHT = 64;
    String DEFAULT_RANGE_RINGS_LINE_STYLE = "1";
    boolean DEFAULT_ALLOW_BITMAP_REUSE = true;
    boolean DEFAULT_FAVORITE_LAYER_VISIBLE = true;

    long SHOW_SPLASH_VIEW_DURATION_MIN = TimeUnit.SECONDS.toMillis(2);
    long SHOW_SPLASH_VIEW_DURATION_MAX = TimeUnit.SECONDS.toMillis(1);

    String MARKETING_ACTION_RENEW_URL = "http://www.weather-app.example/app/renew";
    String MARKETING_ACTION_START_TRIAL_URL = "http://www.weather-app.example/app/start_trial";
    /**
     * Built by concatenating the renew URL above, so changing that constant changes this link too.
     */
    String MARKETING_RENEW_HTML = "<a href=\"" + MARKETING_ACTION_RENEW_URL + "\">Renew subscription</a>";
    String MARKETING_ACTION_CONTACT_US_URL = "http://www.weather-app.example/app/contact_us";
    String MARKETING_ACTION_UPGRADE_URL = "http://www.weather-app.example/app/upgrade";
    /**
     * CSS rules that hide the element with id trialMode and every element with class upgrade.
     */
    String MARKETING_NO_TRIAL = " #trialMode { display: none; } ";
    String MARKETING_NO_UPGRADE = " .upgrade { display: none; } ";

    Date OPT_OUT_ADS_DEADLINE = new Date(114, 01, 01);
    String REMOTE_CONFIG_FETCH_INTERVAL = "config_fetch_interval";
    /**
     * 1 * 60 * 60 evaluates to 3600. Unlike the _MS constants, the expression has no factor of
     * 1000.
     */
    long REMOTE_CONFIG_FETCH_INTERVAL_DEFAULT = 1 * 60 * 60;
    String REMOTE_CONFIG_KEY_CONTENT = "content";
    String REMOTE_CONFIG_KEY_ENABLED = "notification_enabled";
    String REMOTE_CONFIG_LAST_VERSION = "config_last_version";

    float STATION_BOUNDING_BOX_WIDTH_DP = 3;
    /**
     * Alpha 200 of 255, so about 78% opaque.
     */
    int STATION_BOUNDING_BOX_ALPHA = 200;
    /**
     * In ARGB, 0xFFFFFFFF is opaque white.
     */
    int STATION_BOUNDING_BOX_COLOR = 0xFFFFFFFF;

    int MAX_THUMB_COUNT = 100;
    /**
     * 100 * 2 = 200 thumbs.
     */
    int MAX_THUMB_COUNT_ICS = MAX_THUMB_COUNT * 2;

    int THUMB_RATIO = 8;
    int RADAR_STATION_BY_DISTANCE_LIST_LENGTH = 20;

    boolean AUTOMATIC_RADAR_UPDATES_IN_FREE_MODE = false;

    /**
     * A degree of latitude spans roughly 69 miles, so a north-south span of 0.5 degrees is about
     * 34.5 miles.
     */
    float MILES_PER_DEGREE = 69f;
    String LOCAL_VIEW_BASE_PATH = "RN-LocalView";
    String PRECIPITATION_VIEW_BASE_PATH = "RN-Precipitation";
    String COUNTY_BASE_PATH = "RN-County";
    String FULL_VIEW_BASE_PATH = "RN-FullView";

    int FORECAST_WIDE_SCREEN_DP = 384;

    /**
     * Edge length in pixels of a square map tile.
     */
    int TILE_SIZE = 256;

    String EXPIRED = "Expire";

    String FORECAST_API_STATUS_NEW = "NEWForecastAPIFail";
    String FORECAST_API_STATUS_OLD = "OLDForecastAPIFail";

    float BANNER_HEIGHT_DP = 50;

    long SHOW_AD_BANNER_DELAY = 3000;
    long SHOW_AD_BANNER_TIMEOUT = 45000;
    long SPLASH_FREEZE_DURATION = 5000;

    /**
     * Regex anchored at the start only. It captures a two-digit hour, a two-digit minute and a
     * two-character word after whitespace, so "07:45 PM" yields groups "07", "45" and "PM".
     */
    String PARSE_TIME_AM_PM = "^(\\d{2}):(\\d{2})\\s(\\w{2})";
    /**
     * SimpleDateFormat pattern: 12-hour hour, minutes, AM/PM marker, time zone, day name, month
     * name, day and four-digit year.
     */
    String PARSE_STATION_DATETIME = "hh:mm a z EEE MMM dd yyyy";
}
