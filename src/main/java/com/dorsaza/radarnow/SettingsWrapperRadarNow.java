/*
 * Exposes the app's stored preferences as static typed getters and setters over the key/value
 * storage inherited from AbsSettingsWrapper, with each key named by a string constant. Readers
 * pass a default, and values kept as strings are parsed to numbers, falling back to a hard-coded
 * default when parsing fails. Three opacity values are held in static fields after the first read,
 * so their setters must update the field and the store together. Some readers combine several keys
 * and write back as they go: autoplay joins a mode code with the last remembered playback state,
 * and ad-banner visibility joins premium status, an automatic opt-out flag and a 30-day opt-out
 * timestamp. getEntryForValue turns a stored code into its display label through two parallel
 * string-array resources.
 */
package com.dorsaza.radarnow;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;

import com.fentavik.lib.AbsSettingsWrapper;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;

/**
 * Every member is static, so callers use the class directly and all of them share one store and
 * the opacity cache fields.
 */
public class SettingsWrapperRadarNow extends AbsSettingsWrapper {
    /**
     * Autoplay mode codes, stored as decimal strings under SETTING_AUTOPLAY_FULLVIEW and
     * SETTING_AUTOPLAY_LOCALVIEW and parsed by isAutoplayLocalView and isAutoplayFullView; a
     * stored code other than 1 or 2 is handled the same as AUTOPLAY_SMART.
     */
    public static final int AUTOPLAY_ALWAYS = 1;
    public static final int AUTOPLAY_NEVER = 2;
    public static final int AUTOPLAY_SMART = 3;

