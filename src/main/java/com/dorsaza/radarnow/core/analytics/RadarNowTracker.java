/*
 * Collects the fixed strings used for analytics events: categories, view names, actions, labels
 * and result values, all as public string constants. The single method picks a view name from
 * whether the local view is shown and which radar product is selected. Several constants share a
 * value or differ only by letter case, so anything that compares or groups events by their text
 * alone cannot tell those apart.
 */
package com.dorsaza.radarnow.core.analytics;

import com.dorsaza.radarnow.radarstations.RadarProduct;

public class RadarNowTracker {

    /**
     * Category values, named for the kind of event they cover: user actions, UI events, server
     * usage and advertising.
     */
    public static final String CATEGORY_UI = "UI Action";
    public static final String CATEGORY_UI_EVENT = "UI Event";
    public static final String CATEGORY_SERVER_USAGE = "Server usage";
    public static final String CATEGORY_ADVERTISING = "Advertising";

    /**
     * View names; the local-view ones after VIEW_LOCAL_VIEW name specific radar products, and
     * VIEW_LOCAL_VIEW_UNKNOWN is the fallback getAnalyticsViewName() returns when no product is
     * given.
     */
    public static final String VIEW_FULL_VIEW = "Full view";
    public static final String VIEW_LOCAL_VIEW = "Local view";
    public static final String VIEW_LOCAL_VIEW_UNKNOWN = "Local view / Unknown";
    public static final String VIEW_LOCAL_VIEW_COMPOSITE = "Local view / Reflectivity composite";
    public static final String VIEW_LOCAL_VIEW_LONG_RANGE = "Local view / Long range";
    public static final String VIEW_LOCAL_VIEW_VELOCITY_BASE = "Local view / Velocity base";
    public static final String VIEW_LOCAL_VIEW_VELOCITY_STORM_RELATIVE = "Local view / Velocity storm relative";
    /**
     * Same text as ACTION_CURRENT_CONDITIONS, so a view name and an action built from these two
     * read identically.
     */
    public static final String VIEW_CURRENT_CONDIIONS = "Current conditions";

