/*
 * Exposes the app's persisted settings as static typed getters and setters, built on the inherited
 * getSettingBool, getSettingString, getSettingInt, getSettingLong, getSettingFloat, saveSetting
 * and removeSetting helpers. Each accessor pairs one key constant, or a literal key, with a
 * default value passed to the helper. Several numeric settings are stored as text and parsed here,
 * with a fixed fallback when parsing fails. A few getters do more than read: isShowAdBanner
 * rewrites ad-related keys according to the premium access level, getRangeRingsColor picks one of
 * two stored colors, and the debug travel helpers combine two settings into per-axis offsets.
 */
package com.dorsaza.radarnow.core.settings;

import android.content.res.Resources;
import android.text.TextUtils;

import com.fentavik.lib.AbsSettingsWrapper;
import com.fentavik.lib.Rx;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.util.appcontext.App;

public class SettingsWrapperRadarNow extends AbsSettingsWrapper implements SettingConsts {

    /**
     * Values of the "autoplayInLocalView" string setting as interpreted by isAutoplay; any other
     * number, or text that does not parse, takes the same branch as AUTOPLAY_SMART.
     */
    public static final int AUTOPLAY_ALWAYS = 1;
    public static final int AUTOPLAY_NEVER = 2;
    public static final int AUTOPLAY_SMART = 3;
    /**
     * Each string here is the storage key itself, so changing a value makes the accessors read a
     * different key, and whatever earlier runs stored under the old string is no longer read.
     */
    public static final String CATEGORY_CACHE = "cache";
    public static final String CATEGORY_RADAR_MAP = "categoryRadarMap";
    public static final String DEBUG_CACHE_BENCHMARK = "debugCacheBenchmark";
    public static final String DEBUG_FORCE_FREE_MODE = "debugForceFreeMode";
    public static final String DEBUG_FORCE_PREMIUM_MODE = "debugForcePremiumMode";
    public static final String DEBUG_FORCE_REGISTRATION = "debugForceRegistration";
    public static final String DEBUG_IS_USE_SURFACE = "useSurfaceToDrawMap";
    public static final String DEBUG_OVERRIDE_LOCATION = "debugOverrideLocation";
    public static final String DEBUG_OVERRIDE_SERVER_NUMBER = "debugOverrideServer";
    public static final String DEBUG_PAYMENT_STATUS = "debugPaymentStatus";
    public static final String DEBUG_POOL_SIZE = "debugPoolSize";
    public static final String DEBUG_SAVE_CACHE_NATIVE = "debugSaveNativeCache";
    public static final String DEBUG_SERVER_DIAGNOSTICS = "debugServerDiagnostics";
    public static final String DEBUG_SHOW_DEBUG_INFO = "debugShowDebugInfo";
    public static final String DEBUG_SHOW_TILE_NUMBERS = "debugShowTileNumbers";
    public static final String DEBUG_STRETCH_SCALE = "debugStretchScale";
    public static final String DEBUG_UNLOCK_CODE = "debugUnlockCode";
    public static final String SETTING_ABOUT = "about";
    public static final String SETTING_AD_BANNER_OPTED_OUT_AUTOMATICALLY = "adsBannerOptedOutAutomatically";
    public static final String SETTING_APP_LAUNCH_COUNT = "app_launch_count";
    /**
     * Unlike its neighbours this is an int, not a key; nothing in this class compares the stored
     * launch count against it.
     */
    public static final int SETTING_APP_LAUNCH_GOAL = 50;
    public static final String SETTING_APP_REVIEW_COMPLETED = "app_review_completed";
    public static final String SETTING_APP_TOUR_VIEWED = "appTourViewed";
    public static final String SETTING_CACHE_STATS = "cacheStats";
    public static final String SETTING_CATEGORY_MORE = "categoryMore";
    public static final String SETTING_CATEGORY_WARNINGS = "categoryWarnings";
    public static final String SETTING_CLEAR_CACHE = "clearCache";
    public static final String SETTING_CONTACT_US = "contactUs";
    public static final String SETTING_DEBUG_TRAVEL_DIRECTION = "debugTravelDirectionText";
    public static final String SETTING_DEBUG_TRAVEL_EMULATION = "debugTravelEmulation";
    public static final String SETTING_DEBUG_TRAVEL_EMULATION_RESET = "debugTravelResetEmulation";
    public static final String SETTING_DEBUG_TRAVEL_INTERVAL = "debugTravelIntervalText";
    public static final String SETTING_DEBUG_TRAVEL_STEP = "debugTravelStepText";
    public static final String SETTING_EXISTING_REGISTRATION = "existingRegistration";
    public static final String SETTING_EXISTING_REGISTRATION_TIMESTAMP = "existingRegistrationTimestamp";
    public static final String SETTING_EXTRA_CATEGORY = "categoryExtra";
    public static final String SETTING_FAVORITES = "favorites";
    public static final String SETTING_FINDME_ON_STARTUP = "findmeOnStartup";
    public static final String SETTING_IS_12H_FORMAT = "timeFormat12h";
    public static final String SETTING_IS_DRAW_RANGE_RINGS = "drawRangeRings";
    public static final String SETTING_IS_DRAW_RANGE_RINGS_IN_FREE_MODE = "drawRangeRingsInFreeMode2";
    public static final String SETTING_IS_FULL_VIEW_SCALING = "debugScaleFullViewTiles";
    public static final String SETTING_IS_RENEW = "isRenew";
    public static final String SETTING_IS_SHOW_AD_BANNER = "showAds";
    public static final String SETTING_IS_SHOW_EXIT_COMMAND = "showExitCommand";
    public static final String SETTING_IS_TRAVEL = "isTravel";
    public static final String SETTING_IS_TRAVEL_FORCE_CENTER = "travelForceCenter";
    public static final String SETTING_IS_TRAVEL_USE_GPS = "travelUseGps";
    public static final String SETTING_IS_TRAVEL_USE_NETWORK = "travelUseNetwork";
    public static final String SETTING_LAST_APP_UPDATE_CHECKED = "last_app_update_checked";
    public static final String SETTING_LAST_ASSIGNED_GCMRID = "lastAssignedGcmrid";
    public static final String SETTING_LAST_BANNER_ID = "lastBannerId";
    public static final String SETTING_LAST_REGISTERED_LAT = "lastRegisteredLat";
    public static final String SETTING_LAST_REGISTERED_LNG = "lastRegisteredLng";
    public static final String SETTING_LAST_SENT_GCMRID = "lastSentGcmrid";
    public static final String SETTING_LAST_TRANSFER_PREMIUM_ACCESS_ORDER = "lastOrderId";
    public static final String SETTING_LAST_VACUUM_MS = "debugLastVacuumMs";
    public static final String SETTING_LAST_VERSION = "lastVersion";
    public static final String SETTING_LATEST_HELP_VERSION_ON_SERVER = "helpVersionOnServer";
    public static final String SETTING_LOCATION_ACCURACY = "locationAccuracy";
    public static final String SETTING_LOCATION_EXISTS = "locationExists";
    public static final String SETTING_LOCATION_LAT = "locationLatitude";
    public static final String SETTING_LOCATION_LNG = "locationLongitude";
    public static final String SETTING_LOCATION_TIMEOUT = "locationTimeout";
    public static final String SETTING_LOCK_COMPOSITE_MODE = "lockCompositeMode";
    public static final String SETTING_MAP_CENTER_LAT = "mapCenterY";
    public static final String SETTING_MAP_CENTER_LNG = "mapCenterX";
    public static final String SETTING_MAP_MARKER_X = "mapMarkerX";
    public static final String SETTING_MAP_MARKER_Y = "mapMarkerY";
    public static final String SETTING_MAP_STATION_ID = "mapStationId";
    public static final String SETTING_MAP_VERSION = "mapVersion";
    public static final String SETTING_MAX_FRAMES_IN_FULL_VIEW = "maxFramesInFullView";
    public static final String SETTING_OPT_OUT_AD_BANNER_TIMESTAMP = "optOutAdBannerTime";
    public static final String SETTING_PENDING_PURCHASE_DATA = "pendingPerchaseData";
    public static final String SETTING_PENDING_PURCHASE_SIGNATURE = "pendingPerchaseSignature";
    public static final String SETTING_PRIVACY_SETTINGS = "privacySettings";
    public static final String SETTING_RADAR_LAYER_SWITCH_INTERVAL = "radarLayerSwitchInterval";
    public static final String SETTING_RADAR_LAYER_SWITCH_INTERVAL_LAST = "radarLayerSwitchIntervalLast";
    public static final String SETTING_RANGE_RINGS_CATEGORY = "categoryRangeRings";
    public static final String SETTING_RANGE_RINGS_COLOR_DARK = "rangeRingsColorDark";
    public static final String SETTING_RANGE_RINGS_COLOR_LIGHT = "rangeRingsColorLight";
    public static final String SETTING_RANGE_RINGS_SIZE = "rangeRingsSize";
    public static final String SETTING_REGISTRATION_ATTEMPT_TIMESTAMP = "lastRegistrationAttemptTimestamp";
    public static final String SETTING_REGISTRATION_ID = "registrationId";
    public static final String SETTING_RENEW_SUBSCRIPTION = "renewSubscription";
    public static final String SETTING_SHOW_HIDDEN_CONTROLS_HELP = "showShowHiddenControlsHelp";
    public static final String SETTING_SHOW_PLAYBACK_SLIDER = "showRadarNavigator";
    public static final String SETTING_SHOW_RADAR_STATIONS = "showRadarStations";
    public static final String SETTING_SHOW_RADAR_STATION_LOCATIONS = "showRadarStationLocations";
    public static final String SETTING_TRANSFER_PREMIUM_ACCESS = "restorePremiumAccess";
    public static final String SETTING_TRAVEL_POLL_INTERVAL = "travelPollInterval";
    /**
     * Key behind the deprecated evaluation timestamp accessors.
     */
    public static final String SETTING_TRIAL_TIMESTAMP = "ssadflkjwefshskasdkkjhf";
    public static final String SETTING_USE_CACHE = "useCache";
    public static final String SETTING_WARNING_DEFAULT_ACTION = "warningDefaultAction";
    public static final String SETTING_WARNING_ENABLED = "warningsEnabled";
    public static final String SETTING_WARNING_EVENTS = "warningEvents";
    public static final String SETTING_WARNING_EVENT_ACTION_ = "warningActionForEvent";
    public static final String SETTING_WARNING_EVENT_SOUND_ = "warningSoundForEvent";
    public static final String SETTING_WARNING_GCM_IS_WORKING = "warningsWillWork";
    public static final String SETTING_WARNING_INITIALIZATION_ERROR = "warningsInitializationError";
    public static final String SETTING_WARNING_RESET_ACTIONS = "warningResetActions";
    public static final String SETTING_WARNING_RESET_SOUNDS = "warningResetSounds";
    public static final String SETTING_WARNING_RESET_SOUNDS_TO_SYSTEM_DEFAULT = "warningResetToSystemDefaultSound";
    public static final String SETTING_WARNING_SOUNDS = "warningSounds";
    public static final String SETTING_WARNING_SOUNDS_IN_FREE_MODE = "warningSoundsInFreeMode";
    public static final String SETTING_WEATHER_DETAIL_UNIT_F = "weather_detail_unit_f";
    public static final String SETTING_ZIP_CODE = "zipCode";
    public static final String SETTING_ZIP_CODE_SERVER_RESPONSE = "zipCodeServerResponse";