    /**
     * The string values below are the keys the values are persisted under, so changing one means
     * values saved under the old string are no longer read by these accessors.
     */
    public static final String SETTING_LAST_VERSION = "lastVersion";
    public static final String SETTING_LATEST_HELP_VERSION_ON_SERVER = "helpVersionOnServer";
    public static final String SETTING_IS_DRAW_RANGE_RINGS = "drawRangeRings";
    public static final String SETTING_SHOW_RADAR_STATION_LOCATIONS = "showRadarStationLocations";
    public static final String SETTING_BASE_OPACITY = "baseOpacity";
    public static final String SETTING_RADAR_OPACITY = "radarOpacity";
    public static final String SETTING_TOP_OPACITY = "topOpacity";
    public static final String SETTING_FINDME_ON_STARTUP = "findmeOnStartup";
    public static final String SETTING_RADAR_LAYER_SWITCH_INTERVAL = "radarLayerSwitchInterval";
    public static final String SETTING_SHOW_RADAR_STATIONS = "showRadarStations";
    /**
     * The stored key is "showRadarNavigator" although the constant names a playback slider;
     * isShowMapControls and setIsShowMapControls read and write it.
     */
    public static final String SETTING_SHOW_PLAYBACK_SLIDER = "showRadarNavigator";
    public static final String SETTING_LAST_BANNER_ID = "lastBannerId";
    public static final String SETTING_EXISTING_REGISTRATION = "existingRegistration";
    public static final String SETTING_EXISTING_REGISTRATION_TIMESTAMP = "existingRegistrationTimestamp";
    public static final String SETTING_LAST_REGISTERED_LAT = "lastRegisteredLat";
    public static final String SETTING_LAST_REGISTERED_LNG = "lastRegisteredLng";
    public static final String SETTING_REGISTRATION_ATTEMPT_TIMESTAMP = "lastRegistrationAttemptTimestamp";
    public static final String SETTING_REGISTRATION_ID = "registrationId";
    public static final String SETTING_LAST_SENT_GCMRID = "lastSentGcmrid";
    public static final String SETTING_GOOGLE_ACCOUNT_SENT = "googleAccountSent";
    public static final String SETTING_MAX_FRAMES_IN_FULL_VIEW = "maxFramesInFullView";
    public static final String SETTING_AUTOPLAY_FULLVIEW = "autoplayInFullView";
    public static final String SETTING_AUTOPLAY_FULLVIEW_LAST = "autoplayInFullViewLast";
    public static final String SETTING_AUTOPLAY_LOCALVIEW = "autoplayInLocalView";
    public static final String SETTING_AUTOPLAY_LOCALVIEW_LAST = "autoplayInLocalViewLast";
    public static final String SETTING_ZIP_CODE="zipCode";
    public static final String SETTING_ZIP_CODE_SERVER_RESPONSE="zipCodeServerResponse";
    public static final String SETTING_CATEGORY_WARNINGS="categoryWarnings";
    public static final String CATEGORY_RADAR_MAP = "categoryRadarMap";
    public static final String CATEGORY_CACHE = "cache";
    public static final String SETTING_RANGE_RINGS_CATEGORY = "categoryRangeRings";
    public static final String SETTING_EXTRA_CATEGORY = "categoryExtra";
    public static final String SETTING_IS_12H_FORMAT = "timeFormat12h";
    public static final String SETTING_USE_CACHE = "useCache";
    public static final String SETTING_MAP_STATION_ID = "mapStationId";
    /**
     * Latitude is stored under "mapCenterY" and longitude under "mapCenterX".
     */
    public static final String SETTING_MAP_CENTER_LAT = "mapCenterY";
    public static final String SETTING_MAP_CENTER_LNG = "mapCenterX";
    public static final String SETTING_MAP_VERSION = "mapVersion";
    public static final String SETTING_MAP_MARKER_X = "mapMarkerX";
    public static final String SETTING_MAP_MARKER_Y = "mapMarkerY";
    public static final String SETTING_PENDING_PURCHASE_SIGNATURE = "pendingPerchaseSignature";
    public static final String SETTING_PENDING_PURCHASE_DATA = "pendingPerchaseData";
    public static final String SETTING_LAST_TRANSFER_PREMIUM_ACCESS_ORDER = "lastOrderId";
    public static final String SETTING_AD_BANNER_OPTED_OUT_AUTOMATICALLY = "adsBannerOptedOutAutomatically";
    public static final String SETTING_IS_SHOW_AD_BANNER = "showAds";
    public static final String SETTING_OPT_OUT_AD_BANNER_TIMESTAMP = "optOutAdBannerTime";
    public static final String SETTING_FAVORITES = "favorites";
    public static final String SETTING_IS_DRAW_RANGE_RINGS_IN_FREE_MODE = "drawRangeRingsInFreeMode2";
    public static final String SETTING_SHOW_TEMPERATURE_INDICATORS = "showTemperatureIndicators";
    public static final String SETTING_CACHE_STATS = "cacheStats";
    public static final String SETTING_CLEAR_CACHE = "clearCache";
    public static final String SETTING_RANGE_RINGS_SIZE = "rangeRingsSize";
    public static final String SETTING_RANGE_RINGS_COLOR = "rangeRingsColor2";
    public static final String SETTING_TRANSFER_PREMIUM_ACCESS = "restorePremiumAccess";
    public static final String SETTING_ABOUT = "about";
    public static final String SETTING_CONTACT_US = "contactUs";
    public static final String SETTING_SHOW_HIDDEN_CONTROLS_HELP = "showShowHiddenControlsHelp";
    public static final String SETTING_IS_TRAVEL = "isTravel";
    public static final String SETTING_IS_TRAVEL_FORCE_CENTER = "travelForceCenter";
    public static final String SETTING_TRAVEL_POLL_INTERVAL = "travelPollInterval";
    public static final String SETTING_IS_TRAVEL_USE_NETWORK = "travelUseNetwork";
    public static final String SETTING_IS_TRAVEL_USE_GPS = "travelUseGps";
    public static final String SETTING_LOCATION_TIMEOUT = "locationTimeout";
    public static final String SETTING_LOCATION_ACCURACY = "locationAccuracy";
    public static final String SETTING_LOCATION_EXISTS = "locationExists";
    public static final String SETTING_LOCATION_LAT = "locationLatitude";
    public static final String SETTING_LOCATION_LNG = "locationLongitude";
    public static final String SETTING_DEBUG_TRAVEL_EMULATION = "debugTravelEmulation";
    public static final String SETTING_DEBUG_TRAVEL_EMULATION_RESET = "debugTravelResetEmulation";
    public static final String SETTING_DEBUG_TRAVEL_DIRECTION = "debugTravelDirectionText";
    public static final String SETTING_DEBUG_TRAVEL_INTERVAL = "debugTravelIntervalText";
    public static final String SETTING_DEBUG_TRAVEL_STEP = "debugTravelStepText";
    public static final String SETTING_LAST_VACUUM_MS = "debugLastVacuumMs";
    public static final String SETTING_IS_SHOW_EXIT_COMMAND = "showExitCommand";
    public static final String SETTING_RENEW_SUBSCRIPTION = "renewSubscription";
    public static final String SETTING_IS_RENEW = "isRenew";
    public static final String SETTING_WARNING_ENABLED = "warningsEnabled";
    public static final String SETTING_WARNING_EVENTS = "warningEvents";
    public static final String SETTING_WARNING_EVENT_ACTION_ = "warningActionForEvent";
    public static final String SETTING_WARNING_EVENT_SOUND_ = "warningSoundForEvent";
    public static final String SETTING_WARNING_DEFAULT_ACTION = "warningDefaultAction";
    public static final String SETTING_WARNING_SOUNDS = "warningSounds";
    public static final String SETTING_WARNING_SOUNDS_IN_FREE_MODE = "warningSoundsInFreeMode";
    public static final String SETTING_WARNING_RESET_SOUNDS = "warningResetSounds";
    public static final String SETTING_WARNING_RESET_ACTIONS = "warningResetActions";
    public static final String SETTING_WARNING_RESET_SOUNDS_TO_SYSTEM_DEFAULT = "warningResetToSystemDefaultSound";
    public static final String SETTING_WARNING_GCM_IS_WORKING = "warningsWillWork";
    public static final String SETTING_WARNING_INITIALIZATION_ERROR = "warningsInitializationError";
    public static final String SETTING_IS_FULL_VIEW_SCALING = "debugScaleFullViewTiles";

