/*
 * Pairs a station id with the failure message reported for it in the station failures feed.
 */
package com.dorsaza.radarnow.model;

public class RadarStationFailure {

    public final String stationId;
    public final String failureMessage;

    public RadarStationFailure(String stationId, String failureMessage) {
        this.stationId = stationId;
        this.failureMessage = failureMessage;
    }

}
