/*
 * Drives the map screen under Robolectric. Each test opens it through MapScreen.open as a
 * returning user, acts on it, and waits with Screens.run between steps until the expected view
 * state can be checked. The first test switches to a station that has a notice and checks the
 * notice's text and dismissal. The second fakes a network loss and recovery with the shadowed
 * ConnectivityManager and a connectivity broadcast. The third turns the debug setting on and steps
 * through the debug menu commands, then sets the flag back off as its last step.
 */
package com.dorsaza.radarnow.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.DebugSettingsActivity;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.model.RadarStation;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;
import com.dorsaza.radarnow.testing.Screens;
import com.dorsaza.radarnow.testing.ShadowZoomButtons;
import com.dorsaza.radarnow.testing.StandInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notices and banners of the map screen, and the debug panel and menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StandInApp.class, shadows = ShadowZoomButtons.class)
public class NoticesAndDebugTest {

    @Test
    public void stationNoticeShowsUntilGotIt() throws Exception {
        RadarMapActivity map = MapScreen.open().get();
        View notice = map.findViewById(R.id.LocalViewNoticeWrapper);
        assertEquals("Memphis has no notice", View.GONE, notice.getVisibility());

        RadarStation littleRock = RadarNow.core().model().radarStations().getById("LZK");
        map.switchToLocalViewOfStationAndLock(littleRock);
        // This polls up to 20 times at 500 ms each, so the notice has about 10 s to appear; the
        // loop stops as soon as the notice is visible.
        for (int wait = 0; wait < 20 && notice.getVisibility() != View.VISIBLE; wait++)
            Screens.run(500);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("Radar data may be delayed while the station is upgraded",
                ((TextView) map.findViewById(R.id.LocalViewNoticeText)).getText().toString());

        map.findViewById(R.id.LocalViewNoticeGotIt).performClick();
        Screens.run(500);
        // Only "not VISIBLE" is required here, so both GONE and INVISIBLE pass.
        assertTrue(notice.getVisibility() != View.VISIBLE);
    }

    @Test
    public void bannersShowNetworkLossAndThePaidStatus() throws Exception {
        RadarMapActivity map = MapScreen.open().get();
        // The badge shows the free status after startup and hides again.
        View badge = map.findViewById(R.id.paidStatusBadge);
        View banner = map.findViewById(R.id.NetworkStatusWrapper);
        assertEquals(View.GONE, banner.getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so the same NetworkInfo can be restored after the simulated
        // loss.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network is how the Robolectric shadow models being offline; the
        // CONNECTIVITY_ACTION broadcast that follows goes to the app's receivers so the map can
        // react within the 300 ms run.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.run(300);
        assertEquals(View.VISIBLE, banner.getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.run(300);
        assertEquals(View.GONE, banner.getVisibility());
        // The badge gets up to 20 × 500 ms = 10 s to hide, and any state other than VISIBLE
        // passes.
        for (int wait = 0; wait < 20 && badge.getVisibility() == View.VISIBLE; wait++)
            Screens.run(500);
        assertTrue("the badge hides", badge.getVisibility() != View.VISIBLE);
    }

    @Test
    public void debugPanelAndMenuCommands() throws Exception {
        // The flag is set before the map is opened, so the map is created with debug on.
        Settings.isDebug().set(true);
        ActivityController<RadarMapActivity> screen = MapScreen.open();
        RadarMapActivity map = screen.get();

        map.findViewById(R.id.DebugInfoWrapper).performClick();
        Screens.run(1000);
        TextView details = (TextView) map.findViewById(R.id.DebugDetails);
        assertEquals(View.VISIBLE, details.getVisibility());
        // The full details text is passed as the assertion message, so a failure shows what was
        // there.
        assertTrue(details.getText().toString(), details.getText().toString().contains("Stations draw:"));

        // Each command reopens the debug menu through debugCommand and picks an item by the start
        // of its text; the assertion after it checks that command's effect.
        debugCommand(map, "Show expiration notice");
        assertEquals(View.VISIBLE, map.findViewById(R.id.ExpirationNoticeWrapper).getVisibility());
        debugCommand(map, "Show no radar layers");
        assertEquals(0, map.getOverlayManager().getFrameCount());
        debugCommand(map, "Show zoom level");
        assertTrue(((TextView) map.findViewById(R.id.zoom_level)).getText().toString().startsWith("Zoom: "));
        debugCommand(map, "Settings dump");
        assertTrue(MapScreen.message().length() > 0);
        debugCommand(map, "Clear temperature map");
        assertEquals(0, RadarNow.core().model().weatherStations().size());
        // This item is matched through its string resource rather than a literal, and its effect
        // is read from the next intent the map started.
        debugCommand(map, map.getString(R.string.title_debug_options));
        assertEquals(DebugSettingsActivity.class.getName(), MapScreen.nextStarted(map).getComponent().getClassName());
        debugCommand(map, "Balancer id");
        MapScreen.pick("sv1: 1");
        assertEquals(1, DebugHelper.balancerServerId);
        debugCommand(map, "Balancer id");
        // This second pick is not asserted.
        MapScreen.pick("sv1-5: -1");
        // The splash view is back in the layout right after Force startup and is expected to be
        // gone after 4000 ms, the same wait MapScreen.start uses.
        debugCommand(map, "Force startup");
        assertTrue(map.findViewById(R.id.SplashVieWrapper) != null);
        Screens.run(4000);
        assertTrue(map.findViewById(R.id.SplashVieWrapper) == null);

        // Threaded drawing draws the map on a thread of its own, which ends with the screen.
        map.findViewById(R.id.checkboxThreadDrawing).performClick();
        Screens.save(map, "threaded-drawing");
        // Exactly one draw thread must be alive while the screen runs, and none once the screen is
        // paused, stopped and destroyed and 500 ms have passed.
        assertEquals(1, drawThreads());
        screen.pause().stop().destroy();
        Screens.run(500);
        assertEquals(0, drawThreads());
        Settings.isDebug().set(false);
    }

    /**
     * This matches threads by the simple name of their class rather than by type, counting every
     * live thread in the JVM.
     */
    private static long drawThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getSimpleName().equals("DoubleBufferDrawThread")).count();
    }

    /**
     * This opens the debug menu through the drawer's menu item and idles the main looper so the
     * dialog is showing before MapScreen.pick looks for it.
     */
    private static void debugCommand(RadarMapActivity map, String command) {
        map.ui().navigationView().getMenu().performIdentifierAction(R.id.MenuItemDebug, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MapScreen.pick(command);
    }
}