    /**
     * Unset means enabled, because the default passed is true.
     */
    public static boolean isFindmeOnStartup() {
        return getSettingBool(SETTING_FINDME_ON_STARTUP, true);
    }

    public static void setIsFindmeOnStartup(boolean isFindmeOnStartup) {
        saveSetting(SETTING_FINDME_ON_STARTUP, isFindmeOnStartup);
    }

    /**
     * Read-only here; no setter for this key is defined in this class.
     */
    public static boolean isLockCompositeMode() {
        return getSettingBool(SETTING_LOCK_COMPOSITE_MODE, false);
    }

    /**
     * An empty string comes back when no zip code has been saved.
     */
    public static String getZipcode() {
        return getSettingString(SETTING_ZIP_CODE, "");
    }

    public static void setZipcode(String zip) {
        saveSetting(SETTING_ZIP_CODE, zip);
    }

    public static String getZipcodeServerResponse() {
        return getSettingString(SETTING_ZIP_CODE_SERVER_RESPONSE, "");
    }

    public static void setZipcodeServerResponse(String val) {
        saveSetting(SETTING_ZIP_CODE_SERVER_RESPONSE, val);
    }


    /**
     * Coordinates are kept as floats. The setters narrow a double, so near 90 degrees the stored
     * value only resolves to about 0.00001 degree. Until a center is saved, the defaults -90 and
     * 35 are returned.
     */
    public static float getMapCenterLng() {
        return getSettingFloat(SETTING_MAP_CENTER_LNG, -90f);
    }