    /**
     * Keys for debug options; the debug-prefixed accessors further down read several of them.
     */
    public static final String DEBUG_PAYMENT_STATUS = "debugPaymentStatus";
    public static final String DEBUG_CACHE_BENCHMARK = "debugCacheBenchmark";
    public static final String DEBUG_IS_USE_SURFACE = "useSurfaceToDrawMap";
    public static final String DEBUG_UNLOCK_CODE = "debugUnlockCode";
    public static final String DEBUG_OVERRIDE_LOCATION = "debugOverrideLocation";
    public static final String DEBUG_STRETCH_SCALE = "debugStretchScale";
    public static final String DEBUG_POOL_SIZE = "debugPoolSize";
    public static final String DEBUG_SHOW_DEBUG_INFO = "debugShowDebugInfo";
    public static final String DEBUG_SHOW_TILE_NUMBERS = "debugShowTileNumbers";
    public static final String DEBUG_FORCE_PREMIUM_MODE = "debugForcePremiumMode";
    public static final String DEBUG_FORCE_FREE_MODE = "debugForceFreeMode";
    public static final String DEBUG_FORCE_REGISTRATION = "debugForceRegistration";
    public static final String DEBUG_SERVER_DIAGNOSTICS = "debugServerDiagnostics";
    public static final String DEBUG_SAVE_CACHE_NATIVE = "debugSaveNativeCache";
    public static final String DEBUG_OVERRIDE_SERVER_NUMBER = "debugOverrideServer";

    public static final String SETTING_LAST_ASSIGNED_GCMRID = "lastAssignedGcmrid";
    public static final String SETTING_RADAR_LAYER_SWITCH_INTERVAL_LAST = "radarLayerSwitchIntervalLast";

    /**
     * -1 marks "not loaded yet"; because the check is for any negative number, a negative stored
     * value would not stay cached and would be re-read on every call.
     */
    static int _baseOpacityCache = -1;
    /**
     * Loads from the store once, default 210, and then serves the cached field; a write made
     * straight through saveSetting with this key, bypassing setBaseOpacity, would not be seen
     * until the process restarts.
     */
    public static int getBaseOpacity() {
        if (_baseOpacityCache<0) {
            _baseOpacityCache = getSettingInt(SETTING_BASE_OPACITY, 210);
        }
        return _baseOpacityCache;
    }
    /**
     * Updates the cache before persisting, so later getBaseOpacity calls return the new value
     * without reading the store.
     */
    public static void setBaseOpacity(int i) {
        _baseOpacityCache = i;
        saveSetting(SETTING_BASE_OPACITY, i);
    }
    /**
     * Same lazy-cache pattern as the base opacity, with a default of 255.
     */
    static int _radarOpacityCache = -1;
    public static int getRadarOpacity() {
        if (_radarOpacityCache<0) {
            _radarOpacityCache = getSettingInt(SETTING_RADAR_OPACITY, 255);
        }
        return _radarOpacityCache;
    }
    public static void setRadarOpacity(int i) {
        _radarOpacityCache = i;
        saveSetting(SETTING_RADAR_OPACITY, i);
    }
    /**
     * Same lazy-cache pattern again, default 255; setTopOpacity must be used for writes to keep
     * the field in step.
     */
    static int _topOpacityCache = -1;
    public static int getTopOpacity() {
        if (_topOpacityCache<0) {
            _topOpacityCache = getSettingInt(SETTING_TOP_OPACITY, 255);
        }
        return _topOpacityCache;
    }
    public static void setTopOpacity(int i) {
        _topOpacityCache = i;
        saveSetting(SETTING_TOP_OPACITY, i);
    }

    /**
     * Defaults to true when the key has never been written.
     */
    public static boolean isFindmeOnStartup() {
        return getSettingBool(SETTING_FINDME_ON_STARTUP, true);
    }

    public static void setIsFindmeOnStartup(boolean is) {
        saveSetting(SETTING_FINDME_ON_STARTUP, is);
    }

    /**
     * Returns an empty string when no zip code has been saved.
     */
    public static String getZipcode() {
        return getSettingString(SETTING_ZIP_CODE, "");
    }

