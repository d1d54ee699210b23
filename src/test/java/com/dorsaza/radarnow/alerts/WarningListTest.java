/*
 * Opens the map at a county where StandInApp serves three alerts, then builds a
 * WarningListActivity from the intent the alerts button sent. The checks read the list's
 * RecyclerView rows. The map controller is paused while the list is in front and resumed after
 * "find on map" closes the list; the map then shows one polygon and centres on it. Rows are read
 * after a forced measure and layout, so each check sees the order the adapter holds after a detail
 * view or a dismiss has re-sorted it.
 */
package com.dorsaza.radarnow.alerts;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.HelpActivity;
import com.dorsaza.radarnow.activities.MarketingActivity;
import com.dorsaza.radarnow.activities.WarningListActivity;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;
import com.dorsaza.radarnow.testing.Screens;
import com.dorsaza.radarnow.testing.ShadowZoomButtons;
import com.dorsaza.radarnow.testing.StandInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static com.dorsaza.radarnow.alerts.AlertScreens.openMapAt;
import static com.dorsaza.radarnow.alerts.AlertScreens.polygons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The warnings list opened from the map's alerts button: rows in the code's order with their
 * colours, details, dismiss, and "find on map" back on the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, shadows = ShadowZoomButtons.class)
public class WarningListTest {

    /**
     * Measures and lays out at a fixed 480 by 800 so the RecyclerView creates child views in the
     * test. Only the children that fit are named, so a list taller than 800 pixels would be cut
     * short.
     */
    private static List<String> names(RecyclerView rows) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            names.add(((TextView) rows.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        return names;
    }

    /**
     * Reads the row's colour strip, whose background must be a ColorDrawable or the cast fails.
     */
    private static int colour(RecyclerView rows, int row) {
        return ((ColorDrawable) rows.getChildAt(row).findViewById(R.id.warning_color).getBackground()).getColor();
    }

    /**
     * Opens the row's action menu, clicks the dialog item at a zero-based position and waits for
     * the change: item 1 is the second menu entry, item 2 the third.
     */
    private static void menuItem(RecyclerView rows, int row, int item) throws Exception {
        rows.getChildAt(row).findViewById(R.id.action_menu).performClick();
        Screens.run(300);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Screens.run(1500);
    }

    @Test
    public void listDetailsDismissAndFindOnMap() throws Exception {
        ActivityController<RadarMapActivity> mapScreen = openMapAt(35.5, -97.5);
        RadarMapActivity map = mapScreen.get();
        map.findViewById(R.id.AlertsButton1).performClick();
        Intent open = shadowOf(map).getNextStartedActivity();
        assertEquals(WarningListActivity.class.getName(), open.getComponent().getClassName());
        // Pausing the map mirrors it going behind the list; it is resumed only after the list
        // finishes.
        mapScreen.pause();
        // The list is built from the exact intent the button sent, so it receives the same extras.
        ActivityController<WarningListActivity> listScreen = Robolectric.buildActivity(WarningListActivity.class, open).setup();
        WarningListActivity list = listScreen.get();
        Screens.run(1500);
        RecyclerView rows = list.findViewById(R.id.alert_list);

        // Priority (red, orange, yellow) first, then the newest.
        assertEquals("[Tornado Warning, Severe Thunderstorm Warning, Flash Flood Watch]", names(rows).toString());
        assertEquals(list.getResources().getColor(R.color.alert_red), colour(rows, 0));
        assertEquals(list.getResources().getColor(R.color.alert_orange), colour(rows, 1));
        assertEquals(list.getResources().getColor(R.color.alert_yellow), colour(rows, 2));
        assertEquals("Oklahoma County", ((TextView) list.findViewById(R.id.countyName)).getText().toString());

        // A row opens the warning's details.
        rows.getChildAt(0).performClick();
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(MarketingActivity.class.getName(), details.getComponent().getClassName());
        // The details intent carries the warning's HTML in PARAM_WARNING_HTML rather than a page
        // URL.
        assertTrue(details.getStringExtra(HelpActivity.PARAM_WARNING_HTML).contains("Tornado Warning"));
        Screens.run(1500);

        // Opened details count as seen: the tornado warning turns grey and moves down.
        assertEquals("Tornado Warning", names(rows).get(2));
        assertEquals(0xFFAAAAAA, colour(rows, 2));

        // Dismiss (menu item 2) greys the flood watch too and takes it off the map.
        menuItem(rows, 1, 1);
        // After the dismiss, both grey rows sit below the remaining coloured one.
        assertEquals("[Severe Thunderstorm Warning, Flash Flood Watch, Tornado Warning]", names(rows).toString());
        assertEquals(0xFFAAAAAA, colour(rows, 1));

        // Find on map (menu item 3) closes the list, and the map zooms to the warning's box.
        menuItem(rows, 0, 2);
        assertTrue(list.isFinishing());
        mapScreen.resume();
        Screens.run(3000);
        assertEquals(1, polygons(map));
        IGeoPoint centre = map.getMapView().getMapCenter();
        // Both coordinates are allowed 0.02 degrees of difference from the centre of the warning's
        // box.
        assertEquals(35.555, centre.getLatitude(), 0.02);
        assertEquals(-97.41, centre.getLongitude(), 0.02);
    }
}
