/*
 * Static holders for map drawing timings and counts that RadarMapDebugPartial reads to build its
 * panel text. The station and temperature values are plain fields, and the layer and map view
 * values are atomic wrappers.
 */
package com.dorsaza.radarnow.radarmap;

import com.fentavik.lib.Timing;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class RadarMapDebugStatistics
{
    public static Timing stationsDrawTiming;
    public static Timing temperatureDrawTiming;
    /**
     * The wrappers themselves start as null, and the debug panel skips each layer line until its
     * timing reference is assigned.
     */
    public static AtomicReference<Timing> countyLayerDrawTiming;
    public static AtomicReference<Timing> groundLayerDrawTiming;
    public static AtomicReference<Timing> fullViewLayerDrawTiming;
    public static AtomicReference<Timing> mapViewDrawTiming;
    public static int stationsTraversed;
    public static int stationsVisible;
    public static int temperatureTraversed;
    public static int temperatureVisible;
    public static AtomicInteger countyLayerDrawTileCount;
    public static AtomicInteger groundLayerDrawTileCount;
    public static AtomicInteger fullViewLayerDrawTileCount;
    public static AtomicInteger mapViewDrawOverlayCount;
    public static AtomicInteger mapViewInvalidateCount;
    public static AtomicInteger mapViewPostInvalidateCount;
}
