package com.dorsaza.radarnow.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.model.TemperatureMap;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;
import com.dorsaza.radarnow.testing.Screens;
import com.dorsaza.radarnow.testing.ShadowZoomButtons;
import com.dorsaza.radarnow.testing.StandInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The hourly forecast screen, opened from the map (long press of the current-conditions button,
 * and the panel's forecast button), against the stand-in forecast API. The screen is wide enough
 * (>= 384 dp) for the feels-like column.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StandInApp.class, shadows = ShadowZoomButtons.class, qualifiers = "w411dp-h800dp")
public class ForecastTest {

    @Test
    public void hourlyForecastByDayWithFeelsLikeForTwoPlaces() throws Exception {
        Settings.isShowHelpOnStartup().set(false);
        SettingsWrapperRadarNow.setAppTourViewed(true);
        RadarMapActivity map = Robolectric.buildActivity(RadarMapActivity.class).setup().get();
        // The station lookup and the tap on the map below need the temperature map to be loaded.
        Screens.run(4000);
        until(() -> RadarNow.core().model().isTemperatureMapAvailable.get());

        map.findViewById(R.id.CurrentConditionsButton).performLongClick();
        WeatherActivity memphis = open(map);
        assertEquals("Memphis, TN", text(memphis, R.id.weather_forecast_location));
        assertForecastRows(memphis);

        TemperatureMap.WeatherStation jonesboro = RadarNow.core().model().weatherStations().findStationById("KJBR");
        // Converts the station's geo point to map pixels, then subtracts the screen rect's origin
        // so onSingleClick gets coordinates relative to the view; for example pixel (600, 400)
        // with left 500 and top 300 gives (100, 100).
        Point p = map.getMapView().getProjection().toPixels(jonesboro.geoPoint, null);
        Rect screen = map.getMapView().getScreenRect(null);
        map.onSingleClick(p.x - screen.left, p.y - screen.top);
        // The title must show the station before the forecast button is pressed, so the forecast
        // opens for that station.
        until(() -> ((TextView) map.findViewById(R.id.locationTitle)).getText().toString().equals("Jonesboro Municipal"));
        map.findViewById(R.id.btnForecast).performClick();
        WeatherActivity other = open(map);
        assertEquals("Jonesboro, AR", text(other, R.id.weather_forecast_location));
        assertForecastRows(other);
        Screens.save(other, "forecast");

        // A device language that writes decimals with a comma: the points request and the heat index still work.
        Locale given = Locale.getDefault();
        // Locale.setDefault changes the whole JVM, so the finally block restores the old locale
        // for everything that runs later.
        Locale.setDefault(Locale.GERMANY);
        try {
            WeatherActivity.sForecastLocation = RadarNow.core().model().weatherStations().findStationById("KMEM").location;
            // Built without an intent, so the location comes from the static field set on the line
            // above.
            WeatherActivity german = Robolectric.buildActivity(WeatherActivity.class).setup().get();
            until(() -> german.getListAdapter().getCount() > 0);
            ListAdapter adapter = german.getListAdapter();
            int hours = 0;
            for (int i = 0; i < adapter.getCount(); i++)
                if (adapter.getItemViewType(i) != 1) hours++;
            assertEquals(36, hours);
        } finally {
            Locale.setDefault(given);
        }
    }

    @Test
    public void failedForecastOffersRetryAndClose() throws Exception {
        Location paris = new Location("");
        paris.setLatitude(48.85);
        paris.setLongitude(2.35);
        WeatherActivity.sForecastLocation = paris;
        WeatherActivity forecast = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Counted after the first failure, so the retry's single extra request can be measured.
        int asked = StandInApp.server.hits("forecast.points");

        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(retry.isShowing());
        assertEquals("Data Unavailable For Requested Point", String.valueOf(shadowOf(retry).getMessage()));
        assertEquals("Try again", retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The retry has run once a new dialog has replaced the old one; the points count has then
        // grown by exactly one.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != retry);
        assertEquals(asked + 1, StandInApp.server.hits("forecast.points"));

        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != retry && again.isShowing());
        // The negative button on the second failure dialog closes the screen.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.run(200);
        assertTrue(forecast.isFinishing());
    }

    /**
     * Checks that the map started WeatherActivity, builds it from that same intent so its extras
     * arrive, and waits until rows are listed.
     */
    private static WeatherActivity open(RadarMapActivity map) throws Exception {
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(WeatherActivity.class.getName(), intent.getComponent().getClassName());
        WeatherActivity forecast = Robolectric.buildActivity(WeatherActivity.class, intent).setup().get();
        until(() -> forecast.getListAdapter().getCount() > 0);
        return forecast;
    }

    /** Lets the app run until the condition holds, at most 60 s. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline: on timeout until() returns without an error, so the assertions
        // that follow are what fail.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Screens.run(200);
    }

    /** Day headings before the hours of each day; each hour has temperature, precipitation, wind and feels like. */
    private static void assertForecastRows(WeatherActivity forecast) {
        ListAdapter adapter = forecast.getListAdapter();
        int days = 0, hours = 0, feltOtherwise = 0;
        // View type 1 marks a day heading, and the list must begin with one.
        assertEquals(1, adapter.getItemViewType(0));
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, forecast.getListView());
            if (adapter.getItemViewType(i) == 1) {
                days++;
                assertTrue(text(row, android.R.id.text1).matches("\\w{3}, \\w{3} \\d{1,2}, \\d{4}"));
                continue;
            }
            hours++;
            // Hour rows read like "3PM", "78°F", "20 %" and "NW 12" in order, with the feels-like
            // column shown and holding a temperature as well.
            assertTrue(text(row, android.R.id.text1).matches("\\d{1,2}(AM|PM)"));
            assertTrue(text(row, android.R.id.text2).matches("\\d+°F"));
            assertTrue(text(row, R.id.text3).matches("\\d+ %"));
            assertTrue(text(row, R.id.text4).matches("[NESW]+ \\d+"));
            assertTrue(row.findViewById(R.id.text5).getVisibility() == View.VISIBLE);
            assertTrue(text(row, R.id.text5).matches("\\d+°F"));
            // Counts the hours where feels like differs from the temperature; at least one must
            // differ, which shows a heat index was applied and the temperature was not just
            // copied.
            if (!text(row, R.id.text5).equals(text(row, android.R.id.text2)))
                feltOtherwise++;
        }
        assertEquals(36, hours);
        assertTrue(days >= 2);
        assertTrue("heat index applied", feltOtherwise > 0);
        // The header's feels-like column has to be shown at this screen width.
        assertTrue(forecast.findViewById(R.id.TableHeader).findViewById(R.id.text5).isShown());
    }

    private static String text(WeatherActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