    public static void setMapCenterLng(double mapCenterLng) {
        saveSetting(SETTING_MAP_CENTER_LNG, (float) mapCenterLng);
    }

    public static float getMapCenterLat() {
        return getSettingFloat(SETTING_MAP_CENTER_LAT, 35f);
    }

    public static void setMapCenterLat(double mapCenterLat) {
        saveSetting(SETTING_MAP_CENTER_LAT, (float) mapCenterLat);
    }

    /**
     * The getter and setter names differ, but both use the SETTING_MAP_STATION_ID key.
     */
    public static String getStationId() {
        return getSettingString(SETTING_MAP_STATION_ID, "");
    }

    public static void setMapStationId(String stationId) {
        saveSetting(SETTING_MAP_STATION_ID, stationId);
    }

    /**
     * The value is kept as text and parsed with Integer.parseInt. An empty, non-numeric or
     * out-of-int-range string falls back to 1000. For example, "500" yields 500 and "fast" yields
     * 1000.
     */
    public static long getRadarLayerSwitchInterval() {
        String val = getSettingString(SETTING_RADAR_LAYER_SWITCH_INTERVAL, String.valueOf(1000));
        long result = 1000;
        try {
            result = Integer.parseInt(val);
        } catch (Exception ex) { }

        return result;
    }