    public static void setZipcode(String s) {
        saveSetting(SETTING_ZIP_CODE, s);
    }

    public static String getZipcodeServerResponse() {
        return getSettingString(SETTING_ZIP_CODE_SERVER_RESPONSE, "");
    }

    public static void setZipcodeServerResponse(String s) {
        saveSetting(SETTING_ZIP_CODE_SERVER_RESPONSE, s);
    }

    /**
     * Defaults to -90 when unset; stored as a float.
     */
    public static float getMapCenterLng() {
        return getSettingFloat(SETTING_MAP_CENTER_LNG, -90);
    }

    /**
     * Narrows the double to float, keeping roughly seven significant digits, so -90.123456789 is
     * saved as about -90.12346.
     */
    public static void setMapCenterLng(double l) {
        saveSetting(SETTING_MAP_CENTER_LNG, (float) l);
    }

    /**
     * Defaults to 35 when unset; setMapCenterLat narrows to float in the same way.
     */
    public static float getMapCenterLat() {
        return getSettingFloat(SETTING_MAP_CENTER_LAT, 35);
    }

    public static void setMapCenterLat(double l) {
        saveSetting(SETTING_MAP_CENTER_LAT, (float) l);
    }

    public static String getStationId() {
        return getSettingString(SETTING_MAP_STATION_ID, "");
    }

    public static void setMapStationId(String s) {
        saveSetting(SETTING_MAP_STATION_ID, s);
    }

    /**
     * Stored as a string and parsed as an int; an unset key yields "1000", and unparseable text or
     * a number outside int range leaves the 1000 fallback.
     */
    public static long getRadarLayerSwitchInterval() {
        String s = getSettingString(SETTING_RADAR_LAYER_SWITCH_INTERVAL, String.valueOf(1000L));
        long interval = 1000;
        try {
            interval = (int) Integer.parseInt(s);
        } catch (Exception e) {
        }
        return interval;
    }

    /**
     * Same parsing as getRadarLayerSwitchInterval but with 2000 as both the stored default and the
     * fallback.
     */
    public static long getRadarLayerSwitchIntervalLast() {
        String s = getSettingString(SETTING_RADAR_LAYER_SWITCH_INTERVAL_LAST, String.valueOf(2000L));
        long interval = 2000;
        try {
            interval = (int) Integer.parseInt(s);
        } catch (Exception e) {
        }
        return interval;
    }

    public static boolean isShowRadarStations() {
        return getSettingBool(SETTING_SHOW_RADAR_STATIONS, true);
    }

    public static void setShowRadarStations(boolean is) {
        saveSetting(SETTING_SHOW_RADAR_STATIONS, is);
    }

    public static boolean isShowMapControls() {
        return getSettingBool(SETTING_SHOW_PLAYBACK_SLIDER, true);
    }

    public static void setIsShowMapControls(boolean show) {
        saveSetting(SETTING_SHOW_PLAYBACK_SLIDER, show);
    }

    /**
     * Picks the full-view or local-view autoplay rule from the flag.
     */
    public static boolean isAutoplay(boolean isFullViewScale) {
        return isFullViewScale ? isAutoplayFullView() : isAutoplayLocalView();
    }

    /**
     * Parses the local-view mode code, defaulting to AUTOPLAY_SMART; for example stored "1" gives
     * true, "2" gives false, and "3", "7" or non-numeric text fall through to the remembered
     * state.
     */
    public static boolean isAutoplayLocalView() {
        int autoplay = AUTOPLAY_SMART;
        String s = getSettingString(SETTING_AUTOPLAY_LOCALVIEW, String.valueOf(autoplay));
        try {
            autoplay = Integer.parseInt(s);
        } catch (Exception e) {
        }

        boolean isAutoplay;
        switch (autoplay) {
            case AUTOPLAY_ALWAYS: isAutoplay = true; break;
            case AUTOPLAY_NEVER: isAutoplay = false; break;
            // In smart mode, and for any unknown code, the result is the last state saved by
            // setAutoplayLocalView, defaulting to true.
            case AUTOPLAY_SMART: default: isAutoplay = getSettingBool(SETTING_AUTOPLAY_LOCALVIEW_LAST, true); break;
        }
        return isAutoplay;
    }

    /**
     * Writes only the remembered state, not the mode, so it changes isAutoplayLocalView's result
     * only while the mode is smart or unrecognized.
     */
    public static void setAutoplayLocalView(boolean isAutoplay) {
        saveSetting(SETTING_AUTOPLAY_LOCALVIEW_LAST, isAutoplay);
    }

