/*
 * Declares typed setting properties, and in initialize binds each one to its key from
 * SettingConsts, with a default, through SettingsCore.settingOfProperty. overrideUrl rewrites
 * outgoing URLs when the serverOverride property holds a base address, reading that property
 * afresh on every call. getSettingsDump gathers selected stored settings, the two saved locations,
 * the Play Services version and both subscription statuses into one diagnostic string.
 */
package com.dorsaza.radarnow.core.settings;

import android.text.TextUtils;

import com.fentavik.lib.properties.Properties;
import com.fentavik.lib.properties.SettingsCore;
import com.fentavik.lib.properties.StringProperty;
import com.dorsaza.radarnow.api.networking.RegistrationManager;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.consts.ClientConsts;
import com.dorsaza.radarnow.ui.AboutUI;

import java.util.ArrayList;
import java.util.List;

public class RadarNowSettings extends SettingsCore implements SettingConsts, ClientConsts {

    /**
     * Only these first two fields get a value in their constructor; initialize passes the same
     * true again as the default.
     */
    public final Properties.BooleanProperty allowBitmapReuse = new Properties.BooleanProperty(true);
    public final Properties.BooleanProperty scaleTilesToDpi = new Properties.BooleanProperty(true);
    public final StringProperty lastGCMRegStatus = new StringProperty();
    public final Properties.BooleanProperty forceRegisterAtAlertAPI = new Properties.BooleanProperty();
    public final Properties.BooleanProperty autoplayLast = new Properties.BooleanProperty();
    public final Properties.BooleanProperty snapToWeatherStations = new Properties.BooleanProperty();
    public final Properties.IntegerProperty baseOpacity = new Properties.IntegerProperty();
    public final Properties.IntegerProperty baseOpacityDay = new Properties.IntegerProperty();
    public final Properties.IntegerProperty baseOpacityNight = new Properties.IntegerProperty();
    public final Properties.IntegerProperty radarOpacity = new Properties.IntegerProperty();
    public final Properties.IntegerProperty topOpacity = new Properties.IntegerProperty();
    public final Properties.IntegerProperty countyOpacity = new Properties.IntegerProperty();
    public final Properties.BooleanProperty favoritesLayerVisible = new Properties.BooleanProperty();
    public final Properties.BooleanProperty isStretchToFixProjection = new Properties.BooleanProperty();
    public final StringProperty rangeRingsLineStyle = new StringProperty();
    public final StringProperty groundLayerOverride = new StringProperty();
    public final StringProperty serverOverride = new StringProperty();

    public void initialize() {
        settingOfProperty(allowBitmapReuse, SETTING_ALLOW_BITMAP_REUSE, true);
        // The default follows the density held in AboutUI.screenDpi at the moment initialize runs:
        // 320 gives true, 160 gives false.
        settingOfProperty(scaleTilesToDpi, SETTING_SCALE_TILES_TO_DPI, AboutUI.screenDpi >= 200);
        settingOfProperty(lastGCMRegStatus, SETTING_LAST_GCM_REG_STATUS, "");
        settingOfProperty(forceRegisterAtAlertAPI, SETTING_FORCE_REGISTER_AT_ALERT_API, true);
        settingOfProperty(autoplayLast, SETTING_AUTOPLAY_LAST, true);
        settingOfProperty(snapToWeatherStations, SETTING_SNAP_TO_WEATHER_STATIONS, true);
        // Opacity defaults: 210 for the base, day base and radar layers, 64 for the night base,
        // 255 for top and county.
        settingOfProperty(baseOpacity, SETTING_BASE_OPACITY, 210);
        settingOfProperty(baseOpacityDay, SETTING_BASE_OPACITY_DAY, 210);
        settingOfProperty(baseOpacityNight, SETTING_BASE_OPACITY_NIGHT, 64);
        settingOfProperty(radarOpacity, SETTING_RADAR_OPACITY, 210);
        settingOfProperty(topOpacity, SETTING_TOP_OPACITY, 255);
        settingOfProperty(countyOpacity, SETTING_COUNTY_OPACITY, 255);
        settingOfProperty(favoritesLayerVisible, SETTING_FAVORITE_LAYER_VISIBLE, true);
        settingOfProperty(isStretchToFixProjection, SETTING_IS_STRETCH_TO_FIX_PROJECTION, true);
        // Default is dashed, stored as "1"; solid is "2".
        settingOfProperty(rangeRingsLineStyle, SETTING_RANGE_RINGS_LINE_STYLE, SETTING_RANGE_RINGS_LINE_STYLE_DASHED);
        // An empty string means no override; overrideUrl tests for it with TextUtils.isEmpty.
        settingOfProperty(groundLayerOverride, SETTING_GROUND_LAYER_OVERRIDE, "");
        settingOfProperty(serverOverride, SETTING_SERVER_OVERRIDE, "");
    }

    /**
     * With serverOverride set, https://host/path?query is sent as <override>/host/path?query;
     * without it the URL stays as it is. Every place that opens a connection passes its URL here.
     */
    public static String overrideUrl(String url) {
        String override = RadarNow.core().settings().serverOverride.get();
        // A null URL gives -1 and is returned as null. A URL without "://" is also returned
        // unchanged, as is every URL while the override is empty.
        int scheme = url == null ? -1 : url.indexOf("://");
        if (TextUtils.isEmpty(override) || scheme < 0)
            return url;
        return override + "/" + url.substring(scheme + 3);
    }

