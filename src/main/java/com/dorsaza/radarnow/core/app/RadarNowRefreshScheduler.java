/*
 * Has only an empty constructor; the factory builds it without arguments.
 */
package com.dorsaza.radarnow.core.app;

public class RadarNowRefreshScheduler {

    public RadarNowRefreshScheduler() {

    }
}