    public static final String ACTION_FULL_VIEW_INDEX = "Full View Index";
    /**
     * The "100s" suffix is part of the text itself, so any report filtering on these names has to
     * include it to match.
     */
    public static final String ACTION_FULL_VIEW_TILE_100 = "Full View Tile 100s";
    public static final String ACTION_LOCAL_VIEW_INDEX = "Local View Index";
    public static final String ACTION_LOCAL_VIEW_IMAGE_100 = "Local View Image 100s";
    public static final String ACTION_BACKUP_LOCAL_VIEW_INDEX = "Local View Index Backup";
    public static final String ACTION_COUNTY_TILE_100 = "County Tile 100s";
    public static final String ACTION_MAP_TILE_100 = "Map Tile 100s";
    public static final String ACTION_READ_ALERTS_100 = "Read Alerts 100s";
    public static final String ACTION_REGISTRATION_100 = "Registration 100s";
    public static final String ACTION_UPDATE_LOCATION_100 = "Update Location 100s";
    public static final String ACTION_ZOOMING = "Zooming";
    /**
     * Zoom variants; ACTION_ZOOMING is the broader action and these strings name specific
     * gestures, with pinch split into in, no change and out.
     */
    public static final String ACTION_ZOOMING_ZOOM_IN = "Zoom In";
    public static final String ACTION_ZOOMING_ZOOM_OUT = "Zoom Out";
    public static final String ACTION_ZOOMING_ZOOM_PINCH_IN = "Zoom Pinch In";
    public static final String ACTION_ZOOMING_ZOOM_PINCH_NO_CHANGE = "Zoom Pinch No Change";
    public static final String ACTION_ZOOMING_ZOOM_PINCH_OUT = "Zoom Pinch Out";
    public static final String ACTION_FRAMES_LOOPER = "Frames looper";
    public static final String ACTION_SWITCH_ALERTS = "Switch alerts";
    /**
     * The capitalized ON and OFF are part of the text, so matching on "on" or "off" in lower case
     * will not find them.
     */
    public static final String ACTION_SWITCH_ALERTS_ON = "Switch alerts ON";
    public static final String ACTION_SWITCH_ALERTS_OFF = "Switch alerts OFF";
    public static final String ACTION_SWITCH_FULL_LOCAL_VIEW = "Switch Full/Local View";
    public static final String ACTION_SWITCH_TO_LOCAL_VIEW = "to Local View";
    public static final String ACTION_SWITCH_TO_FULL_VIEW = "to Full View";
    public static final String ACTION_ALERTS = "Alert";
    public static final String ACTION_ALERT_CREATED_FROM_MAP = "Created from map";
    public static final String ACTION_ALERT_NOTIFICATION_BAR = "Created from notification bar";
    public static final String ACTION_ALERT_FIND_ON_MAP = "Find on map";
    public static final String ACTION_ALERT_OPEN_DETAILS = "Open details";
    public static final String ACTION_ALERT_DISMISS = "Dismiss";
    public static final String ACTION_ALERT_REACTIVATE = "Reactivate";
    public static final String ACTION_ALERT_RECEIVED_GCM = "Received GCM";
    /**
     * Same text "Toolbar button" as ACTION_CURRENT_CONDITIONS_TOOLBAR_BUTTON, so the text alone
     * does not tell the two apart.
     */
    public static final String ACTION_ALERT_TOOLBAR_BUTTON = "Toolbar button";
    public static final String ACTION_DRIVER = "Driver mode";
    public static final String ACTION_DRIVER_ON = "Driver ON";
    public static final String ACTION_DRIVER_OFF = "Driver OFF";
    public static final String ACTION_LOCAL_VIEW_SELECT_PRODUCT = "Select radar product";
    /**
     * "Current Conditions" differs from ACTION_CURRENT_CONDITIONS only in capitalization; Java
     * string comparison is case-sensitive, so the two count as different values.
     */
    public static final String ACTION_REQUEST_CURRENT_CONDITIONS = "Current Conditions";
    public static final String ACTION_REQUEST_WEATHER_STATION = "Weather Station for Location";
    public static final String ACTION_REQUEST_TEMPERATURE_MAP = "Temperature Map";
    public static final String ACTION_REQUEST_FORECAST = "Forecast";
    /**
     * "ZipCode" is a different string from ACTION_ZIPCODE's "Zip code"; refer to the constants
     * rather than retyping either text.
     */
    public static final String ACTION_REQUEST_ZIPCODE = "ZipCode";
    public static final String ACTION_REQUEST_FAILED_STATIONS = "Failed Stations";
    public static final String ACTION_SHOW_MESSAGE_ABOUT_FAILED_STATION = "Failed station message";
    public static final String ACTION_SHOW_CONTROLS = "Show controls";
    public static final String ACTION_PLAY_BUTTON = "Play button";
    public static final String ACTION_PAUSE_BUTTON = "Pause button";
    public static final String ACTION_SEEK_FOR_FRAME = "Seek for frame";
    public static final String ACTION_SHOW_MAP_QUEST_TERMS = "MapQuest terms";
    public static final String ACTION_CURRENT_CONDITIONS = "Current conditions";
    public static final String ACTION_CURRENT_CONDITIONS_TOOLBAR_BUTTON = "Toolbar button";
    public static final String ACTION_CURRENT_CONDITIONS_FOR_CURRENT_LOCATION = "Current location";
    public static final String ACTION_CURRENT_CONDITIONS_FOR_RADAR_STATION = "Radar station";
    public static final String ACTION_CURRENT_CONDITIONS_FOR_FAVORITE = "Favorite";
    public static final String ACTION_CURRENT_CONDITIONS_FOR_ARBITRARY_LOCATION = "Arbitrary location";
    public static final String ACTION_WEATHER_FORECAST = "Weather forecast";
    public static final String ACTION_SHOW_OPACITY_OPTIONS = "Opacity options";
    public static final String ACTION_LOCAL_VIEW_BUTTON_CLICK = "Button click";
    public static final String ACTION_TAP_STATION_TO_SWITCH = "Tap station to switch";
    public static final String ACTION_FIND_ME = "Find me";
    public static final String ACTION_HIDE_ME = "Hide me";

