/*
 * Drives the map activity under Robolectric against the server that StandInApp starts, checking
 * the current-conditions panel, the detailed conditions screen it opens and the temperature map.
 * Each test first calls openMap, which marks help and tour as seen and waits until the temperature
 * map is available. The helpers then click views, tap stations by projecting their geo points to
 * screen pixels, and poll with until, which runs the main looper in real time so answers from
 * background threads arrive. Server hit counts read before and after an action tell how many
 * requests that action caused, and Screens.save writes PNGs of some states.
 */
package com.dorsaza.radarnow.ui;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.DetailedWeatherActivity;
import com.dorsaza.radarnow.activities.WeatherActivity;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.model.TemperatureMap;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;
import com.dorsaza.radarnow.radarmap.RadarMapDebugStatistics;
import com.dorsaza.radarnow.testing.Screens;
import com.dorsaza.radarnow.testing.ShadowZoomButtons;
import com.dorsaza.radarnow.testing.StandInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The current-conditions panel on the map, the detailed conditions screen it opens, and the
 * temperature map, against the stand-in server (stations near the default location 35,-90:
 * KMEM Memphis, KOLV Olive Branch without a current observation, KJBR Jonesboro).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StandInApp.class, shadows = ShadowZoomButtons.class)
public class CurrentConditionsTest {
    @Test
    public void panelShowsMapCentreAndTappedStationWithUnitAndWindToggles() throws Exception {
        RadarMapActivity map = openMap();
        openPanel(map);

        // These values are the answer for the station nearest the map centre; the panel starts in
        // Fahrenheit with the short wind text.
        assertEquals("Memphis International", text(map, R.id.locationTitle));
        assertEquals("78 F", text(map, R.id.temperature));
        assertEquals("Partly Cloudy", text(map, R.id.weather));
        assertEquals("SW 9 mph", text(map, R.id.wind_details));
        assertEquals("66 F", text(map, R.id.dewpoint_string));
        assertEquals("67%", text(map, R.id.relative_humidity));
        assertEquals("29.94 in", text(map, R.id.pressure_in));
        assertEquals("10 mi", text(map, R.id.visibility_mi));

        // One click on each wrapper switches to Celsius and to the long wind text: 78 F gives (78
        // − 32) × 5/9 ≈ 25.6, shown as 26 C, and the 66 F dew point gives 18.9, shown as 19 C.
        map.findViewById(R.id.TemperatureWrapper).performClick();
        map.findViewById(R.id.WindWrapper).performClick();
        assertEquals("26 C", text(map, R.id.temperature));
        assertEquals("19 C", text(map, R.id.dewpoint_string));
        assertEquals("From the SW at 9 mph", text(map, R.id.wind_string));
        // isShown is false once the short wind view or any of its parents is no longer visible.
        assertFalse(map.findViewById(R.id.wind_details).isShown());

        // The tapped station's data loads in the background, so the title is polled for up to a
        // minute before the other fields are read; the temperature is expected back in Fahrenheit
        // here while the long wind text stays.
        tapStation(map, "KJBR");
        until(() -> text(map, R.id.locationTitle).equals("Jonesboro Municipal"), 60000);
        assertEquals("Jonesboro Municipal", text(map, R.id.locationTitle));
        assertEquals("75 F", text(map, R.id.temperature));
        assertEquals("From the S at 7 mph", text(map, R.id.wind_string));
        // Only latitude is compared, within 1e-6 degrees, between the forecast location and the
        // tapped station's own location.
        assertEquals("the forecast is for the tapped station", RadarNow.core().model().weatherStations()
                .findStationById("KJBR").location().getLatitude(), WeatherActivity.sForecastLocation.getLatitude(), 1e-6);
        Screens.save(map, "current-conditions");
    }

