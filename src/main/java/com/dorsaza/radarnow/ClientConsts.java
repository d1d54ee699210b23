/*
 * Holds the Android client's shared constants as interface fields, which are implicitly public
 * static final. The interface also extends the osmdroid tile constants and ServerConsts, so any
 * implementer sees all three sets. The groups cover map zoom ranges and tile bounds, location
 * timeouts, animation and refresh intervals, registration, marketing HTML and CSS fragments, ads
 * and session lifetimes. Primitive and String values are compile-time constants inlined into
 * callers, so changing one means rebuilding the code that uses it.
 */
package com.dorsaza.radarnow;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;

/**
 * Client consts define constants that are used by Android client
 * 
 */
public interface ClientConsts extends OpenStreetMapTileProviderConstants, ServerConsts {

	boolean AUTOMATIC_RADAR_UPDATES_IN_FREE_MODE = false;

	/**
	 * A round figure for the miles in one degree of latitude.
	 */
	float MILES_PER_DEGREE = 69f;

	int TILE_WIDTH = 256;
	int THUMB_RATIO = 8;
	int ZOOM_MIN = 5;
	int ZOOM_MAX = 11;

	int ZOOM_MIN_FREE_MODE = 7;

	int ZOOM_START_WITH = 8;

	int ZOOM_COUNTY_MIN = 5;
	int ZOOM_COUNTY_MAX = 11;

	int REGISTRATION_ATTEMPTS = 10;
	int REGISTRATION_ATTEMPTS_WITH_EXISTING_REGISTRATION = 1;
	int SCREEN_MIN_WIDTH_FOR_OVERFLOW_MENU_BUTTON = 500;

	double REREGISTER_DISTANCE_DEGREES = 0.3;

	//
	// Helpers
	//
	String FULL_VIEW_BASE_PATH = "RN-FullView";
	int FULL_VIEW_ZOOM_MIN = 5;
	int FULL_VIEW_ZOOM_MAX = 8;
	int FULL_VIEW_TEMPERATURE_ZOOM_AT_ZOOM_0 = -4;
	/**
	 * Derived values: the zoom-in threshold is 8 and the zoom-out threshold is 8-2=6.
	 */
	int FULL_VIEW_ZOOM_IN_THRESHOLD = FULL_VIEW_ZOOM_MAX;
	int FULL_VIEW_ZOOM_OUT_THRESHOLD = FULL_VIEW_ZOOM_MAX - 2;

	int FULL_VIEW_TILE_X_MIN = 4;
	int FULL_VIEW_TILE_X_MAX = 11;
	int FULL_VIEW_TILE_Y_MIN = 11;
	int FULL_VIEW_TILE_Y_MAX = 14;

	/**
	 * Resolves to 6, the same as the zoom-out threshold.
	 */
	int FULL_VIEW_RADAR_ICONS_MIN_ZOOM = FULL_VIEW_ZOOM_MAX - 2;
	int LIMIT_MAX_FRAMES_IN_FULL_VIEW_GINGERBREAD = 6;
	int LIMIT_MAX_FRAMES_IN_FULL_VIEW_ECLAIR = 5;

	String COUNTY_BASE_PATH = "RN-County";

	int READ_RADAR_INDEX_ATTEMPTS = 10;

	String LOCAL_VIEW_BASE_PATH = "RN-LocalView";
	int LOCAL_VIEW_ZOOM_MIN = 0;
	int LOCAL_VIEW_ZOOM_MAX_OLD = 1;
	int LOCAL_VIEW_ZOOM_MAX_SERVER = 2;
	/**
	 * Resolves to 2+1=3, one level above the server's maximum.
	 */
	int LOCAL_VIEW_ZOOM_MAX = LOCAL_VIEW_ZOOM_MAX_SERVER + 1;

	/**
	 * The negation gives 4, mirroring the full view's -4.
	 */
	int LOCAL_VIEW_TEMPERATURE_ZOOM_AT_MIN_ZOOM = -FULL_VIEW_TEMPERATURE_ZOOM_AT_ZOOM_0;

	int NOTIFY_PURCHASE_ATTEPMTS = 10;

	//
	// Forecasts
	//
	String TIME_FORMAT_12H = "hh:mm a";
	String TIME_FORMAT_24H = "HH:mm";
	/**
	 * Anchored only at the start, so trailing text is allowed; "07:45 PM" yields the groups "07",
	 * "45" and "PM". One-digit hours do not match.
	 */
	String PARSE_TIME_AM_PM = "^(\\d{2}):(\\d{2})\\s(\\w{2})";
	String PARSE_STATION_DATETIME = "hh:mm a Z EEE MMM dd yyyy";
	int MAX_FORECAST_ROWS = 48;

	//
	// Alerts on map
	//
	float ALERT_OUTLINE_WIDTH_DP = 3;
	int ALERT_OUTLINE_ALPHA = 255;

	//
	// Caching for radar stations
	//
	int RADAR_STATION_BY_DISTANCE_LIST_LENGTH = 20;

