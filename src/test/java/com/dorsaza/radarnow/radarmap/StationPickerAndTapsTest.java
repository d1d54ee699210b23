/*
 * The tests open the map at MapUser.home and reach the station picker through the search button
 * with search(), choosing first a list and then an entry by its leading text through MapUser.pick.
 * Map taps are aimed with MapUser.where, which turns a geographic point into map-view pixels, so
 * they land on the drawn station, weather station, alert or favorite wherever the map is centred.
 * Results are read from the activity's selected and locked station, the map centre, the core's
 * current location, dialog texts, started intents and StandInApp.server hit counts. Static
 * settings the app keeps between tests, such as home, debug mode and the billing test purchases,
 * are set before open() in the tests that need them.
 */
package com.dorsaza.radarnow.radarmap;

import android.content.Intent;
import android.graphics.Point;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.MarketingActivity;
import com.dorsaza.radarnow.alerts.WarningRecord;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.model.RadarStation;
import com.dorsaza.radarnow.overlays.CurrentLocationOverlay;
import com.dorsaza.radarnow.testing.Flow;
import com.dorsaza.radarnow.testing.Screens;
import com.dorsaza.radarnow.testing.ShadowZoomButtons;
import com.dorsaza.radarnow.testing.StandInApp;
import com.dorsaza.radarnow.ui.FavoritesUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The station picker (search button) and taps on the map's objects: radar stations, weather
 * stations, favorites, alert polygons, an empty spot and a long tap on a place.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StandInApp.class, shadows = ShadowZoomButtons.class)
public class StationPickerAndTapsTest {

    @Test
    public void pickerListsByDistanceCityStateAndCode() throws Exception {
        RadarMapActivity map = MapUser.open();
        // The default home place makes NQA the selected station at open.
        assertEquals("NQA", map.station().id);

        search(map, R.string.title_by_distance);
        // Index 1 skips the nearest entry, which is already selected, so the pick is a real
        // switch. Its first three characters are taken as the code, the same form matched by the
        // later picks such as EWX.
        String second = MapUser.item(1).substring(0, 3);
        MapUser.pick(second);
        assertEquals(second, map.station().id);
        assertTrue(map.getMapView().isLocalView());

        search(map, R.string.title_by_city);
        MapUser.pick("EWX");
        assertEquals("EWX", map.station().id);

        search(map, R.string.title_by_state);
        // The state list has two levels: picking a state opens a menu of that state's stations.
        MapUser.pick("OK");
        MapUser.pick("TLX");
        assertEquals("TLX", map.station().id);

        search(map, R.string.title_by_code);
        MapUser.pick("LSX");
        assertEquals("LSX", map.station().id);
        MapUser.settle(map);
        // settle() lets the move animation finish first; the latitude must then match the
        // station's within 0.05 degrees.
        assertEquals("the map shows it", station("LSX").location().getLatitude(), map.getMapView().getMapCenter().getLatitude(), 0.05);
    }

    @Test
    public void pickerGoesToZipCodeThroughTheServerOrSaysItIsUnknown() throws Exception {
        RadarMapActivity map = MapUser.open();
        int asked = StandInApp.server.hits("zipcode");

        search(map, R.string.title_by_zipcode);
        MapUser.type("75201");
        Screens.run(1500);
        MapUser.settle(map);
        // Exactly one request is made for each lookup.
        assertEquals(asked + 1, StandInApp.server.hits("zipcode"));
        IGeoPoint centre = map.getMapView().getMapCenter();
        assertEquals(32.79, centre.getLatitude(), 0.05);
        assertEquals(-96.80, centre.getLongitude(), 0.05);
        // The current location is checked more tightly than the map centre, which is only where
        // the animation came to rest.
        assertEquals(32.79, RadarNow.core().currentLocation().get().getLatitude(), 0.01);
        assertEquals("the nearest station takes over", "FWS", map.station().id);

        search(map, R.string.title_by_zipcode);
        MapUser.type("99999");
        Screens.run(1500);
        assertEquals("Zip code 99999 was not found.", MapUser.message());
        // An unknown code changes nothing: the station chosen by the earlier lookup stays
        // selected.
        assertEquals("FWS", map.station().id);
    }