    /**
     * Same parsing as getRadarLayerSwitchInterval, but with 2000 as both the stored default and
     * the fallback.
     */
    public static long getRadarLayerSwitchIntervalLast() {
        String val = getSettingString(SETTING_RADAR_LAYER_SWITCH_INTERVAL_LAST, String.valueOf(2000));
        long result = 2000;
        try {
            result = Integer.parseInt(val);
        } catch (Exception ex) { }

        return result;
    }

    /**
     * Defaults to true, so stations are shown until the user turns them off.
     */
    public static boolean isShowRadarStations() {
        return getSettingBool(SETTING_SHOW_RADAR_STATIONS, true);
    }

    public static void setShowRadarStations(boolean val) {
        saveSetting(SETTING_SHOW_RADAR_STATIONS, val);
    }

    /**
     * Backed by the SETTING_SHOW_PLAYBACK_SLIDER key, with a default of true.
     */
    public static boolean isShowMapControls() {
        return getSettingBool(SETTING_SHOW_PLAYBACK_SLIDER, true);
    }

    public static void setIsShowMapControls(boolean val) {
        saveSetting(SETTING_SHOW_PLAYBACK_SLIDER, val);
    }

    /**
     * Maps the three-way string setting to a boolean. "1" gives true and "2" gives false. "3", any
     * other number such as "7", and unparsable text all take the default branch, which returns the
     * separate boolean "autoplayInLocalViewLast" (default true). Both keys are literals rather
     * than constants.
     */
    public static boolean isAutoplay() {
        String value = getSettingString("autoplayInLocalView", String.valueOf(AUTOPLAY_SMART));
        int iValue = AUTOPLAY_SMART;
        try {
            iValue = Integer.parseInt(value);
        } catch (Exception ex) {}
        boolean result = true;
        switch (iValue) {
            case AUTOPLAY_SMART:
            default:
                result = getSettingBool("autoplayInLocalViewLast", true);
                break;
            case AUTOPLAY_ALWAYS:
                result = true;
                break;
            case AUTOPLAY_NEVER:
                result = false;
                break;
        }

        return result;
    }

    /**
     * With nothing stored, the empty default fails to parse and the method returns 0. Any
     * non-numeric value also yields 0.
     */
    public static int maxFramesInFullView() {
        int result = 0;
        String s = getSettingString(SETTING_MAX_FRAMES_IN_FULL_VIEW, "");
        try {
            result = Integer.parseInt(s);
        } catch (Exception ex) { }
        return result;
    }


    public static boolean is12hFormat() {
        return getSettingBool(SETTING_IS_12H_FORMAT, true);
    }

    public static boolean useCache() {
        return getSettingBool(SETTING_USE_CACHE, true);
    }

    public static boolean isShowRadarStationLocation() {
        return getSettingBool(SETTING_SHOW_RADAR_STATION_LOCATIONS, false);
    }

    /**
     * Compares the stored string with the current value of Rx.about().appVersionFull(). On a first
     * run the stored value is "", so this reports a change unless that value is also empty. Once
     * setLastVersion has stored the current value, this returns false until that value differs
     * again.
     */
    public static boolean isLastVersionChanged() {
        final String lastVersion = getSettingString(SETTING_LAST_VERSION, "");
        return !TextUtils.equals(lastVersion, Rx.about().appVersionFull());
    }

    /**
     * Pairs with isLastVersionChanged: call it after handling the change so that later checks
     * report false.
     */
    public static void setLastVersion() {
        saveSetting(SETTING_LAST_VERSION, Rx.about().appVersionFull());
    }

    public static String getHelpVersionOnServer() {
        return getSettingString(SETTING_LATEST_HELP_VERSION_ON_SERVER, "");
    }

    public static void setHelpVersionOnServer(String val) {
        saveSetting(SETTING_LATEST_HELP_VERSION_ON_SERVER, val);
    }

    /**
     * A getter with side effects: it queries the premium access level on every call and rewrites
     * ad settings to match.
     */
    public static boolean isShowAdBanner() {
        boolean showAds = getSettingBool(SETTING_IS_SHOW_AD_BANNER, true);
        final boolean isPremium = RadarNow.core().upgradeManager().accessLevel().isPremium();

        if (isPremium) {
            // The automatic opt-out flag makes the premium branch hide the banner only once, so a
            // user who later turns ads back on keeps that choice.
            boolean automaticallyOptedOut = getSettingBool(SETTING_AD_BANNER_OPTED_OUT_AUTOMATICALLY, false);
            if (!automaticallyOptedOut) {
                // First premium call: turn ads off, mark the opt-out as automatic and store 0 as
                // the opt-out timestamp (setOptOutTimestamp(true) stores 0, not the current time).
                saveSetting(SETTING_IS_SHOW_AD_BANNER, false);
                saveSetting(SETTING_AD_BANNER_OPTED_OUT_AUTOMATICALLY, true);
                setOptOutTimestamp(true);

                return false;
            } else {
                return showAds;
            }
        } else {
            // Clearing the flag means that if access becomes premium again later, the banner is
            // switched off automatically once more.
            saveSetting(SETTING_AD_BANNER_OPTED_OUT_AUTOMATICALLY, false);

            // Without premium access the banner setting is forced back to true and true is always
            // returned, whatever the user stored.
            if (!showAds) {
                saveSetting(SETTING_IS_SHOW_AD_BANNER, true);
            }

            return true;
        }
    }

