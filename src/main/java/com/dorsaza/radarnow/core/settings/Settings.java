/*
 * Exposes the app's persisted preferences as static accessors. Each accessor asks the AbsSettings
 * singleton for a typed setting object under a fixed key, with a default used when nothing is
 * stored yet. Each call looks the setting up again. Some keys are kept as public string constants
 * so other code can refer to the same entries by name.
 */
package com.dorsaza.radarnow.core.settings;

import android.location.Location;
import android.location.LocationManager;

import com.fentavik.lib.AbsSettings;
import com.dorsaza.radarnow.radarstations.RadarProduct;

public class Settings extends AbsSettings {

    //Main Window Settings
    public static AbsSettings.SettingValueBoolean isFullView(){return instance().getSetting(AbsSettings.SettingValueBoolean.class, "isFullView", false);}
    /**
     * Stored under the key "mapZoom5" with a default of 8; changing the key string makes existing
     * installs fall back to 8.
     */
    public static AbsSettings.SettingValueInt zoomLevel(){return instance().getSetting(AbsSettings.SettingValueInt.class, "mapZoom5",8);}
    /**
     * Stores the ordinal of a RadarProduct.Product constant rather than its name, so reordering
     * that enum would map saved values to different products; the default is the shortRange
     * ordinal.
     */
    public static AbsSettings.SettingValueInt radarProduct(){return instance().getSetting(AbsSettings.SettingValueInt.class, "radarProduct",RadarProduct.Product.shortRange.ordinal());}
    public static AbsSettings.SettingValueBoolean isShowCountyLayer(){return instance().getSetting(AbsSettings.SettingValueBoolean.class, "isShowCountyLayer", false);}
    public static AbsSettings.SettingValueLocation lastKnownAppLocation(){
        // A new default Location is built on every call, at latitude 35.0 and longitude -90.0 and
        // tagged with the network provider; it applies only when no location has been saved.
        Location loc = new Location(LocationManager.NETWORK_PROVIDER);
        loc.setLatitude(35.0);
        loc.setLongitude(-90.0);
        return instance().getSetting(AbsSettings.SettingValueLocation.class, "lastAppLocation", loc);
    }

    public static AbsSettings.SettingValueLocation lastRegisteredLocation(){
        // Defaults to null, so callers must handle a missing registered location as null; the
        // registration id and FIPS string settings below default to null the same way.
        return instance().getSetting(AbsSettings.SettingValueLocation.class, "lastRegisteredLocation",null);
    }
    public static AbsSettings.SettingValueBoolean lastRegisteredAlertsEnabled(){
        return instance().getSetting(AbsSettings.SettingValueBoolean.class, "lastRegisteredAlertsEnabled",false);
    }
    public static AbsSettings.SettingValueInt lastVersionCode(){return instance().getSetting(AbsSettings.SettingValueInt.class, "lastVersionCode", 0);}
    public static AbsSettings.SettingValueString lastRegisteredGcmrid(){
        return instance().getSetting(AbsSettings.SettingValueString.class, "lastRegisteredGcmrid",null);
    }
    public static AbsSettings.SettingValueString lastFIPS(){
        return instance().getSetting(AbsSettings.SettingValueString.class, "lastFIPS",null);
    }
    public static AbsSettings.SettingValueString lastFIPSCountyName(){
        return instance().getSetting(AbsSettings.SettingValueString.class, "lastFIPSCountyName",null);
    }
    public static AbsSettings.SettingValueBoolean hasAlertsForCurrentFIPS(){return instance().getSetting(AbsSettings.SettingValueBoolean.class, "hasAlertsForCurrentFIPS",false);}

    /**
     * Refers to SETTING_GOOGLE_ACCOUNT_SENT, which is declared further down; as a compile-time
     * constant it is already usable here.
     */
    public static AbsSettings.SettingValueBoolean accountSentInRegistration(){return instance().getSetting(AbsSettings.SettingValueBoolean.class,SETTING_GOOGLE_ACCOUNT_SENT,false);}

    public static AbsSettings.SettingValueBoolean isVisibleLocationIndicator(){return instance().getSetting(AbsSettings.SettingValueBoolean.class, IS_VISIBLE_LOCATION_INDICATOR, true);}
    public static AbsSettings.SettingValueBoolean isShowTemperatureIndicators(){return instance().getSetting(AbsSettings.SettingValueBoolean.class,"showTemperatureIndicators", true);}
    public static AbsSettings.SettingValueBoolean isShowRadarStations(){return instance().getSetting(AbsSettings.SettingValueBoolean.class,"showRadarStations", true);}

    public static AbsSettings.SettingValueString confirmedExpirationStatus(){return instance().getSetting(AbsSettings.SettingValueString.class, "confirmedExpirationStatus", "");}
    public static AbsSettings.SettingValueString aggregatedAnalytics(){return instance().getSetting(AbsSettings.SettingValueString.class,"aggregatedAnalytics100","");}

    //Debug settings
    public static final String IS_DEBUG = "isDebug";
    public static AbsSettings.SettingValueBoolean isDebug(){
        return instance().getSetting(AbsSettings.SettingValueBoolean.class,IS_DEBUG,false);
    }
    public static final String DEBUG_USE_GCLOUD_STORAGE="debugUseGCloudInFullView";
    public static AbsSettings.SettingValueBoolean isUseGCloudForFullView(){return instance().getSetting(AbsSettings.SettingValueBoolean.class, DEBUG_USE_GCLOUD_STORAGE, true);}

    //First launch settings
    public static final String IS_FIRST_LAUNCH = "isFirstLaunch";
    public static AbsSettings.SettingValueBoolean isShowHelpOnStartup(){return instance().getSetting(AbsSettings.SettingValueBoolean.class,IS_FIRST_LAUNCH,true);}
    public static final String IS_SHOW_WHATS_NEW = "isShowWhatsNewOnStart";
    public static AbsSettings.SettingValueBoolean isShowWhatsNewOnStartup(){return instance().getSetting(AbsSettings.SettingValueBoolean.class,IS_SHOW_WHATS_NEW,false);}
    public static final String SETTING_GOOGLE_ACCOUNT_SENT = "googleAccountSent";
    /**
     * Holds the same string as the literal key in radarProduct(); if one is changed without the
     * other, the two address different entries.
     */
    public static final String RADAR_PRODUCT="radarProduct";
    public static final String IS_VISIBLE_LOCATION_INDICATOR = "isVisibleLocationIndicator";


    /**
     * Unlike the accessors above, returns the raw stored string from SettingsWrapperRadarNow for
     * the key "isMapDarkMode", or "1" when nothing is stored.
     */
    public static String isOldMqMaps() {
        return SettingsWrapperRadarNow.getSettingString("isMapDarkMode", "1");
    }
}
