package com.dorsaza.radarnow.alerts;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dorsaza.radarnow.radarmap.PolygonOverlay;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;
import com.dorsaza.radarnow.testing.Screens;

import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Test-side steps shared by the alert tests: a location fix, the map opened at it, what it shows. */
final class AlertScreens {
    private AlertScreens() {
    }

    static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Feeds a fix to the location manager, as the device would. */
    static void moveTo(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix(lat, lng));
    }

    /** Opens the map with find-me on start-up at the given place, past the first-start help page. */
    static ActivityController<RadarMapActivity> openMapAt(double lat, double lng) throws Exception {
        moveTo(lat, lng);
        ActivityController<RadarMapActivity> map = Robolectric.buildActivity(RadarMapActivity.class).setup();
        Screens.run(1500);
        // The first start opens the help page on top; the map resumes when it is closed.
        if (shadowOf(map.get()).getNextStartedActivity() != null)
            map.pause().resume();
        Screens.run(8000);
        return map;
    }

    static int polygons(RadarMapActivity map) {
        int count = 0;
        for (Overlay overlay : map.getMapView().getOverlays())
            if (overlay instanceof PolygonOverlay) count++;
        return count;
    }

    static List<WarningRecord> stored() {
        return WarningRecord.listAll(RuntimeEnvironment.getApplication(), WarningRecord.class);
    }

    static WarningRecord stored(int msgid) {
        for (WarningRecord record : stored())
            if (record.getMsgid() == msgid) return record;
        return null;
    }
}