    @Test
    public void tapOnStationSwitchesAndLocksUntilReleased() throws Exception {
        RadarMapActivity map = MapUser.open();
        View zoomOut = map.findViewById(R.id.ZoomOutButton);
        View zoomIn = map.findViewById(R.id.ZoomInButton);
        // Zooms out twice so that LZK is drawn within the view and the tap lands on its marker.
        zoomOut.performClick();
        Screens.run(500);
        zoomOut.performClick();
        MapUser.settle(map);

        MapUser.tap(map, MapUser.where(map, station("LZK").geoPoint()));
        assertEquals("LZK", map.station().id);
        // A tap on a station both selects it and locks the map to it.
        assertEquals("LZK", map.lockedToStation().id);
        assertTrue("its failure is told", MapUser.message().contains("delayed"));
        // The failure dialog is closed, or pick() would later take it for the menu it waits for.
        MapUser.dialog().dismiss();
        MapUser.settle(map);

        // Long presses: full view, then back to the locked station rather than the nearest one.
        zoomOut.performLongClick();
        Screens.run(500);
        assertTrue(map.getMapView().isFullView());
        MapUser.settle(map);
        zoomIn.performLongClick();
        Screens.run(500);
        // Because of the lock, the return is to LZK and not to the station nearest the current
        // location.
        assertEquals("LZK", map.station().id);

        // A tap on the locked station offers a menu with the release item.
        MapUser.tap(map, MapUser.where(map, station("LZK").geoPoint()));
        MapUser.pick(R.string.title_release_station_lock);
        assertNull(map.lockedToStation());
    }

    @Test
    public void tapOnWeatherStationShowsItsCurrentConditions() throws Exception {
        RadarMapActivity map = MapUser.open();
        // Baseline of weather requests, so that the tap's request can be seen below.
        int asked = StandInApp.server.hits("weather");

        MapUser.tap(map, MapUser.where(map, new GeoPoint(35.06, -89.98)));
        pickIfAsked(MapUser.string(R.string.title_weather_station));
        // The panel appears only after the weather request returns, so this waits for it for up to
        // 15 s.
        for (int i = 0; i < 30 && !map.ui().currentConditionsUI().isVisible(); i++)
            Screens.run(500);
        assertTrue("panel shown", map.ui().currentConditionsUI().isVisible());
        assertTrue(StandInApp.server.hits("weather") > asked);
        assertTrue(Screens.texts(map).toString(), Screens.texts(map).toString().contains("Memphis International"));
    }

    @Test
    public void tapOnAlertPolygonOpensDetailsOrDismissesIt() throws Exception {
        // Set before open(), which starts there and then puts home back to its default for the
        // next test.
        MapUser.home = new double[] {35.47, -97.52};
        RadarMapActivity map = MapUser.open();
        // Waits for at least three warnings with polygons before aiming at a point inside them.
        for (int i = 0; i < 30 && WarningRecord.findVisibleWarningsWithPolygon().size() < 3; i++)
            Screens.run(500);
        Point inside = MapUser.where(map, new GeoPoint(35.52, -97.45));

        MapUser.tap(map, inside);
        String alert = MapUser.string(R.string.title_alert);
        // The tap menu lists each alert under the finger; picking one opens that alert's own menu.
        MapUser.pick(alert + ": Tornado Warning");
        MapUser.pick(R.string.title_open_details);
        // Flow.started skips the other intents the map started and returns the first one for
        // MarketingActivity.
        Intent details = Flow.started(map, MarketingActivity.class);
        assertNotNull("details shown", details);
        assertTrue(details.getStringExtra(MarketingActivity.PARAM_WARNING_HTML).toLowerCase().contains("tornado"));

        MapUser.tap(map, inside);
        MapUser.pick(alert + ": Severe Thunderstorm Warning");
        MapUser.pick(R.string.title_dismiss);
        Screens.run(1500);
        MapUser.tap(map, inside);
        // With nothing left under the finger, items() gives "no menu", which also passes.
        assertFalse("dismissed: " + MapUser.items(), MapUser.items().contains("Severe Thunderstorm"));
    }