    @Test
    public void stationWithoutAnswerIsDroppedAndTheNextNearestIsShown() throws Exception {
        RadarMapActivity map = openMap();
        // The weather hit count is taken after the map has loaded, so only requests caused by the
        // tap below are counted.
        int asked = StandInApp.server.hits("weather");

        tapStation(map, "KOLV");
        until(() -> map.ui().currentConditionsUI().isVisible(), 60000);

        TemperatureMap.WeatherStationList stations = RadarNow.core().model().weatherStations();
        assertNull(stations.findStationById("KOLV"));
        // Exactly two more weather requests are expected, which the test takes as one for KOLV and
        // one for the station shown in its place.
        assertEquals(asked + 2, StandInApp.server.hits("weather"));
        // The expected title is whichever listed station is now nearest the screen centre, so the
        // check does not fix which station replaces KOLV.
        TemperatureMap.WeatherStation next = stations.findNearestStation(map.getMapView().getScreenCenterLocation());
        assertEquals(next.name(), text(map, R.id.locationTitle));
        assertTrue(map.ui().currentConditionsUI().isVisible());
    }

    @Test
    public void detailedConditionsFromMoreShowEveryRowConvertUnitsAndExplainARow() throws Exception {
        RadarMapActivity map = openMap();
        openPanel(map);
        map.findViewById(R.id.moreButton).performClick();
        // Robolectric records the intent instead of starting the activity, so the details screen
        // is built by hand from that same intent.
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(DetailedWeatherActivity.class.getName(), intent.getComponent().getClassName());
        DetailedWeatherActivity details = Robolectric.buildActivity(DetailedWeatherActivity.class, intent).setup().get();

        List<String> texts = Screens.texts(details);
        // Each caption and value must appear somewhere among the visible texts; a failure message
        // names the missing row and prints every text found.
        for (String row : new String[] {"Station", "Memphis International", "Observed", "Elevation", "341 ft", "Temperature",
                "78 F", "Dew point", "Humidity", "67%", "Wind", "SW 9 mph", "Pressure", "29.94 in", "Visibility", "10 mi",
                "Weather", "Partly Cloudy", "Sunrise"})
            assertTrue(row + " in " + texts, texts.contains(row));
        // Screens.texts skips views that are not VISIBLE, so a row inside a collapsed section is
        // absent until its header is clicked.
        assertFalse(texts.contains("Latitude"));

        ViewGroup rows = details.findViewById(R.id.rootContainer);
        // Every row that has a toggleMoreHeader gets exactly one click, expanding each section
        // that can expand.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View more = rows.getChildAt(i).findViewById(R.id.toggleMoreHeader);
            if (more != null)
                more.performClick();
        }
        texts = Screens.texts(details);
        assertTrue(texts.contains("Latitude") && texts.contains("35.06") && texts.contains("Sunset"));

        ((ToggleButton) details.findViewById(R.id.toggleUnit)).performClick();
        texts = Screens.texts(details);
        // After the unit toggle: 78 F gives 26 C, 341 ft × 0.3048 ≈ 103.9 gives 104 m, and 29.94
        // inHg × 33.86 ≈ 1013.9 gives 1014 mb.
        assertTrue(texts.toString(), texts.contains("26 C") && texts.contains("104 m") && texts.contains("1014 mb"));
        assertFalse(texts.contains("78 F"));

