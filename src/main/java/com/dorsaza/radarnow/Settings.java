package com.dorsaza.radarnow;

import android.location.Location;
import android.location.LocationManager;

import com.fentavik.lib.AbsSettings;
import com.dorsaza.radarnow.radarstations.RadarProduct;

public class Settings extends AbsSettings {

	public static final String IS_FIRST_LAUNCH = "isFirstLaunch";
	public static final String IS_SHOW_WHATS_NEW = "isShowWhatsNewOnStart";
	public static final String IS_DEBUG = "isDebug";
	public static final String RADAR_PRODUCT = "radarProduct";
    public static final String IS_VISIBLE_LOCATION_INDICATOR = "isVisibleLocationIndicator";

	public static SettingValueBoolean isDebug() {
		return instance().getSetting(SettingValueBoolean.class, IS_DEBUG, false);
	}
	
	public static SettingValueInt lastVersionCode() {
		return instance().getSetting(SettingValueInt.class, "lastVersionCode", 0);
	}
	
	public static SettingValueBoolean isShowHelpOnStartup() {
		return instance().getSetting(SettingValueBoolean.class, IS_FIRST_LAUNCH, true);
	}
	
	public static SettingValueBoolean isShowWhatsNewOnStartup () {
		return instance().getSetting(SettingValueBoolean.class, IS_SHOW_WHATS_NEW, false);
	}

	public static SettingValueBoolean isFullView() {
		return instance().getSetting(SettingValueBoolean.class, "isFullView", false);
	}

    public static SettingValueInt zoomLevel() {
		return instance().getSetting(SettingValueInt.class, "mapZoom5", 8);
	}
	
	public static SettingValueInt radarProduct() {
		return instance().getSetting(SettingValueInt.class, RADAR_PRODUCT, RadarProduct.Product.shortRange.ordinal());
	}

	public static SettingValueBoolean isShowCountyLayer() {
		return instance().getSetting(SettingValueBoolean.class, "isShowCountyLayer", true);
	}
	
	public static SettingValueLocation lastKnownAppLocation() {
		Location def = new Location(LocationManager.NETWORK_PROVIDER);
		def.setLatitude(35.0);
		def.setLongitude(-90.0);
		return instance().getSetting(SettingValueLocation.class, "lastAppLocation", def);		
	}
	
	public static SettingValueLocation lastRegisteredLocation() {
		return instance().getSetting(SettingValueLocation.class, "lastRegisteredLocation", null);		
	}

    public static SettingValueBoolean isVisibleLocationIndicator() {
        return instance().getSetting(SettingValueBoolean.class, IS_VISIBLE_LOCATION_INDICATOR, true);
    }
}
