package com.dorsaza.radarnow;

public interface ServerConsts {

    int     TEMPERATURE_MAP_REFRESH_MS = 60*60*1000;
    long    DIAGNOSTICS_TIMEOUT_MS = 5000;

    // server URLs
    String  NO_RID_YET = "no_rid_yet";

    String  SERVER_REGISTRATION_SEED =
            "YOUR_REGISTRATION_SEED";

    String  SERVER_NEW_REGISTRATION_URL =
            "http://sv%d.stormtiles.example/register.pl?aid=%s&lat=%f&lng=%f&acu=%f&ver=%s&s=%s&size=%s";

    String  SERVER_RE_REGISTRATION_URL =
            "http://sv%d.stormtiles.example/register.pl?aid=%s&rid=%s&lat=%f&lng=%f&acu=%f&ver=%s&size=%s&sl=%d";

    // upper right corner string
    String  WEATHER_STATION_CODE_URL =
            "http://sv%d.stormtiles.example/conditions.pl?lat=%f&lng=%f&rid=%s&sid=%s";

    String  WEATHER_INFO_URL =
            "http://weather.gov/xml/current_obs/%s.xml";

        // radar frames
    String  TOP_URL_MASK =
            "http://sc%d.stormtiles.example/tiles/map.pl?L=T&Z=%d&X=%d&Y=%d&rid=%s&sid=%s";
    String  BASE_URL_MASK =
            "http://sc%d.stormtiles.example/tiles/map.pl?L=B&Z=%d&X=%d&Y=%d&rid=%s&sid=%s";

    String  RADAR_URL_MASK_OLD =
            "http://ts%d.stormtiles.example/tiles/radar.pl?U=%s&Z=%d&X=%d&Y=%d&rid=%s&sid=%s";
    String  RADAR_URL_MASK_MERCATOR =
            "http://ts%d.stormtiles.example/tiles/radar.pl?U=%s&Z=%d&X=%d&Y=%d&rid=%s&sid=%s&D=M";

    String  RADAR_INDEX_URL =
            "http://ts%d.stormtiles.example/getutc.pl";

    String  COUNTY_URL_BASE =
            "http://sd%d.stormtiles.example/tiles/top/";
    String  COUNTY_URL_SUFFIX =
            ".png";

    String  TEMPERATURE_MAP_URL =
            "http://sv%d.stormtiles.example/data/setcurtemp.txt";

    String  FAILED_RADAR_STATIONS_URL =
            "http://sv%d.stormtiles.example/data/NOAA_WSR88D_Status.txt";

    String DIAGNOSTICS_URL =
            "http://sv%d.stormtiles.example/diagnostics.htm";

    // Local Long Range radar
    String  LOCAL_LEVEL_URL_SHORT =
            "http://sc%d.stormtiles.example/local/%s/";
    String  LOCAL_LEVEL_URL_SHORT_MASK_BASE =
            "%s.jpg";
    String  LOCAL_LEVEL_URL_SHORT_MASK_TOP =
            "%s_%d.png";

    String  LOCAL_LEVEL_URL_LONG_MASK_BASE =
            "%s_L.jpg";
    String  LOCAL_LEVEL_URL_LONG_MASK_TOP =
            "%s_L_%d.png";

    String  LOCAL_LEVEL_ZIP_URL_MASK =
            "http://sv%s.stormtiles.example/ll_zips/%s/%s.zip";


    // add extra features
    String  PARAM_UNLOCK_CODE =
            "&ucd=%s";

    String  PARAM_FORCE_REGISTRATION =
            "&force=yes";

    String  PARAM_REQUEST_TRIAL =
            "&rtp=1";

    String  REMOTE_HELP_URL =
            "http://sv%d.stormtiles.example/app-help.htm";
    String  LOCAL_HELP_URL =
            "file:///android_asset/help/index.html";

    String  ZIP_CODE_MAPPER_URL =
            "http://sv%d.stormtiles.example/zipcode.pl?zip=%s&rid=%s&sid=%s";

    String  NOAA_PREFIX_URL =
            "http://radar.weather.gov/%s";

    // N0Z - 248 mile
    String  NOAA_STATION_LONG_RANGE_INDEX_URL =
            "http://radar.weather.gov/%s_N0Z_overlayfiles.txt";