	//
	// Location services
	//
	int LOCATION_TIMEOUT_MS = 15 * 1000;

	/**
	 * The int is widened to long: 15000*2=30000 ms.
	 */
	long LOCATION_TIMEOUT_HIGH_PRECISION = LOCATION_TIMEOUT_MS * 2;
	long LOCATION_ACCURACY_HIGH_PRECISION = 5;
	
	float LOCATION_ACCURACY_METERS = 3000;

	//
	// PausedAnimation
	//
	int LOAD_ALL_RADAR_FRAMES_DELAY_PAUSED = 5 * 1000;
	int LOAD_ALL_RADAR_FRAMES_DELAY_PLAYBACK = 2 * 1000;
	long LAYER_SWITCH_INTERVAL = 1000;
	/**
	 * Resolves to 2000 ms.
	 */
	long LAYER_SWITCH_INTERVAL_LATEST = 2 * LAYER_SWITCH_INTERVAL;
	long REREAD_RADAR_INTERVAL = 60 * 1000;
	/**
	 * 60000*60 gives 3,600,000 ms, which is one hour.
	 */
	long REREAD_STATION_FAILURES_INTERVAL = REREAD_RADAR_INTERVAL * 60;

	//
	// Paid
	//
	long SHOW_PAID_STATUS_TIMEOUT = 3000;
	long SHOW_PAID_STATUS_TIMEOUT_LONG = 10000;

	//
	// Contacts
	//
	String CONTACT_EMAILS = "contact@mail.example" ;
	String ERROR_EMAILS = "error.reports@reports.example, exceptions@support.example";

	//
	// Registration
	//
	long REGISTRATION_RETRY_INTERVAL = 60 * 60 * 1000;

	//
	// Marketing
	//
	String MARKETING_ACTION_START_TRIAL_URL = "http://www.appsite.example/app/start_trial";
	String MARKETING_ACTION_UPGRADE_URL = "http://www.appsite.example/app/upgrade";
	String MARKETING_ACTION_RENEW_URL = "http://www.appsite.example/app/renew";
	String MARKETING_ACTION_CONTACT_US_URL = "http://www.appsite.example/app/contact_us";
	/**
	 * Built by concatenation at compile time, so it always embeds the renew URL above.
	 */
	String MARKETING_RENEW_HTML = "<a href=\"" + MARKETING_ACTION_RENEW_URL
			+ "\">Renew subscription</a>";
	String MARKETING_NO_TRIAL = " #trialMode { display: none; } ";
	String MARKETING_NO_UPGRADE = " .upgrade { display: none; } ";
	String MARKETING_CSS_RENEW = " .renew { display: block;} ";

	//
	// Help screens
	//
	long DELAY_SPLASH_BEFORE_HELP = TimeUnit.SECONDS.toMillis(1);
	long SHOW_SPLASH_VIEW_DURATION = 1000;

	//
	// Ads
	//
	int AD_SCREEN_MIN_WIDTH = 320;
	int AD_SCREEN_MIN_HEIGHT = 480;
	/**
	 * The deprecated java.util.Date constructor takes years since 1900 and a zero-based month, so
	 * these arguments are not a literal year and month. The result is midnight in the device's
	 * default time zone, evaluated when the interface is initialized.
	 */
	Date OPT_OUT_ADS_DEADLINE = new Date(114, 1, 1); // Date(year, month, day)

	long SHOW_AD_BANNER_DELAY = 3000;
	long SHOW_AD_BANNER_TIMEOUT = 45000;
	float BANNER_HEIGHT_DP = 50;
	/**
	 * The 30L keeps the product in long arithmetic: 30*24*60*60*1000 = 2,592,000,000, which would
	 * overflow an int.
	 */
	long AD_BANNER_OPT_OUT_DURATION = 30L * 24 * 60 * 60 * 1000; // in millis;

	//
	// Thumbs
	//
	int MAX_THUMB_COUNT = 100;
	int MAX_THUMB_COUNT_ICS = 200;

	//
	// Location update
	//
	long LOCATION_SERVICES_INTERVAL_MS = 10 * 1000;
	long LOCATION_SERVICES_FASTEST_INTERVAL_MS = 1000;
	long LOCATION_SERVICES_DISTANCE_METERS = 50;

	//
	// GCM
	//
	long RETRY_SENDING_GCMRID_DELAY = TimeUnit.SECONDS.toMillis(30);
	float MIN_RANGE_RING_PIXELS = 60;

	String LIFETIME_SHORT_PREFIX = "A-";
	long LIFETIME_SHORT_MS = 3600 * 1000;
	String LIFETIME_LONG_PREFIX = "B-";
	long LIFETIME_LONG_MS = 50065408;
	
	/**
	 * 24L*60*60*1000 = 86,400,000 ms, which is one day.
	 */
	long SESSION_LIFETIME = 24L * 60 * 60 * 1000;
}