    public static long getAdBannerOptOutTimestamp() {
        return getSettingLong(SETTING_OPT_OUT_AD_BANNER_TIMESTAMP, 0L);
    }

    /**
     * true stores 0; false stores System.currentTimeMillis().
     */
    public static void setOptOutTimestamp(boolean clear) {
        if (clear) {
            saveSetting(SETTING_OPT_OUT_AD_BANNER_TIMESTAMP, 0L);
        } else {
            saveSetting(SETTING_OPT_OUT_AD_BANNER_TIMESTAMP, System.currentTimeMillis());
        }
    }

    public static String getExistingRegistration() {
        return getSettingString(SETTING_EXISTING_REGISTRATION, "");
    }

    /**
     * Saving a registration also stamps the current time, so the timestamp records when this id
     * was last saved.
     */
    public static void setExistingRegistration(String existingRegistrationId) {
        saveSetting(SETTING_EXISTING_REGISTRATION, existingRegistrationId);
        setExistingRegistrationTimestamp(System.currentTimeMillis());
    }

    /**
     * Math.min makes a timestamp stored ahead of the current clock read as now, so an elapsed time
     * computed from it against the current clock does not start out negative.
     */
    public static long getExistingRegistrationTimestamp() {
        return Math.min(getSettingLong(SETTING_EXISTING_REGISTRATION_TIMESTAMP, 0L), System.currentTimeMillis());
    }

    public static void setExistingRegistrationTimestamp(long localTimestamp) {
        saveSetting(SETTING_EXISTING_REGISTRATION_TIMESTAMP, localTimestamp);
    }

    public static long getLastRegistrationAttemptTimestamp() {
        return getSettingLong(SETTING_REGISTRATION_ATTEMPT_TIMESTAMP, 0L);
    }

    public static void setLastRegistrationAttemptTimestamp(long localTimestamp) {
        saveSetting(SETTING_REGISTRATION_ATTEMPT_TIMESTAMP, localTimestamp);
    }

    /**
     * Default "" when no id has been saved.
     */
    public static String getSavedRegistrationIdForDevicesWithoutAndroidId() {
        return getSettingString(SETTING_REGISTRATION_ID, "");
    }

    public static void setSavedRegistrationIdForDevicesWithoutAndroidId(String id) {
        saveSetting(SETTING_REGISTRATION_ID, id);
    }

    @Deprecated
    public static long getEvaluationTimestamp() {
        // Clamped to the current time in the same way as getExistingRegistrationTimestamp.
        return Math.min(getSettingLong(SETTING_TRIAL_TIMESTAMP, 0L), System.currentTimeMillis());
    }

    @Deprecated
    public static void setEvaluationTimestamp(long localTimestamp) {
        saveSetting(SETTING_TRIAL_TIMESTAMP, localTimestamp);
    }

    public static String getLastBannerId() {
        return getSettingString(SETTING_LAST_BANNER_ID, "");
    }

    public static void setLastBannerId(String bannerId) {
        saveSetting(SETTING_LAST_BANNER_ID, bannerId);
    }

    /**
     * The getter and setter use the SETTING_IS_TRAVEL key; defaults to false.
     */
    public static boolean isDriverMode() {
        return getSettingBool(SETTING_IS_TRAVEL, false);
    }

    public static void setDriverMode(boolean isDriverMode) {
        saveSetting(SETTING_IS_TRAVEL, isDriverMode);
    }

    public static boolean isTravelForceCenter() {
        return getSettingBool(SETTING_IS_TRAVEL_FORCE_CENTER, false);
    }

    /**
     * Defaults to true, so a missing value counts as already viewed.
     */
    public static boolean getAppTourViewed() {
        return getSettingBool(SETTING_APP_TOUR_VIEWED, true);
    }

    public static void setAppTourViewed(boolean shown) {
        saveSetting(SETTING_APP_TOUR_VIEWED, shown);
    }



    /**
     * Parsed from text; the default "0" and any unparsable value both give 0.
     */
    @Deprecated
    public static int getTravelPollInterval() {
        String s = getSettingString(SETTING_TRAVEL_POLL_INTERVAL, "0");
        int result = 0;
        try {
            result = Integer.parseInt(s);
        } catch(Exception ex) { }
        return result;
    }

