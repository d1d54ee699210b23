/*
 * Key strings under which settings are stored and read; RadarNowSettings implements this interface
 * and uses them unqualified in initialize and getSettingsDump. The stored key is the string value,
 * not the constant name, so changing a value makes the code look up previously saved data under a
 * different key.
 */
package com.dorsaza.radarnow.core.settings;

public interface SettingConsts {

    public static final String SETTING_ALLOW_BITMAP_REUSE = "allowBitmapReuse";
    public static final String SETTING_SCALE_TILES_TO_DPI = "scaleTilesToDpi";
    public static final String SETTING_LAST_GCM_REG_STATUS = "lastGCMRegStatus";
    public static final String SETTING_FORCE_REGISTER_AT_ALERT_API = "forceRegisterAtAlertAPI";
    /**
     * Two separate keys: SETTING_AUTOPLAY is only dumped by getSettingsDump, while this Last
     * variant backs the autoplayLast property.
     */
    public static final String SETTING_AUTOPLAY_LAST = "autoplayInLocalViewLast";
    public static final String SETTING_AUTOPLAY = "autoplayInLocalView";
    public static final String SETTING_SNAP_TO_WEATHER_STATIONS = "snapToWeatherStations";
    /**
     * The key actually stored is "isMapDarkMode"; code that uses this constant reads and writes
     * that string.
     */
    public static final String SETTING_IS_OLD_MQ_MAP = "isMapDarkMode";

    public static final String SETTING_BASE_OPACITY = "baseOpacity";
    public static final String SETTING_BASE_OPACITY_DAY = "baseOpacityDay";
    public static final String SETTING_BASE_OPACITY_NIGHT = "baseOpacityNight";
    public static final String SETTING_RADAR_OPACITY = "radarOpacity";
    public static final String SETTING_TOP_OPACITY = "topOpacity";
    public static final String SETTING_COUNTY_OPACITY = "countyOpacity";

    /**
     * The value uses singular "favorite" while the property name is plural; only the value matters
     * for storage.
     */
    public static final String SETTING_FAVORITE_LAYER_VISIBLE = "favoriteLayerVisible";
    public static final String SETTING_SHOW_TEMPERATURE_INDICATORS = "showTemperatureIndicators";
    public static final String SETTING_IS_STRETCH_TO_FIX_PROJECTION = "isStretchToFixProjection";

    public static final String SETTING_RANGE_RINGS_LINE_STYLE = "rangeRingsLineStyle";
    /**
     * Line styles are kept and compared as strings, "1" for dashed and "2" for solid, not as
     * integers.
     */
    public static final String SETTING_RANGE_RINGS_LINE_STYLE_DASHED = "1";
    public static final String SETTING_RANGE_RINGS_LINE_STYLE_SOLID = "2";

    public static final String SETTING_GROUND_LAYER_OVERRIDE = "groundLayerOverride";
    /** Base address (e.g. http://127.0.0.1:8123) that every server request is sent to instead; empty for none. */
    public static final String SETTING_SERVER_OVERRIDE = "serverOverride";
}
