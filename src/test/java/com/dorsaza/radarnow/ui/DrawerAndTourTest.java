/*
 * Exercises the navigation drawer, the contact and about entries, and the first-start app tour,
 * each test opening the map through MapScreen. The item helper fires a drawer menu entry, idles
 * the main looper and returns the intent the map recorded as started, so each entry is checked by
 * where it would navigate rather than by running the target screen. The tour test walks the
 * TapTargetView steps by finding the topmost one in the view tree and sending it synthetic
 * touches, then cancels with Back and checks that a fresh start shows no prompt.
 */
package com.dorsaza.radarnow.ui;

import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.HelpActivity;
import com.dorsaza.radarnow.activities.OptionsActivity;
import com.dorsaza.radarnow.activities.WarningListActivity;
import com.dorsaza.radarnow.core.consts.ServerConsts;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;
import com.dorsaza.radarnow.testing.Screens;
import com.dorsaza.radarnow.testing.ShadowZoomButtons;
import com.dorsaza.radarnow.testing.StandInApp;
import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The navigation drawer, contact us and about, and the app tour, from the map screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StandInApp.class, shadows = ShadowZoomButtons.class)
public class DrawerAndTourTest {

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        RadarMapActivity map = MapScreen.open().get();
        map.findViewById(R.id.HamburgerButton).performClick();
        // Half a second after the hamburger click lets the drawer start opening before the frames
        // are drawn.
        Screens.run(500);
        // The drawer slides in while it is drawn.
        for (int frame = 0; frame < 10; frame++) {
            // Ten draws 50 ms apart give the slide time to finish; each save overwrites
            // drawer.png, so only the last frame is kept.
            Screens.save(map, "drawer");
            Screens.run(50);
        }
        assertTrue(map.ui().drawer().isDrawerVisible(map.ui().navigationView()));

        // Each item call takes the next started intent, so the entries are checked one after
        // another and each check sees only its own intent.
        Intent alerts = item(map, R.id.MenuItemAlerts);
        assertEquals(WarningListActivity.class.getName(), alerts.getComponent().getClassName());
        assertTrue(alerts.getBooleanExtra(WarningListActivity.PARAM_OPENED_FROM_MAP, false));
        assertEquals(OptionsActivity.class.getName(), item(map, R.id.MenuItemSettings).getComponent().getClassName());
        Intent status = item(map, R.id.MenuItemSystemStatus);
        assertEquals(HelpActivity.class.getName(), status.getComponent().getClassName());
        // System status opens the help screen on the diagnostics page rather than a screen of its
        // own.
        assertEquals(ServerConsts.DIAGNOSTICS_URL, status.getStringExtra(HelpActivity.PARAM_PAGE_URL));
        assertEquals(HelpActivity.class.getName(), item(map, R.id.MenuItemHelp).getComponent().getClassName());

    }

    @Test
    public void contactUsSendsClientDetailsAndAboutShowsTheVersion() throws Exception {
        RadarMapActivity map = MapScreen.open().get();
        Intent chooser = item(map, R.id.MenuItemContactUs);
        // Contact us wraps a send intent in a chooser; the inner intent carries the recipient and
        // a body holding the client details, marked by "rid: ".
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("rid: "));

        Intent settings = item(map, R.id.MenuItemSettings);
        // The options screen is built from the settings intent, and its about preference is
        // clicked by calling its listener directly.
        PreferenceActivity options = (PreferenceActivity) Robolectric.buildActivity(OptionsActivity.class, settings).setup().get();
        Preference about = options.findPreference("about");
        about.getOnPreferenceClickListener().onPreferenceClick(about);
        Screens.run(300);
        // The message shown after the about click must contain the app name.
        assertTrue(MapScreen.message().contains(map.getString(R.string.app_name)));
    }

    @Test
    public void tourIsOfferedAfterTheSplashAndNotAgainOnceCancelled() throws Exception {
        // First start: the help page opens over the map; Back closes it and the map resumes.
        Settings.isShowHelpOnStartup().set(true);
        // With the help flag set, starting the map records a HelpActivity start; pausing and
        // resuming the controller plays the return from that page.
        ActivityController<RadarMapActivity> controller = MapScreen.start();
        RadarMapActivity map = controller.get();
        assertEquals(HelpActivity.class.getName(), MapScreen.nextStarted(map).getComponent().getClassName());
        controller.pause().resume();
        Screens.run(4000);
        // findViewById also finds hidden views, so null here means the splash wrapper was removed
        // from the tree, not just hidden.
        assertNull("no splash left over the map", map.findViewById(R.id.SplashVieWrapper));

        // The tour prompt is the latest dialog, and its start button begins the first step.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.btn_start_tour).performClick();
        Screens.run(1500);
        TapTargetView step = step(map);
        // The first step is tapped at the centre of the window; the step found afterwards must be
        // a different object.
        tap(step, map.getWindow().getDecorView().getWidth() / 2, map.getWindow().getDecorView().getHeight() / 2);
        Screens.run(1500);
        TapTargetView search = step(map);
        assertTrue("the tour moves to its next step", search != step);
        View button = map.findViewById(R.id.imgSearch);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // The search step is tapped at the centre of the search button, computed from its window
        // position and size.
        tap(search, at[0] + button.getWidth() / 2, at[1] + button.getHeight() / 2);
        Screens.run(1500);
        TapTargetView zoom = step(map);
        assertTrue(zoom != search);

        // Back cancels the tour, which is then marked viewed.
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back is sent as a down then an up event, as a real key press would be.
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Screens.run(1500);
        assertEquals(map.getString(R.string.app_tour_cancelled), MapScreen.message());
        assertTrue(SettingsWrapperRadarNow.getAppTourViewed());

        // The activity is torn down fully and the dialog record cleared, so the next start is
        // checked from an empty record.
        controller.pause().stop().destroy();
        ShadowDialog.reset();
        MapScreen.start();
        assertNull("no prompt next time", ShadowDialog.getLatestDialog());
    }

    private static Intent item(RadarMapActivity map, int id) {
        // performIdentifierAction runs the item's handler; idling the main looper then runs
        // anything it posted before the started intent is read.
        map.ui().navigationView().getMenu().performIdentifierAction(id, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return MapScreen.nextStarted(map);
    }

    private static TapTargetView step(RadarMapActivity map) {
        TapTargetView found = find(map.getWindow().getDecorView());
        assertTrue("a tour step is shown", found != null);
        return found;
    }

    private static TapTargetView find(View view) {
        if (view instanceof TapTargetView) return (TapTargetView) view;
        if (view instanceof ViewGroup) {
            // Children are searched from last to first, so the topmost TapTargetView, drawn last,
            // is found first.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                TapTargetView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void tap(View view, int x, int y) {
        // Down and up at the same point, 50 ms apart in event time, make a tap; x and y are
        // delivered as the event's position within the given view.
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