    @Deprecated
    public static boolean isTravelUseNetwork() {
        return getSettingBool(SETTING_IS_TRAVEL_USE_NETWORK, false);
    }

    @Deprecated
    public static boolean isTravelUseGPS() {
        // Unlike isTravelUseNetwork, this defaults to true.
        return getSettingBool(SETTING_IS_TRAVEL_USE_GPS, true);
    }

    public static boolean isTravelEmulation() {
        return getSettingBool(SETTING_DEBUG_TRAVEL_EMULATION, false);
    }

    /**
     * Treated as degrees by debugTravelLng and debugTravelLat. With nothing stored the default
     * "30" gives 30; unparsable text gives 1, not 30.
     */
    public static double debugTravelDirection() {
        double result = 1;
        String s = getSettingString(SETTING_DEBUG_TRAVEL_DIRECTION, "30");
        try {
            result = Double.parseDouble(s);
        } catch (Exception ex) { }
        return result;
    }

    /**
     * The default "1" and the fallback agree, so unset and invalid values both give 1.
     */
    public static long debugTravelInterval() {
        long result = 1;
        String s = getSettingString(SETTING_DEBUG_TRAVEL_INTERVAL, "1");
        try {
            result = Long.parseLong(s);
        } catch (Exception ex) { }
        return result;
    }

    /**
     * Distance covered per step, used by the two offset methods below; both the default and the
     * fallback are 0.1.
     */
    public static double debugTravelStep() {
        double result = 0.1;
        String s = getSettingString(SETTING_DEBUG_TRAVEL_STEP, "0.1");
        try {
            result = Double.parseDouble(s);
        } catch (Exception ex) { }
        return result;
    }

    /**
     * Splits the step into axis offsets, measuring the angle from the latitude axis toward the
     * longitude axis. With the defaults (step 0.1, direction 30) the longitude offset is 0.1 * sin
     * 30° = 0.05.
     */
    public static double debugTravelLng() {
        return debugTravelStep() * Math.sin(Math.toRadians(debugTravelDirection()));
    }

    /**
     * Latitude part of the same split. With the defaults it is 0.1 * cos 30°, about 0.0866, so
     * direction 0 moves along latitude only.
     */
    public static double debugTravelLat() {
        return debugTravelStep() * Math.cos(Math.toRadians(debugTravelDirection()));
    }

    /**
     * Parsed from text; empty, non-numeric or out-of-range values give 15000.
     */
    public static int getLocationTimeout() {
        String val = getSettingString(SETTING_LOCATION_TIMEOUT, String.valueOf(15000));
        int result = 15000;
        try {
            result = Integer.parseInt(val);
        } catch (Exception ex) { }

        return result;
    }

    public static boolean isShowExitCommand() {
        return getSettingBool(SETTING_IS_SHOW_EXIT_COMMAND, false);
    }

    public static void setShowExitCommand(boolean val) {
        saveSetting(SETTING_IS_SHOW_EXIT_COMMAND, val);
    }

    /**
     * Goes through Settings.isDebug() instead of the storage helpers used by the other accessors.
     */
    public static boolean isDebug() {
        return Settings.isDebug().get();
    }

    public static void setIsDebug(boolean val) {
        Settings.isDebug().set(val);
    }

    /**
     * Needs both the debug switch and the show-debug-info key to be true.
     */
    public static boolean debugIsShowDebugInfo() {
        return isDebug() && getSettingBool(DEBUG_SHOW_DEBUG_INFO, false);
    }

    /**
     * Unlike the other debug flags, this one defaults to true.
     */
    public static boolean debugIsSaveCacheNative() {
        return getSettingBool(DEBUG_SAVE_CACHE_NATIVE, true);
    }

    public static boolean debugIsShowTileNumbers() {
        return getSettingBool(DEBUG_SHOW_TILE_NUMBERS, false);
    }

    public static boolean debugIsPaidMode() {
        return getSettingBool(DEBUG_FORCE_PREMIUM_MODE, false);
    }

    public static String debugOverrideLocation() {
        final String result = getSettingString(DEBUG_OVERRIDE_LOCATION, "");
        return result;
    }

    /**
     * Parsed as a float; unset or unparsable values give 1.0.
     */
    public static float debugStretchMap() {
        float result = 1.0f;
        String s = getSettingString(DEBUG_STRETCH_SCALE, "1.0");
        try {
            result = Float.parseFloat(s);
        } catch (Exception ex) { }
        return result;
    }

    public static boolean isFullViewScaling() {
        return getSettingBool(SETTING_IS_FULL_VIEW_SCALING, true);
    }