    /**
     * Returns VIEW_FULL_VIEW whenever isLocalView is false, ignoring the product; for the local
     * view it returns the selected product's analyticsViewName, or VIEW_LOCAL_VIEW_UNKNOWN when
     * the product is null. For example (false, any product) gives "Full view" and (true, null)
     * gives "Local view / Unknown".
     */
    public static String getAnalyticsViewName(boolean isLocalView, RadarProduct.Product selectedProduct) {
        // The product is only read when isLocalView is true, so a null product never causes a
        // problem on the full-view branch.
        return isLocalView ? (selectedProduct != null ? selectedProduct.analyticsViewName : VIEW_LOCAL_VIEW_UNKNOWN) : VIEW_FULL_VIEW;
    }

    //------------------------------------------------------------------------------
    public static final String ACTION_APP_LAUNCH = "App launch";

    //------------------------------------------------------------------------------
    public static final String ACTION_ZIPCODE = "Zip code";
    public static final String LABEL_ZIPCODE = "Zip code label";

    //------------------------------------------------------------------------------
    public static final String ACTION_SHOW_BANNER_YES = "Show banner in free mode";
    /**
     * Banner actions come as free and paid pairs, each split into shown and opted-out, followed by
     * the two banner-click outcomes.
     */
    public static final String ACTION_SHOW_BANNER_OPT_OUT_FREE = "Banners opted-out in free mode";
    public static final String ACTION_SHOW_BANNER_YES_PAID = "Show banner in paid mode";
    public static final String ACTION_SHOW_BANNER_OPT_OUT_PAID = "Banners opted-out in paid mode";
    public static final String ACTION_ADS_PRESENT_SCREEN = "Banner clicked - Present screen";
    public static final String ACTION_ADS_LEAVE_APPLICATION = "Banner clicked - Leave application";

    //------------------------------------------------------------------------------
    public static final String ACTION_SUBSCRIPTION_EXPIRED = "Subscription expired";
    /**
     * Labels naming the two choices offered with ACTION_SUBSCRIPTION_EXPIRED.
     */
    public static final String LABEL_SUBSCRIPTION_EXPIRED_MORE_DETAILS = "More Details";
    public static final String LABEL_SUBSCRIPTION_EXPIRED_GOTIT = "Got it";

    public static final String ACTION_CURRENT_CONDITIONS_TEMPERATURE_INDICATOR = "Temperature indicator";

    //------------------------------------------------------------------------------
    public static final String ACTION_DIAGNOSTICS = "Diagnostics";

    //------------------------------------------------------------------------------
    public static final String SUCCESS = "Success";
    /**
     * Generic result strings that are not tied to any one category.
     */
    public static final String FAILURE = "Failure";
    public static final String REJECTED = "Rejected";
    public static final String ERROR = "Error";

    //------------------------------------------------------------------------------
    public static final String ACTION_GCMRID = "GCMrid";
    /**
     * These share the "GCMrid" prefix in their text, while ACTION_GCM_REGISTRATION below uses
     * different wording and will not match a search for that prefix.
     */
    public static final String ACTION_GCMRID_RESET = "GCMrid Reset";
    public static final String ACTION_GCMRID_RETRY = "GCMrid Send Retry";
    public static final String ACTION_GCMRID_SUCCESS = "GCMrid Success";

    public static final String ACTION_GCM_REGISTRATION = "GCM Registration New";

}