    @Test
    public void tapOnEmptySpotTogglesControlsAndLongTapActsOnThePlace() throws Exception {
        BillingClient.setTestPurchases(null);
        // MapUser.debug keeps open() from switching the debug setting off again.
        MapUser.debug = true;
        SettingsWrapperRadarNow.setIsDebug(true);
        RadarMapActivity map = MapUser.open();
        Point empty = new Point(40, 120);
        View zoomIn = map.findViewById(R.id.ZoomInButton);

        MapUser.tap(map, empty);
        assertFalse("controls hidden", zoomIn.isShown());
        MapUser.tap(map, empty);
        assertTrue("controls back", zoomIn.isShown());

        // The place is read from the projection before the long tap, at the same pixels, so it is
        // exactly the place the menu acts on.
        IGeoPoint place = map.getMapView().getProjection().fromPixels(empty.x, empty.y);
        MapUser.longTap(map, empty);
        MapUser.pick(R.string.title_show_coordinates);
        // Compares only the first four characters of the latitude printed with two decimals, e.g.
        // 35.47 gives "35.4", so the dialog's own rounding of the last digit does not matter.
        assertTrue(MapUser.message(), MapUser.message().contains(String.format("%.2f", place.getLatitude()).substring(0, 4)));
        MapUser.dialog().dismiss();

        MapUser.longTap(map, empty);
        MapUser.pick(R.string.title_set_as_current);
        assertEquals(place.getLatitude(), RadarNow.core().currentLocation().get().getLatitude(), 1e-6);
        assertEquals(place.getLatitude(), marker(map).location().getLatitude(), 1e-6);
        // Setting the current place moves the location marker there and turns it on.
        assertTrue(marker(map).isEnabled());

        // Favorites are premium: a free user gets the page that tells of them.
        MapUser.longTap(map, empty);
        MapUser.pick(R.string.title_add_to_favorites);
        assertNotNull(Flow.started(map, MarketingActivity.class));
    }

    @Test
    public void withPurchaseLongTapAddsFavoriteThatTapsAndPickerReach() throws Exception {
        // A single acknowledged purchase of the one_time_premium product makes this a premium
        // user, so adding a favorite is allowed.
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase(
                "{\"productIds\":[\"one_time_premium\"],\"purchaseState\":1,\"purchaseToken\":\"t2\",\"acknowledged\":true}", "s")));
        RadarMapActivity map = MapUser.open();
        Point spot = new Point(60, 380);
        IGeoPoint place = map.getMapView().getProjection().fromPixels(spot.x, spot.y);

        MapUser.longTap(map, spot);
        MapUser.pick(R.string.title_add_to_favorites);
        MapUser.type("Cabin");
        // Exactly one favorite with that name, so the add did not store it twice.
        assertEquals(1, count("Cabin"));

        MapUser.tap(map, spot);
        // A tap on the favorite gives its options menu, which includes current conditions.
        assertTrue("favorite options: " + MapUser.items(), MapUser.items().contains(MapUser.string(R.string.title_current_conditions)));
        MapUser.dialog().dismiss();

        map.findViewById(R.id.ZoomOutButton).performClick();
        MapUser.settle(map);
        search(map, R.string.title_favorites);
        MapUser.pick("Cabin");
        MapUser.settle(map);
        // The picker's favorites list moves the map back to the saved place, checked within 0.02
        // degrees.
        assertEquals(place.getLatitude(), map.getMapView().getMapCenter().getLatitude(), 0.02);
    }

    /**
     * Opens the picker with the search button, then chooses one of its lists by string resource
     * id.
     */
    private static void search(RadarMapActivity map, int item) throws Exception {
        map.findViewById(R.id.imgSearch).performClick();
        MapUser.pick(item);
    }

    private static RadarStation station(String id) {
        return RadarNow.core().model().radarStations().getById(id);
    }

    /** When several objects are under the finger, the menu asks which one. */
    private static void pickIfAsked(String item) throws Exception {
        // When only one object is hit there is no menu and the tap has already acted, so the pick
        // is skipped.
        if (MapUser.dialog() != null && MapUser.dialog().isShowing() && MapUser.items().contains(item))
            MapUser.pick(item);
    }

    private static int count(String name) {
        int n = 0;
        for (FavoritesUI.Favorite f : FavoritesUI.favorites().listing())
            if (f.name().equals(name))
                n++;
        return n;
    }

    /**
     * Returns the first location overlay on the map and fails the test if there is none.
     */
    private static CurrentLocationOverlay marker(RadarMapActivity map) {
        for (Overlay overlay : map.getOverlayManager())
            if (overlay instanceof CurrentLocationOverlay)
                return (CurrentLocationOverlay) overlay;
        throw new AssertionError("no location marker");
    }
}
