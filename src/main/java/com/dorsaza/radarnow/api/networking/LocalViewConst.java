/*
 * Holds the string key signalling a radar station notice update.
 */
package com.dorsaza.radarnow.api.networking;

public class LocalViewConst {
    public static final String RADAR_STATION_NOTICE_UPDATED = "com.mightygrocery.RadarStationMessageUpdated";
}
