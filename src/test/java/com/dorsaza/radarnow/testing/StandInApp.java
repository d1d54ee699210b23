package com.dorsaza.radarnow.testing;

import android.preference.PreferenceManager;

import com.dorsaza.radarnow.core.app.RadarNowApp;

import standin.StandInServer;

/**
 * The app's own Application class, started after the stand-in server, with the serverOverride
 * setting pointing at it; the rest of onCreate is the app's.
 */
public class StandInApp extends RadarNowApp {
    public static StandInServer server;

    @Override
    public void onCreate() {
        try {
            if (server == null)
                server = StandInServer.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("serverOverride", server.url()).commit();
        super.onCreate();
    }

    /**
     * Android never calls onTerminate on a device; Robolectric calls it after each test while the
     * app's background threads (tile loaders, pools) still run, and ThisApp.onTerminate clears the
     * instance they post their results through. Only the scheduled jobs stop here.
     */
    @Override
    public void onTerminate() {
        com.dorsaza.lib.ScheduledRunnable.onExit();
    }
}