    /**
     * The empty default fails to parse, so -1 is returned both when nothing is stored and when the
     * text is not a whole number.
     */
    public static int debugOverrideServerId() {
        int result = -1;
        String s = getSettingString(DEBUG_OVERRIDE_SERVER_NUMBER, "");
        try {
            result = Integer.parseInt(s);
        } catch (Exception ex) { }
        return result;
    }

    /**
     * Reads a comma-separated list of integers and returns the entry at index. Given "4,8,16",
     * index 1 returns 8. An index that is negative or past the end returns currentValue. An entry
     * that fails to parse also returns currentValue; for example " 8" fails because
     * Integer.parseInt does not trim spaces. With nothing stored, the list is a single empty
     * entry, which fails to parse.
     */
    public static int debugGetPoolSize(int index, int currentValue) {
        String s = getSettingString(DEBUG_POOL_SIZE, "");

        int result = currentValue;
        try {
            String[] parts = s.split(",");
            if (parts.length > index && index >= 0) {
                result = Integer.parseInt(parts[index]);
            }
        }
        catch (Exception ex) {}

        return result;
    }



    public static boolean isUseSurfaceToDrawMap() {
        return getSettingBool(DEBUG_IS_USE_SURFACE, false);
    }


    public static String getMapVersion() {
        return getSettingString(SETTING_MAP_VERSION, "");
    }

    public static void setMapVersion(String version) {
        saveSetting(SETTING_MAP_VERSION, version);
    }

    public static String getLastTransferPremiumAccessOrderId() {
        return getSettingString(SETTING_LAST_TRANSFER_PREMIUM_ACCESS_ORDER, "");
    }

    public static void setLastTransferPremiumAccessOrderId(String id) {
        saveSetting(SETTING_LAST_TRANSFER_PREMIUM_ACCESS_ORDER, id);
    }

    public static String getPendingPurchaseData() {
        return getSettingString(SETTING_PENDING_PURCHASE_DATA, "");
    }

    public static void setPendingPurchaseData(String purchaseData) {
        saveSetting(SETTING_PENDING_PURCHASE_DATA, purchaseData);
    }

    public static String getPendingPurchaseSignature() {
        return getSettingString(SETTING_PENDING_PURCHASE_SIGNATURE, "");
    }

    public static void setPendingPurchaseSignature(String signature) {
        saveSetting(SETTING_PENDING_PURCHASE_SIGNATURE, signature);
    }

    public static boolean getIsDrawRangeRings() {
        return getSettingBool(SETTING_IS_DRAW_RANGE_RINGS, true);
    }

    public static void setIsDrawRangeRings(boolean val) {
        saveSetting(SETTING_IS_DRAW_RANGE_RINGS, val);
    }

    /**
     * The colors are kept as decimal text of signed ARGB ints: the dark default
     * String.valueOf(0xFFFFFFFF) is "-1" (opaque white) and the light default is "-16777216"
     * (opaque black).
     */
    public static int getRangeRingsColor() {
        String strColorDark = getSettingString(SETTING_RANGE_RINGS_COLOR_DARK, String.valueOf(0xFFFFFFFF));
        String strColorLight = getSettingString(SETTING_RANGE_RINGS_COLOR_LIGHT, String.valueOf(0xFF000000));

        // "0" follows the app's dark mode, "2" forces the dark colors
        boolean useDarkColor = Settings.isOldMqMaps().equals("0")
                ? RadarNowApp.app().isDarkMode()
                : Settings.isOldMqMaps().equals("2");
        // If the isOldMqMaps value is neither "0" nor "2", useDarkColor is false and the light
        // color is used.
        String resultString = useDarkColor ? strColorDark : strColorLight;

        // Opaque black is returned when the chosen string does not parse as an int.
        int result = 0xFF000000;
        try {
            result = Integer.parseInt(resultString);
        } catch (Exception exc) {}

        return result;
    }

    public static void setRangeRingsColorDark(int val) {
        saveSetting(SETTING_RANGE_RINGS_COLOR_DARK, val);
    }

    public static void setRangeRingsColorLight(int val) {
        saveSetting(SETTING_RANGE_RINGS_COLOR_LIGHT, val);
    }

    /**
     * Converts the stored 1-based choice to a 0-based index limited to 0 or 1. "1" gives 0 and "2"
     * gives 1. "3" (giving 2), "0" (giving -1) and unparsable text all end up as 0.
     */
    public static int getRangeRingSelection() {
        final String s = getSettingString(SETTING_RANGE_RINGS_SIZE, "1");
        int result = 0;
        try {
            result = Integer.parseInt(s);
            result = result - 1;
        } catch (Exception e) { }
        if (result < 0 || result > 1) { result = 0; }

        return result;
    }

    public static String getFavorites() {
        return getSettingString(SETTING_FAVORITES, "");
    }

