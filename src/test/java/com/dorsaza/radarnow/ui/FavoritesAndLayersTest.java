/*
 * Drives favorites, the opacity panel with the map theme, clutter rejection and the composite
 * layer on the map screen. Billing state is set through BillingClient.setTestPurchases before the
 * map opens, and the @After method clears it so a purchase does not carry into the next test.
 * Favorites are handled through long clicks on the map, whose menu MapScreen.pick answers and
 * whose name editor MapScreen.type fills; the list is then read back through FavoritesUI,
 * including after readAll reloads it.
 */
package com.dorsaza.radarnow.ui;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.HelpActivity;
import com.dorsaza.radarnow.activities.MarketingActivity;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.overlays.RNMapView;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;
import com.dorsaza.radarnow.testing.Screens;
import com.dorsaza.radarnow.testing.ShadowZoomButtons;
import com.dorsaza.radarnow.testing.StandInApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Favorites, the layers/opacity panel with the map theme, clutter rejection, the composite layer
 * and the precipitation legend, from the map screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StandInApp.class, shadows = ShadowZoomButtons.class)
public class FavoritesAndLayersTest {

    @After
    public void noPurchase() {
        BillingClient.setTestPurchases(null);
    }

    @Test
    public void addingAFavoriteIsPremiumForAFreeUser() throws Exception {
        RadarMapActivity map = MapScreen.open().get();
        // A long click at map pixel (100, 300) offers the menu picked from below.
        map.onLongClick(100, 300);
        Screens.run(300);
        MapScreen.pick(R.string.title_add_to_favorites);

        // Without a purchase the add action starts the marketing page for a result, on the
        // favorites help file, instead of opening the name editor.
        Intent page = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(MarketingActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("file:///android_asset/help/learn_more_fav.html", page.getStringExtra(HelpActivity.PARAM_PAGE_URL));
        // Passes when no dialog was ever shown or when the latest one is closed.
        assertTrue("no name editor", ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void favoriteIsAddedRenamedOpenedOnStartupAndDeleted() throws Exception {
        // One acknowledged purchase of one_time_premium with purchaseState 1, the purchased state,
        // makes this user premium for the test.
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase(
                "{\"productIds\":[\"one_time_premium\"],\"purchaseState\":1,\"purchaseToken\":\"t1\",\"acknowledged\":true}", "s")));
        ActivityController<RadarMapActivity> controller = MapScreen.open();
        RadarMapActivity map = controller.get();

        map.onLongClick(100, 300);
        Screens.run(300);
        MapScreen.pick(R.string.title_add_to_favorites);
        MapScreen.type("Cabin");
        assertEquals(1, FavoritesUI.favorites().size());
        // The only favorite is kept and checked again after the rename, so edits are expected to
        // change this same object.
        FavoritesUI.Favorite cabin = FavoritesUI.favorites().listing().get(0);
        assertEquals("Cabin", cabin.name());

        // Later long clicks at the same point land on the new favorite, so the menu offers edit
        // and open-on-startup.
        map.onLongClick(100, 300);
        Screens.run(300);
        MapScreen.pick(R.string.title_edit);
        MapScreen.type("Lake cabin");
        map.onLongClick(100, 300);
        Screens.run(300);
        MapScreen.pick(R.string.title_open_on_startup);
        assertEquals("Lake cabin", cabin.name());
        assertTrue(cabin.isOpenOnStartup());

        // The next start opens the map on the favorite.
        controller.pause().stop().destroy();
        // The restarted map must be centred on the favorite within 0.05 degrees of its latitude
        // and longitude.
        RadarMapActivity next = MapScreen.start().get();
        RNMapView view = next.getMapView();
        assertEquals(cabin.lat, view.getScreenCenterLocation().getLatitude(), 0.05);
        assertEquals(cabin.lng, view.getScreenCenterLocation().getLongitude(), 0.05);

        // A long click at the view's centre lands on the favorite the map opened on.
        next.onLongClick(view.getWidth() / 2, view.getHeight() / 2);
        Screens.run(300);
        MapScreen.pick(R.string.title_delete);
        assertEquals(0, FavoritesUI.favorites().size());
        // readAll reloads the list, so the empty size shows the deletion was stored and not only
        // removed in memory.
        FavoritesUI.favorites().readAll();
        assertEquals("the deletion is saved", 0, FavoritesUI.favorites().size());
    }

    @Test
    public void opacityPanelChangesTheMapAndThemeRestartsIt() throws Exception {
        RadarMapActivity map = MapScreen.open().get();
        map.findViewById(R.id.HamburgerButton).performClick();
        // The opacity item is fired on the menu directly after the drawer is opened.
        map.ui().navigationView().getMenu().performIdentifierAction(R.id.MenuItemOpacity, 0);
        Screens.run(300);
        assertEquals(View.VISIBLE, map.findViewById(R.id.OpacityControlsBody).getVisibility());

        ((SeekBar) map.findViewById(R.id.map_opacity)).setProgress(0);
        ((SeekBar) map.findViewById(R.id.overlay_opacity)).setProgress(30);
        // Each SeekBar change is written at once to its setting, read back as an Integer.
        assertEquals(0, (int) RadarNow.core().settings().baseOpacity.get());
        assertEquals(30, (int) RadarNow.core().settings().radarOpacity.get());

        // Radar stations start shown and one click hides them; the county layer starts off, and
        // one click turns it on and shows its opacity slider.
        assertTrue(((CheckBox) map.findViewById(R.id.checkboxRadars)).isChecked());
        map.findViewById(R.id.checkboxRadars).performClick();
        assertFalse(Settings.isShowRadarStations().get());
        map.findViewById(R.id.checkbox_county_layer).performClick();
        assertTrue(Settings.isShowCountyLayer().get());
        assertEquals(View.VISIBLE, map.findViewById(R.id.county_opacity_wrapper).getVisibility());

        // Three close-and-reopen rounds check that the light theme is checked each time the panel
        // opens; Back is pressed until the body is gone, as one press is not assumed to close it.
        for (int opening = 0; opening < 3; opening++) {
            assertTrue("the stored theme is checked", ((RadioButton) map.findViewById(R.id.rbtnLight)).isChecked());
            while (map.findViewById(R.id.OpacityControlsBody).getVisibility() == View.VISIBLE)
                map.onBackPressed();
            map.ui().navigationView().getMenu().performIdentifierAction(R.id.MenuItemOpacity, 0);
            Screens.run(300);
        }
        // Choosing dark stores the theme and finishes the map to restart it; the loop waits up to
        // ten seconds for finishing.
        map.findViewById(R.id.rbtnDark).performClick();
        for (int wait = 0; wait < 20 && !map.isFinishing(); wait++)
            Screens.run(500);
        // The dark theme is stored as the string "2" in the isOldMqMaps setting.
        assertEquals("2", Settings.isOldMqMaps());
        assertTrue(map.isFinishing());
        Intent restart = shadowOf(map).getNextStartedActivity();
        assertEquals(RadarMapActivity.class.getName(), restart.getComponent().getClassName());

        map.onBackPressed();
    }

    @Test
    public void clutterRejectionAndCompositeLayerSwitchTheMap() throws Exception {
        RadarMapActivity map = MapScreen.open().get();
        assertEquals(View.VISIBLE, map.findViewById(R.id.ClutterRejectionButton).getVisibility());
        map.findViewById(R.id.ClutterRejectionButton).performClick();
        // The clutter button switches the local view's product to its clutter-rejected form.
        assertTrue(map.getMapView().localViewManager().product().isClutterRejection);

        // A long click on zoom out brings the map to its full view, where the composite button is
        // expected to show.
        map.findViewById(R.id.ZoomOutButton).performLongClick();
        Screens.run(500);
        assertTrue(map.getMapView().isFullView());
        View composite = map.findViewById(R.id.CompositeLayerButton);
        assertEquals(View.VISIBLE, composite.getVisibility());
        // The flag is read before the click so the toggle is checked from either starting state,
        // and the legend's visibility must follow it.
        boolean precipitation = map.getMapView().isPrecipitationLayerVisible;
        composite.performClick();
        assertNotEquals(precipitation, map.getMapView().isPrecipitationLayerVisible);
        View legend = map.findViewById(R.id.precipitationTypeLegend);
        assertEquals(map.getMapView().isPrecipitationLayerVisible, legend.getVisibility() == View.VISIBLE);

        // The layer is switched back on if the click hid it, so the legend can be clicked.
        if (!map.getMapView().isPrecipitationLayerVisible) composite.performClick();
        legend.performClick();
        Screens.run(300);
        // The legend click must open the precipitation legend info dialog, and it must be showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof com.dorsaza.lib.PrecipitationLegendInfoDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