        // The Temperature row is found by its caption text; if no caption matches, temperature
        // stays null and the click below throws.
        View temperature = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView caption = rows.getChildAt(i).findViewById(R.id.txtCaption);
            if (caption != null && caption.getText().toString().equals("Temperature"))
                temperature = rows.getChildAt(i);
        }
        temperature.performClick();
        // The tooltip is a PopupWindow recorded on the application's shadow, so it is polled there
        // rather than on the activity.
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null, 60000);
        PopupWindow tooltip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(tooltip);
        assertTrue(tooltip.isShowing());
        assertTrue(Screens.texts(tooltip.getContentView()).contains("Air temperature measured at 2 m above ground"));
    }

    @Test
    public void temperatureMapShowsOnTheMapAndAnHourlyFileWithTooFewRowsIsRejected() throws Exception {
        RadarMapActivity map = openMap();
        TemperatureMap.WeatherStationList stations = RadarNow.core().model().weatherStations();
        // The full temperature-map answer gives 22 stations, the baseline the rejected reload must
        // leave unchanged.
        assertEquals(22, stations.size());
        // Loads are counted here, before the reload is forced.
        int loads = StandInApp.server.hits("temperature-map");
        Screens.save(map, "temperature-map");
        // The counter is static and set while drawing; the save above draws the window, so at
        // least three temperature labels must have been drawn by now.
        assertTrue(RadarMapDebugStatistics.temperatureVisible >= 3);
        // KMEM's map label matches the 78 F shown in the panel tests.
        assertEquals("78°", stations.findStationById("KMEM").degreesText());

        // From here the server answers the temperature map with at most 10 rows.
        StandInApp.server.limitTemperatureMap(10);
        try {
            // Moving the Robolectric clock past an hour makes the app due for its hourly reload;
            // until waits for the new request, and three more real seconds let its answer be
            // handled.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
            until(() -> StandInApp.server.hits("temperature-map") > loads, 60000);
            Screens.run(3000);
        } finally {
            // The server is static and shared by all tests, so the limit is lifted in finally,
            // even if a wait throws.
            StandInApp.server.limitTemperatureMap(-1);
        }
        // Exactly one reload happened and the station count is still 22, so the short answer left
        // the earlier list in place.
        assertEquals(loads + 1, StandInApp.server.hits("temperature-map"));
        assertEquals(22, stations.size());
    }

    /** The map as a returning user sees it (help page and tour seen), past the splash. */
    static RadarMapActivity openMap() throws Exception {
        // Both flags are set before the activity is built, so it starts on the map without the
        // help page or the tour prompt.
        Settings.isShowHelpOnStartup().set(false);
        SettingsWrapperRadarNow.setAppTourViewed(true);
        RadarMapActivity map = Robolectric.buildActivity(RadarMapActivity.class).setup().get();
        // Four real seconds let the splash pass before waiting, up to a minute, for the
        // temperature map.
        Screens.run(4000);
        until(() -> RadarNow.core().model().isTemperatureMapAvailable.get(), 60000);
        return map;
    }

    /** Lets the app run until the condition holds, at most for the given time. */
    static void until(BooleanSupplier condition, long millis) throws InterruptedException {
        // Real time is used, not the Robolectric clock, because answers come from other threads;
        // the condition is checked before each 200 ms run, so one already true returns at once,
        // and on timeout the method just returns and leaves the caller's assertion to fail.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Screens.run(200);
    }

    private static void openPanel(RadarMapActivity map) throws Exception {
        map.findViewById(R.id.CurrentConditionsButton).performClick();
        // The panel appears only after its data arrives, so visibility is polled before it is
        // asserted.
        until(() -> map.ui().currentConditionsUI().isVisible(), 60000);
        assertTrue(map.ui().currentConditionsUI().isVisible());
    }

    private static void tapStation(RadarMapActivity map, String id) throws Exception {
        TemperatureMap.WeatherStation station = RadarNow.core().model().weatherStations().findStationById(id);
        // The station's geo point is projected to map pixels, then the screen rect's origin is
        // subtracted to give the coordinates onSingleClick takes; half a second then lets the
        // click be handled.
        Point p = map.getMapView().getProjection().toPixels(station.geoPoint, null);
        Rect screen = map.getMapView().getScreenRect(null);
        map.onSingleClick(p.x - screen.left, p.y - screen.top);
        Screens.run(500);
    }

    private static String text(RadarMapActivity map, int id) {
        // Throws ClassCastException if the id is not a TextView and NullPointerException if no
        // view has it.
        return ((TextView) map.findViewById(id)).getText().toString();
    }
}
