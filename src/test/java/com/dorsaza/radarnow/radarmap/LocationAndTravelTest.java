/*
 * Drives the map's find-me button and its long-press travel mode. fix() advances the app by more
 * than a second and hands a GPS location to the location manager's shadow. Permissions and fixes
 * go both to the current application and to App.context(), the context the app kept. marker()
 * pulls the CurrentLocationOverlay out of the map's overlays so the tests can read where a fix
 * landed. Travel mode is tried once with no purchases, where the long press opens the marketing
 * page, and once with a purchase set, where it turns on after a confirming dialog and follows each
 * fix.
 */
package com.dorsaza.radarnow.radarmap;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.MarketingActivity;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.overlays.CurrentLocationOverlay;
import com.dorsaza.radarnow.testing.Flow;
import com.dorsaza.radarnow.testing.Screens;
import com.dorsaza.radarnow.testing.ShadowZoomButtons;
import com.dorsaza.radarnow.testing.StandInApp;
import com.dorsaza.radarnow.util.appcontext.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Find me, hide me and the travel (driver) mode of the map, with fixes fed through the location
 * manager and a purchase set through the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StandInApp.class, shadows = ShadowZoomButtons.class)
public class LocationAndTravelTest {

    @Test
    public void findMeMovesMarkerAndMapAndHideMeRemovesIt() throws Exception {
        grantLocation();
        RadarMapActivity map = MapUser.open();

        map.findViewById(R.id.FindMeButton).performClick();
        // The status bar shows while a fix is awaited and is hidden once one arrives.
        assertTrue("searching", map.findViewById(R.id.StatusBar).isShown());
        fix(35.60, -89.40);
        MapUser.settle(map);
        Screens.run(1000);
        CurrentLocationOverlay marker = marker(map);
        assertTrue(marker.isEnabled());
        // The marker must match the fed latitude to within 1e-6, while the map centre is checked
        // only to 0.01 degrees.
        assertEquals(35.60, marker.location().getLatitude(), 1e-6);
        IGeoPoint centre = map.getMapView().getMapCenter();
        assertEquals("the map follows", 35.60, centre.getLatitude(), 0.01);
        assertEquals(-89.40, centre.getLongitude(), 0.01);
        assertFalse("search over", map.findViewById(R.id.StatusBar).isShown());

        // Tapping at the marker's own position offers a menu that includes hide me, which disables
        // the marker.
        MapUser.tap(map, MapUser.where(map, new GeoPoint(35.60, -89.40)));
        MapUser.pick(R.string.title_hide_me);
        assertFalse("hidden", marker.isEnabled());
    }

    @Test
    public void findMeWithoutFixSaysLocationUnavailable() throws Exception {
        grantLocation();
        RadarMapActivity map = MapUser.open();

        map.findViewById(R.id.FindMeButton).performClick();
        // Waits past the configured location timeout without feeding a fix, so the search ends
        // with the unavailable toast and a hidden status bar.
        MapUser.idle(SettingsWrapperRadarNow.getLocationTimeout() + 1000);
        assertEquals(map.getString(R.string.msg_location_is_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(map.findViewById(R.id.StatusBar).isShown());
    }

    @Test
    public void travelModeIsPremiumForFreeUser() throws Exception {
        BillingClient.setTestPurchases(null);
        RadarMapActivity map = MapUser.open();

        // Without premium the long press starts the marketing page on a URL containing travel.
        // Driver mode, the UI control and keep-screen-on all stay off.
        map.findViewById(R.id.FindMeButton).performLongClick();
        Intent marketing = Flow.started(map, MarketingActivity.class);
        assertNotNull("the premium page opens", marketing);
        assertTrue(marketing.getStringExtra(MarketingActivity.PARAM_PAGE_URL).contains("travel"));
        assertFalse(SettingsWrapperRadarNow.isDriverMode());
        assertFalse("the control stays off", map.ui().controller.isDriverMode.get());
        assertFalse(map.getMapView().getKeepScreenOn());
    }

    @Test
    public void travelModeWithPurchaseFollowsEachFix() throws Exception {
        // A single purchase is set before the map opens so that the access level read at start
        // includes it.
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase(
                "{\"productIds\":[\"one_time_premium\"],\"purchaseState\":1,\"purchaseToken\":\"t1\",\"acknowledged\":true}", "s")));
        grantLocation();
        RadarMapActivity map = MapUser.open();

        View findMe = map.findViewById(R.id.FindMeButton);
        findMe.performLongClick();
        // With the purchase, the long press first asks for confirmation. The positive button turns
        // driver mode on and keeps the screen on.
        MapUser.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.run(500);
        assertTrue(SettingsWrapperRadarNow.isDriverMode());
        assertTrue(map.getMapView().getKeepScreenOn());

        // Two fixes in a row check that the marker moves with each fix, not only the first one.
        fix(35.20, -89.90);
        Screens.run(1500);
        assertEquals(35.20, marker(map).location().getLatitude(), 1e-6);
        fix(35.30, -89.80);
        Screens.run(1500);
        assertEquals(35.30, marker(map).location().getLatitude(), 1e-6);
        assertEquals(-89.80, marker(map).location().getLongitude(), 1e-6);

        // A second long press turns travel mode off again, with no dialog.
        findMe.performLongClick();
        assertFalse("off again", SettingsWrapperRadarNow.isDriverMode());
        assertFalse(map.getMapView().getKeepScreenOn());
    }

    /**
     * The app keeps the context of the first test of this class (App.context()), so permissions
     * and fixes go to that one too.
     */
    private static void grantLocation() {
        // Both contexts get the permission because they can differ after the first test of the
        // class.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((Application) App.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clears every provider's last known location, so find me cannot use an earlier fix and
        // must wait for a fed one.
        for (String provider : locations().getAllProviders())
            shadowOf(locations()).setLastKnownLocation(provider, null);
    }

    private static LocationManager locations() {
        return (LocationManager) App.context().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A fix a bit over a second after the one before, as the request asks. */
    private static void fix(double lat, double lng) {
        // Advancing 1100 ms first keeps consecutive fixes more than one second apart.
        MapUser.idle(1100);
        LocationManager manager = locations();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix reads
        // as current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
    }

    private static CurrentLocationOverlay marker(RadarMapActivity map) {
        for (Overlay overlay : map.getOverlayManager())
            if (overlay instanceof CurrentLocationOverlay)
                return (CurrentLocationOverlay) overlay;
        // Fails the test instead of returning null when the map has no location marker.
        throw new AssertionError("no location marker");
    }
}