    public static void setFavorites(String val) {
        saveSetting(SETTING_FAVORITES, val);
    }

    /**
     * Uses the literal key "showTemperatureIndicators" rather than a constant; defaults to true.
     */
    public static boolean isShowTemperatureMap() {
        return getSettingBool("showTemperatureIndicators", true);
    }

    public static boolean isShowHiddenControlsHelp() {
        return getSettingBool(SETTING_SHOW_HIDDEN_CONTROLS_HELP, true);
    }

    public static void setShowHiddenControlsHelp(boolean showed) {
        saveSetting(SETTING_SHOW_HIDDEN_CONTROLS_HELP, showed);
    }

    /**
     * Removes the key instead of storing a value, so the next isShowHiddenControlsHelp call gets
     * its default of true.
     */
    public static void resetShowHiddenControlsHelp() {
        removeSetting(SETTING_SHOW_HIDDEN_CONTROLS_HELP);
    }


    /**
     * Returns "" when no id is stored or after clearGCMRegId has removed it.
     */
    public static String getGCMRegId() {
        final String result = getSettingString(SETTING_LAST_ASSIGNED_GCMRID, "");
        return result;
    }

    public static void setGCMRegId(String registrationId) {
        saveSetting(SETTING_LAST_ASSIGNED_GCMRID, registrationId);
    }

    public static void clearGCMRegId() {
        removeSetting(SETTING_LAST_ASSIGNED_GCMRID);
    }



    /**
     * Converts the int to its decimal text and delegates to the String overload.
     */
    public static String getEntryForValue(int nameArrayId, int valueArrayId, int value) {
        return getEntryForValue(nameArrayId, valueArrayId, String.valueOf(value));
    }

    /**
     * Loads two parallel string arrays from resources and walks names; the first entry equal to
     * value selects the element at the same index in values. For example, names {"a","b"}, values
     * {"x","y"} and value "b" give "y". Arrays of different lengths, or no match, give "". An
     * unknown array id makes getStringArray throw Resources.NotFoundException.
     */
    public static String getEntryForValue(int nameArrayId, int valueArrayId, String value) {
        Resources res = App.context().getResources();
        String[] names = res.getStringArray(nameArrayId);
        String[] values = res.getStringArray(valueArrayId);
        int index = 0;
        if (names.length != values.length) return "";

        for (String entry : names) {
            if (TextUtils.equals(entry, value)) {
                return values[index];
            }

            index++;
        }

        return "";
    }

    public static final String SETTING_CACHED_PREMIUM = "lksajdfCachedP";
    /**
     * Defaults to false when nothing has been cached.
     */
    public static boolean getCachedPremium() {
        return getSettingBool(SETTING_CACHED_PREMIUM, false);
    }

    public static void setCachedPremium(boolean val) {
        saveSetting(SETTING_CACHED_PREMIUM, val);
    }

    /**
     * Stores the count it is given rather than incrementing, so the caller must pass the new
     * total.
     */
    public static void logAppLaunchCount(int count) {
        saveSetting(SETTING_APP_LAUNCH_COUNT, count);
    }

    /**
     * Returns 0 before any launch count has been logged.
     */
    public static int getAppLaunchCount() {
        return getSettingInt(SETTING_APP_LAUNCH_COUNT, 0);
    }

    public static boolean getAppReviewCompleted() {
        return getSettingBool(SETTING_APP_REVIEW_COMPLETED, false);
    }

    public static void setAppReviewCompleted(boolean val) {
        saveSetting(SETTING_APP_REVIEW_COMPLETED, val);
    }


    public static long getLastAppUpdateChecked() {
        return getSettingLong(SETTING_LAST_APP_UPDATE_CHECKED, 0L);
    }

    public static void setLastAppUpdateChecked(long val) {
        saveSetting(SETTING_LAST_APP_UPDATE_CHECKED, val);
    }


    /**
     * Defaults to true.
     */
    public static boolean isWeatherDetailUnit_F() {
        return getSettingBool(SETTING_WEATHER_DETAIL_UNIT_F, true);
    }

    public static void setWeatherDetailUnit_F(boolean val) {
        saveSetting(SETTING_WEATHER_DETAIL_UNIT_F, val);
    }

    /**
     * Literal key with a default of 3600 when nothing has been saved.
     */
    public static long getRemoteConfigFetchInterval() {
        return getSettingLong("config_fetch_interval", 3600L);
    }

    public static void setRemoteConfigFetchInterval(long val) {
        saveSetting("config_fetch_interval", val);
    }

    /**
     * Returns 0 until a version has been saved under the literal key "config_last_version".
     */
    public static long getRemoteConfigLastVersion() {
        return getSettingLong("config_last_version", 0L);
    }

    public static void setRemoteConfigLastVersion(long val) {
        saveSetting("config_last_version", val);
    }
}