    // N0R - 124 mile; N0S - 31 mile
    String  NOAA_STATION_SHORT_RANGE_INDEX_URL =
            "http://radar.weather.gov/%s_N0R_overlayfiles.txt";
    String  NOAA_STATION_SHORT_RANGE_INDEX_URL_N0S =
            "http://radar.weather.gov/%s_N0S_overlayfiles.txt";

    // N1P - Precipitation Accumulation Product
    String  NOAA_STATION_SHORT_RANGE_INDEX_URL_N1P =
            "http://radar.weather.gov/%s_N1P_overlayfiles.txt";

    // NOV -  Storm relative velocity (SRM) (248 mile);
    String  NOAA_STATION_SHORT_RANGE_INDEX_URL_N0V =
            "http://radar.weather.gov/%s_N0V_overlayfiles.txt";

    // NCR - Digital Composite Reflectivity
    String  NOAA_STATION_SHORT_RANGE_INDEX_URL_NCR =
            "http://radar.weather.gov/%s_NCR_overlayfiles.txt";

    // NTP - Precipitation Accumulation (since 3 hours) Product
    String  NOAA_STATION_SHORT_RANGE_INDEX_URL_NTP =
            "http://radar.weather.gov/%s_NTP_overlayfiles.txt";

        // marketing URLs
    String  MARKETING_WHATS_NEW_URL =
            "file:///android_asset/help/whats_new.html";
    String  MARKETING_STATION_URL =
            "file:///android_asset/help/learn_more_station.html";
    String  MARKETING_STATION_LIST_URL =
            "file:///android_asset/help/learn_more_station_list.html";
    String  MARKETING_FAVORITES_URL =
            "file:///android_asset/help/learn_more_fav.html";
    String  MARKETING_RANGE_RINGS_URL =
            "file:///android_asset/help/learn_more_rangerings.html";
    String  MARKETING_LONG_RANGE_RADAR_URL =
            "file:///android_asset/help/learn_more_lrr.html";
    String  MARKETING_CONTACT_US_URL =
            "file:///android_asset/help/contact_us.html";
    String  MARKETING_FULL_VIEW_URL =
            "file:///android_asset/help/learn_more_full_view.html";
    String  MARKETING_TRAVEL_MODE_URL =
            "file:///android_asset/help/learn_more_travel_mode.html";
    String  MARKETING_EVENT_SOUNDS_URL =
            "file:///android_asset/help/learn_more_event_sounds.html";
    String  MARKETING_MAP_QUEST_TERMS_URL =
            "file:///android_asset/help/map_quest_terms.html";
    String  MARKETING_MAP_CONTROLS_URL =
            "file:///android_asset/help/learn_more_map_controls.html";

        // usage scenario analytics
    String  POST_USAGE_SCENARIO_URL =
            "http://applog.maptools.example/applog.pl";


    String  VIEW_POST_USAGE_SCENARIO_URL =
            "http://applog.maptools.example/applogget.pl?lid=%s";

        // ad-related URL
    String  AD_BANNER_URL =
            "http://stats.stormtiles.example/adproc.pl?lat=%f&lng=%f&rid=%s&format=txt&size=%s&aoo=%s&ver=%s&ps=%s";

    String  RECORD_BANNER_OPTOUT_URL =
            "http://stats.stormtiles.example/adoptout.pl?rid=%s&aid=%s&idapad=%s&aoo=%s&ver=%s&ps=%s";

    String  RECORD_BANNER_CLICK_URL =
            "http://stats.stormtiles.example/clicks.pl?lat=%f&lng=%f&rid=%s&aid=%s&idapad=%s";

        // GCM urls
    String  GCM_REGID_NOTIFICATION_URL =
            "http://sv%d.stormtiles.example/gcm_register.pl?rid=%s&ver=%s&gcmrid=%s";

    String  GCM_PARAM_MESSAGE_TYPE =
            "mtype";
    String  GCM_PARAM_TIMEOUT =
            "timeout";  // in sec
    String  GCM_PARAM_ACCURACY =
            "accuracy"; // in meters
    String  GCM_PARAM_PRECISION =
            "precision";

    String  GCM_MESSAGE_TYPE_REPORT =
            "REPORT";

    String  GCM_PRECISION_HIGH =
            "high";

}