    /**
     * Every entry, each "\n" included, is its own list element, so after joining with ", " a line
     * break shows up as ", \n, " between groups. The keys passed here as literals must stay equal
     * to the keys the settings are stored under.
     */
    public static String getSettingsDump() {
        List<String> dump = new ArrayList<String>();
        dump.add("Last App Location: " + Settings.lastKnownAppLocation().get());
        dump.add("\n");
        dump.add("Last Registered Location: " + Settings.lastRegisteredLocation().get());
        dump.add("\n");
        SettingsWrapperRadarNow.dumpSettingBool(dump, "isVisibleLocationIndicator");
        SettingsWrapperRadarNow.dumpSettingBool(dump, "findmeOnStartup");
        dump.add("\n");
        SettingsWrapperRadarNow.dumpSettingBool(dump, "lockCompositeMode");
        dump.add("\n");
        SettingsWrapperRadarNow.dumpSettingString(dump, "zipCode");
        SettingsWrapperRadarNow.dumpSettingString(dump, "debugOverrideLocation");
        SettingsWrapperRadarNow.dumpSettingString(dump, "locationTimeout");
        SettingsWrapperRadarNow.dumpSettingBool(dump, "showExitCommand");
        dump.add("\n");
        SettingsWrapperRadarNow.dumpSettingInt(dump, "radarProduct");
        dump.add("\n");
        // Legend for the integer printed by the radarProduct entry above; it must match the
        // numbering that setting uses.
        dump.add("product: [0=shortRange, 1=longRange, 2=composite, 3=velocityStormRelative, 4=velocityBase, 5=rainfall1hour, 6=rainfallTotal]");
        dump.add("\n");
        SettingsWrapperRadarNow.dumpSettingBool(dump, "showRadarNavigator");
        SettingsWrapperRadarNow.dumpSettingString(dump, SETTING_AUTOPLAY);
        dump.add("\n");
        SettingsWrapperRadarNow.dumpSettingString(dump, "radarLayerSwitchInterval");
        SettingsWrapperRadarNow.dumpSettingString(dump, "radarLayerSwitchIntervalLast");
        SettingsWrapperRadarNow.dumpSettingString(dump, "maxFramesInFullView");
        dump.add("\n");
        SettingsWrapperRadarNow.dumpSettingBool(dump, "timeFormat12h");
        SettingsWrapperRadarNow.dumpSettingBool(dump, "showRadarStations");
        SettingsWrapperRadarNow.dumpSettingBool(dump, "showAds");
        dump.add("\n");
        SettingsWrapperRadarNow.dumpSettingBool(dump, "isTravel");
        SettingsWrapperRadarNow.dumpSettingString(dump, "travelPollInterval");
        SettingsWrapperRadarNow.dumpSettingBool(dump, "travelForceCenter");
        SettingsWrapperRadarNow.dumpSettingBool(dump, "travelUseGps");
        SettingsWrapperRadarNow.dumpSettingBool(dump, "travelUseNetwork");
        dump.add("\n");
        SettingsWrapperRadarNow.dumpSettingBool(dump, "drawRangeRings");
        SettingsWrapperRadarNow.dumpSettingString(dump, "rangeRingsSize");
        SettingsWrapperRadarNow.dumpSettingString(dump, "rangeRingsColorLight");
        SettingsWrapperRadarNow.dumpSettingString(dump, "rangeRingsColorDark");
        dump.add("\n");
        SettingsWrapperRadarNow.dumpSettingBool(dump, SETTING_ALLOW_BITMAP_REUSE);
        SettingsWrapperRadarNow.dumpSettingBool(dump, SETTING_SCALE_TILES_TO_DPI);
        SettingsWrapperRadarNow.dumpSettingBool(dump, SETTING_SNAP_TO_WEATHER_STATIONS);
        dump.add("\n");
        SettingsWrapperRadarNow.dumpSettingInt(dump, SETTING_BASE_OPACITY_DAY);
        SettingsWrapperRadarNow.dumpSettingInt(dump, SETTING_RADAR_OPACITY);
        SettingsWrapperRadarNow.dumpSettingInt(dump, SETTING_TOP_OPACITY);
        SettingsWrapperRadarNow.dumpSettingInt(dump, SETTING_COUNTY_OPACITY);
        SettingsWrapperRadarNow.dumpSettingBool(dump, SETTING_FAVORITE_LAYER_VISIBLE);
        dump.add("\n");
        SettingsWrapperRadarNow.dumpSettingBool(dump, SETTING_SHOW_TEMPERATURE_INDICATORS);
        SettingsWrapperRadarNow.dumpSettingBool(dump, SETTING_IS_STRETCH_TO_FIX_PROJECTION);
        dump.add("\n");
        SettingsWrapperRadarNow.dumpSettingBool(dump, "warningsEnabled");
        dump.add("\n");
        // The last two entries put the status from the current registration beside the one held by
        // the upgrade manager.
        dump.add("Google Play Services version: " + RadarNowApp.formatPlayServicesVersion());
        dump.add("\n");
        dump.add("Subscription on server: " + RegistrationManager.currentRegistration().getSubscriptionStatus());
        dump.add("Status in app: " + RadarNow.core().upgradeManager().getSubscriptionStatus());
        return TextUtils.join(", ", dump);
    }
}