    /**
     * Same decoding as the local view, except the smart/default branch goes through
     * isFullViewPlayback, whose default is false rather than true.
     */
    public static boolean isAutoplayFullView() {
        int autoplay = AUTOPLAY_SMART;
        String s = getSettingString(SETTING_AUTOPLAY_FULLVIEW, String.valueOf(autoplay));
        try {
            autoplay = Integer.parseInt(s);
        } catch (Exception e) {
        }

        boolean isAutoplay;
        switch (autoplay) {
            case AUTOPLAY_ALWAYS: isAutoplay = true; break;
            case AUTOPLAY_NEVER: isAutoplay = false; break;
            case AUTOPLAY_SMART: default: isAutoplay = isFullViewPlayback(); break;
        }
        return isAutoplay;
    }

    /**
     * Last remembered full-view playback state, false until setAutoplayFullView writes it.
     */
    public static boolean isFullViewPlayback() {
        return getSettingBool(SETTING_AUTOPLAY_FULLVIEW_LAST, false);
    }

    /**
     * Like setAutoplayLocalView, affects isAutoplayFullView only in smart or unrecognized mode.
     */
    public static void setAutoplayFullView(boolean isAutoplay) {
        saveSetting(SETTING_AUTOPLAY_FULLVIEW_LAST, isAutoplay);
    }

