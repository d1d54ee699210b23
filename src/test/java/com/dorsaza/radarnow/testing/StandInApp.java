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
}
