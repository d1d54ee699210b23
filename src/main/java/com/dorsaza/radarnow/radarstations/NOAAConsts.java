/*
 * Fixed token positions for one space-split line of a NOAA overlay index; IDX_UTC_TIME is the
 * first index of the one-to-seven time range.
 */
package com.dorsaza.radarnow.radarstations;

public interface NOAAConsts {
	public final static int NOAA_TOKEN_COUNT = 13;
	public final static int IDX_UTC_TIME_FIRST = 1;
	public final static int IDX_UTC_TIME_LAST = 7;
	public final static int IDX_UTC_TIME = IDX_UTC_TIME_FIRST;
	public final static int IDX_TOPO_NAME = 8;
	public final static int IDX_OVERLAY_IMAGE_URL = 9;
	public final static int IDX_HIGHWAYS_NAME = 12;
}