    /**
     * The stored default is an empty string, which fails to parse, so an unset key returns 0, as
     * does any non-numeric text.
     */
    public static int maxFramesInFullView() {
        String s = getSettingString(SETTING_MAX_FRAMES_IN_FULL_VIEW, "");
        int max = 0;
        try {
            max = Integer.parseInt(s);
        } catch (Exception e) {
        }
        return max;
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
     * True whenever the stored string differs from the current one, including when nothing has
     * been stored yet and the current version string is non-empty; setLastVersion records the
     * current one so the next check returns false.
     */
    public static boolean isLastVersionChanged() {
        String version = getSettingString(SETTING_LAST_VERSION, "");
        String currentVersion = Rx.about().appVersionFull();
        return ! TextUtils.equals(version, currentVersion);
    }

    public static void setLastVersion() {
        String version = Rx.about().appVersionFull();
        saveSetting(SETTING_LAST_VERSION, version);
    }

    public static String getHelpVersionOnServer() {
        return getSettingString(SETTING_LATEST_HELP_VERSION_ON_SERVER, "");
    }

    public static void setHelpVersionOnServer(String version) {
        saveSetting(SETTING_LATEST_HELP_VERSION_ON_SERVER, version);
    }

    /**
     * Works out whether to show the ad banner and persists the outcome as a side effect, so each
     * call may write up to three keys.
     */
    public static boolean isShowAdBanner() {
        boolean showAds = getSettingBool(SETTING_IS_SHOW_AD_BANNER, true);
        boolean isAdsBannerOptedOutAutomatically = getSettingBool(SETTING_AD_BANNER_OPTED_OUT_AUTOMATICALLY, false);

        boolean changed;
        // On premium, the first call while the automatic flag is still false hides the banner,
        // sets the flag and clears the opt-out timestamp; later premium calls return whatever is
        // stored under SETTING_IS_SHOW_AD_BANNER.
        if (UpgradeManager.isPremium()) {
            changed = ! isAdsBannerOptedOutAutomatically;
            if (changed) {
                saveSetting(SETTING_IS_SHOW_AD_BANNER, false);
                saveSetting(SETTING_AD_BANNER_OPTED_OUT_AUTOMATICALLY, true);
                // Passing true stores 0, so if premium later lapses the 30-day window counts as
                // long expired and the non-premium branch shows the banner again.
                setOptOutTimestamp(true); // reset
                showAds = false;
            }
        } else {
            // Clearing the flag on every non-premium call lets the premium branch hide the banner
            // again if premium returns.
            saveSetting(SETTING_AD_BANNER_OPTED_OUT_AUTOMATICALLY, false);
            long current = System.currentTimeMillis();
            // A stored "hidden" state is honored only inside the opt-out window; for example a
            // timestamp of 0 gives an elapsed time equal to the current epoch milliseconds, far
            // beyond 30 days, so ads reappear.
            if(! showAds) {
                // check opt-out timestamp: ads stay hidden for 30 days
                long elapsed = current - getAdBannerOptOutTimestamp();
                // 30 days is 2,592,000,000 ms; the L suffix keeps the product in long arithmetic,
                // since in int it would exceed 2,147,483,647 and overflow. A timestamp in the
                // future gives elapsed <= 0 and also counts as not recent.
                boolean isRecent = elapsed > 0 && elapsed < 30L * 24 * 60 * 60 * 1000;
                if(isRecent) {
                    showAds = false;
                } else {
                    showAds = true;
                }
            }
            // Re-reads the stored flag with the same default true and writes only when the
            // computed result differs from it.
            changed = showAds != getSettingBool(SETTING_IS_SHOW_AD_BANNER, true);
            if(changed) {
                saveSetting(SETTING_IS_SHOW_AD_BANNER, showAds);
            }
        }
        return showAds;
    }

    public static long getAdBannerOptOutTimestamp() {
        return getSettingLong(SETTING_OPT_OUT_AD_BANNER_TIMESTAMP, 0);
    }

    /**
     * true stores 0, which isShowAdBanner treats as an expired opt-out; false stores the current
     * time, starting a new 30-day window.
     */
    public static void setOptOutTimestamp(boolean lateDate) {
        if(lateDate) saveSetting(SETTING_OPT_OUT_AD_BANNER_TIMESTAMP, 0L);
        else saveSetting(SETTING_OPT_OUT_AD_BANNER_TIMESTAMP, System.currentTimeMillis());
    }

    public static String getExistingRegistration() {
        return getSettingString(SETTING_EXISTING_REGISTRATION, "");
    }

    /**
     * Always stamps the current time alongside the value, so getExistingRegistrationTimestamp
     * reflects the latest write.
     */
    public static void setExistingRegistration(String value) {
        saveSetting(SETTING_EXISTING_REGISTRATION, value);
        setExistingRegistrationTimestamp(System.currentTimeMillis());
    }

    public static long getExistingRegistrationTimestamp() {
        // Clamps a stored time that lies ahead of the current clock down to now; an unset key
        // returns 0.
        long timestamp = getSettingLong(SETTING_EXISTING_REGISTRATION_TIMESTAMP, 0);
        return Math.min(timestamp, System.currentTimeMillis());
    }

    public static void setExistingRegistrationTimestamp(long timestamp) {
        saveSetting(SETTING_EXISTING_REGISTRATION_TIMESTAMP, timestamp);
    }

    public static long getLastRegistrationAttemptTimestamp() {
        return getSettingLong(SETTING_REGISTRATION_ATTEMPT_TIMESTAMP, 0);
    }

    public static void setLastRegistrationAttemptTimestamp(long timestamp) {
        saveSetting(SETTING_REGISTRATION_ATTEMPT_TIMESTAMP, timestamp);
    }

    public static String getSavedRegistrationIdForDevicesWithoutAndroidId() {
        return getSettingString(SETTING_REGISTRATION_ID, "");
    }

    public static void setSavedRegistrationIdForDevicesWithoutAndroidId(String registrationId) {
        saveSetting(SETTING_REGISTRATION_ID, registrationId);
    }

    public static String getLastBannerId() {
        return getSettingString(SETTING_LAST_BANNER_ID, "");
    }

    public static void setLastBannerId(String bannerId) {
        saveSetting(SETTING_LAST_BANNER_ID, bannerId);
    }

    /**
     * Driver mode is stored under the "isTravel" key, default false.
     */
    public static boolean isDriverMode() {
        return getSettingBool(SETTING_IS_TRAVEL, false);
    }

    public static void setDriverMode(boolean is) {
        saveSetting(SETTING_IS_TRAVEL, is);
    }

    public static boolean isTravelForceCenter() {
        return getSettingBool(SETTING_IS_TRAVEL_FORCE_CENTER, false);
    }

    @Deprecated
    public static int getTravelPollInterval() {
        // Default "0"; unparseable text also yields 0.
        String pollIntervalSeconds = getSettingString(SETTING_TRAVEL_POLL_INTERVAL, "0");
        int pollInterval = 0;
        try {
            pollInterval = Integer.parseInt(pollIntervalSeconds);
        } catch (Exception e) {
        }
        return pollInterval;
    }

    @Deprecated
    public static boolean isTravelUseNetwork() {
        return getSettingBool(SETTING_IS_TRAVEL_USE_NETWORK, false);
    }

    @Deprecated
    public static boolean isTravelUseGPS() {
        return getSettingBool(SETTING_IS_TRAVEL_USE_GPS, true);
    }

    public static boolean isTravelEmulation() {
        return getSettingBool(SETTING_DEBUG_TRAVEL_EMULATION, false);
    }

    /**
     * An unset key parses the "30" default to 30; only stored text that fails to parse falls back
     * to 1.
     */
    public static double debugTravelDirection() {
        String s = getSettingString(SETTING_DEBUG_TRAVEL_DIRECTION, "30");
        double d = 1;
        try {
            d = Double.parseDouble(s);
        } catch (Exception e) {
        }
        return d;
    }

    /**
     * Default and fallback are both 1.
     */
    public static long debugTravelInterval() {
        String s = getSettingString(SETTING_DEBUG_TRAVEL_INTERVAL, "1");
        long d = 1;
        try {
            d = Long.parseLong(s);
        } catch (Exception e) {
        }
        return d;
    }

    /**
     * Default and fallback are both 0.1.
     */
    public static double debugTravelStep() {
        String s = getSettingString(SETTING_DEBUG_TRAVEL_STEP, "0.1");
        double d = 0.1;
        try {
            d = Double.parseDouble(s);
        } catch (Exception e) {
        }
        return d;
    }

    /**
     * Splits the debug step along the direction in degrees, with 0 meaning a pure latitude change
     * and 90 a pure longitude change; with the defaults, step 0.1 at 30 degrees gives 0.1 × sin
     * 30° = 0.05.
     */
    public static double debugTravelLng() {
        double lng = debugTravelStep() * Math.sin(Math.toRadians(debugTravelDirection()));
        return lng;
    }

    /**
     * Latitude component of the same step; with the defaults, 0.1 × cos 30° ≈ 0.0866.
     */
    public static double debugTravelLat() {
        double lat = debugTravelStep() * Math.cos(Math.toRadians(debugTravelDirection()));
        return lat;
    }

    /**
     * Default 15 * 1000 = 15000, which also stays as the result when the stored text does not
     * parse.
     */
    public static int getLocationTimeout() {
        int interval = 15 * 1000;
        String s = getSettingString(SETTING_LOCATION_TIMEOUT, String.valueOf(interval));
        try {
            interval = Integer.parseInt(s);
        } catch (Exception e) {
        }
        return interval;
    }

    public static boolean isShowExitCommand() {
        return getSettingBool(SETTING_IS_SHOW_EXIT_COMMAND, false);
    }

    public static void setShowExitCommand(boolean is) {
        saveSetting(SETTING_IS_SHOW_EXIT_COMMAND, is);
    }

    /**
     * Reads the debug flag through Settings.isDebug() rather than the inherited store that the
     * other accessors use.
     */
    public static boolean isDebug() {
        return Settings.isDebug().get();
    }

    public static void setIsDebug(boolean is) {
        Settings.isDebug().set(is);
    }

    /**
     * Needs both the debug flag and the show-debug-info key; either one being false hides the
     * info.
     */
    public static boolean debugIsShowDebugInfo() {
        return SettingsWrapperRadarNow.isDebug() && SettingsWrapperRadarNow.getSettingBool(DEBUG_SHOW_DEBUG_INFO, false);
    }

    public static boolean debugIsSaveCacheNative() {
        return SettingsWrapperRadarNow.getSettingBool(DEBUG_SAVE_CACHE_NATIVE, true);
    }

    public static boolean debugIsShowTileNumbers() {
        return SettingsWrapperRadarNow.getSettingBool(DEBUG_SHOW_TILE_NUMBERS, false);
    }

    public static boolean debugIsPaidMode() {
        return SettingsWrapperRadarNow.getSettingBool(DEBUG_FORCE_PREMIUM_MODE, false);
    }

    public static String debugOverrideLocation() {
        return SettingsWrapperRadarNow.getSettingString(DEBUG_OVERRIDE_LOCATION, "");
    }

    /**
     * Default "1.0" and fallback 1.
     */
    public static float debugStretchMap() {
        String s = SettingsWrapperRadarNow.getSettingString(DEBUG_STRETCH_SCALE, "1.0");
        float f = 1;
        try {
            f = Float.parseFloat(s);
        } catch (Exception e) {
        }
        return f;
    }

    /**
     * Defaults to true when the key has never been written.
     */
    public static boolean isFullViewScaling() {
        boolean isScale = SettingsWrapperRadarNow.getSettingBool(SETTING_IS_FULL_VIEW_SCALING, true);
        return isScale;
    }

    /**
     * -1 when the key is unset (empty string) or not a number.
     */
    public static int debugOverrideServerId() {
        String s = getSettingString(DEBUG_OVERRIDE_SERVER_NUMBER, "");
        int num = -1;
        try {
            num = Integer.parseInt(s);
        } catch (Exception e) {
        }
        return num;
    }

    /**
     * The setting is a comma-separated list of integers indexed by position; for example "4,8,16"
     * with index 1 gives 8, while index 3, a negative index, or an entry such as " 8" with a space
     * (parse fails) gives defaultValue.
     */
    public static int debugGetPoolSize(int index, int defaultValue) {
        int size = defaultValue;
        // An unset key gives "", which splits to one empty element, so index 0 fails to parse and
        // defaultValue is returned.
        String list = getSettingString(DEBUG_POOL_SIZE, "");
        try {
            String[] sizes = list.split(",");
            if(sizes != null && sizes.length > index && index >=0) {
                String s = sizes[index];
                size = Integer.parseInt(s);
            }
        } catch (Exception e) {
        }
        return size;
    }

    public static boolean isUseSurfaceToDrawMap() {
        return getSettingBool(DEBUG_IS_USE_SURFACE, false);
    }

    public static String getMapVersion() {
        return getSettingString(SETTING_MAP_VERSION, "");
    }

    public static void setMapVersion(String value) {
        saveSetting(SETTING_MAP_VERSION, value);
    }


    public static String getLastTransferPremiumAccessOrderId() {
        return getSettingString(SETTING_LAST_TRANSFER_PREMIUM_ACCESS_ORDER, "");
    }

    public static void setLastTransferPremiumAccessOrderId(String orderId) {
        saveSetting(SETTING_LAST_TRANSFER_PREMIUM_ACCESS_ORDER, orderId);
    }

    public static String getPendingPurchaseData() {
        return getSettingString(SETTING_PENDING_PURCHASE_DATA, "");
    }

    public static void setPendingPurchaseData(String data) {
        saveSetting(SETTING_PENDING_PURCHASE_DATA, data);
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

    public static void setIsDrawRangeRings(boolean is) {
        saveSetting(SETTING_IS_DRAW_RANGE_RINGS, is);
    }

    /**
     * The color is kept as the decimal string of its int value; an unset key or unparseable text
     * yields Color.BLACK.
     */
    public static int getRangeRingsColor() {
        String color = getSettingString(SETTING_RANGE_RINGS_COLOR, String.valueOf(Color.BLACK));
        int colorInt = Color.BLACK;
        try {
            colorInt = Integer.parseInt(color);
        } catch (Exception e) {
        }
        return colorInt;
    }

    public static void setRangeRingsColor(int color) {
        saveSetting(SETTING_RANGE_RINGS_COLOR, color);
    }

    /**
     * Maps the stored size code "1" or "2" to 0 or 1; anything else, for example "3" (giving 2) or
     * non-numeric text, falls back to 0.
     */
    public static int getRangeRingSelection() {
        int defaultId = 0;
        String value = getSettingString(SettingsWrapperRadarNow.SETTING_RANGE_RINGS_SIZE, "1");
        int radiusMode = defaultId;
        try {
            radiusMode = Integer.parseInt(value) - 1;
        } catch (Exception e) {
        }
        if(radiusMode < 0 || radiusMode > 1) radiusMode = defaultId;
        return radiusMode;
    }

    public static String getFavorites() {
        return getSettingString(SETTING_FAVORITES, "");
    }

    public static void setFavorites(String favorites) {
        saveSetting(SETTING_FAVORITES, favorites);
    }

    public static boolean isShowTemperatureMap() {
        return getSettingBool(SETTING_SHOW_TEMPERATURE_INDICATORS, true);
    }

    public static boolean isShowHiddenControlsHelp() {
        return getSettingBool(SETTING_SHOW_HIDDEN_CONTROLS_HELP, true);
    }

    public static void setShowHiddenControlsHelp(boolean show) {
        saveSetting(SETTING_SHOW_HIDDEN_CONTROLS_HELP, show);
    }

    public static boolean isRenew() {
        return getSettingBool(SETTING_IS_RENEW, false);
    }

    public static void setIsRenew(boolean is) {
        saveSetting(SETTING_IS_RENEW, is);
    }

    public static String getGCMRegId() {
        return getSettingString(SettingsWrapperRadarNow.SETTING_LAST_ASSIGNED_GCMRID, "");
    }

    public static void setGCMRegId(String id) {
        saveSetting(SettingsWrapperRadarNow.SETTING_LAST_ASSIGNED_GCMRID, id);
    }

    /**
     * Removes the key entirely, so getGCMRegId returns its "" default afterward.
     */
    public static void clearGCMRegId() {
        removeSetting(SettingsWrapperRadarNow.SETTING_LAST_ASSIGNED_GCMRID);
    }

    /**
     * Converts the int code to its decimal string and delegates to the String overload.
     */
    public static String getEntryForValue(int valuesResourceId, int entriesResourceId, int value) {
        return getEntryForValue(valuesResourceId, entriesResourceId, String.valueOf(value));
    }

    /**
     * The two arrays are parallel: the label at the index of the first value equal to codeValue is
     * returned; for example values {"1","2","3"} with entries {"Always","Never","Smart"} and code
     * "2" give "Never".
     */
    public static String getEntryForValue(int valuesResourceId, int entriesResourceId, String codeValue) {
        Resources res = ThisApp.context().getResources();
        final String[] values = res.getStringArray(valuesResourceId);
        final String[] entries = res.getStringArray(entriesResourceId);
        // If the arrays differ in length, or no value matches, the result is an empty string.
        if(values.length == entries.length)  {
            int i = 0;
            for(String s : values) {
                if(TextUtils.equals(s, codeValue)) return entries[i];
                i++;
            }
        }
        return "";
    }
}
