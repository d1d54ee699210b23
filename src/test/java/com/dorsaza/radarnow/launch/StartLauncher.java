package com.dorsaza.radarnow.launch;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.DetailedWeatherActivity;
import com.dorsaza.radarnow.activities.HelpActivity;
import com.dorsaza.radarnow.activities.OptionsActivity;
import com.dorsaza.radarnow.activities.StartupActivity;
import com.dorsaza.radarnow.activities.WarningListActivity;
import com.dorsaza.radarnow.activities.WeatherActivity;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;
import com.dorsaza.radarnow.testing.Flow;
import com.dorsaza.radarnow.testing.Screens;
import com.dorsaza.radarnow.testing.ShadowZoomButtons;
import com.dorsaza.radarnow.testing.StandInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app under Robolectric from StartupActivity, against the
 * stand-in server, and follows the screens it opens. A screen that opens on top of another (help,
 * what's new) is shown and then closed with Back, as a user would, and the screen below resumes.
 * Then, from the map, it opens the screens a user reaches from there: the drawer's alerts list,
 * settings and help, the current-conditions panel with its detailed conditions, and the forecast.
 * Each screen is saved as a PNG under target/screens/ and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StandInApp.class, shadows = ShadowZoomButtons.class)
public class StartLauncher {
    private int screen = 1;

    @Test
    public void launch() throws Exception {
        ActivityController<? extends Activity> top = Robolectric.buildActivity(StartupActivity.class).setup();
        show(top.get());
        View next = top.get().findViewById(R.id.permissionsContinue);
        if (next != null && next.isShown()) {
            next.performClick();
            Screens.run(500);
        }
        for (int step = 0; step < 6; step++) {
            ShadowActivity parent = shadowOf(top.get());
            Intent intent = parent.getNextStartedActivity();
            if (intent == null)
                break;
            // Robolectric also lists a started activity among those started for a result.
            ShadowActivity.IntentForResult forResult = parent.peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(intent))
                parent.getNextStartedActivityForResult();
            else
                forResult = null;
            boolean replaces = top.get().isFinishing();
            // The screen below stops while another covers it, as on a device.
            if (!replaces) {
                top.pause().stop();
                Screens.run(500);
            }
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            Screens.run(Long.getLong("launcher.wait", 8000));
            show(opened.get());
            if (replaces) {
                top = opened;
                continue;
            }
            // Back closes the screen on top, and the one below gets its result and resumes.
            opened.get().onBackPressed();
            if (forResult != null)
                Flow.result(top.get(), opened.get());
            opened.pause().stop().destroy();
            top.restart().resume();
            Screens.run(Long.getLong("launcher.wait", 8000));
            show(top.get());
        }
        if (top.get() instanceof RadarMapActivity)
            tour(top);
    }

    private void tour(ActivityController<? extends Activity> top) throws Exception {
        RadarMapActivity map = (RadarMapActivity) top.get();
        Flow.drawer(map, R.id.MenuItemAlerts);
        visit(top, WarningListActivity.class);
        Flow.drawer(map, R.id.MenuItemSettings);
        visit(top, OptionsActivity.class);
        Flow.drawer(map, R.id.MenuItemHelp);
        visit(top, HelpActivity.class);
        map.findViewById(R.id.CurrentConditionsButton).performClick();
        Screens.run(Long.getLong("launcher.wait", 8000));
        show(map);
        map.findViewById(R.id.moreButton).performClick();
        visit(top, DetailedWeatherActivity.class);
        map.findViewById(R.id.btnForecast).performClick();
        visit(top, WeatherActivity.class);
    }

    /** Shows the screen the map has just opened, then leaves it with Back and the map resumes. */
    private void visit(ActivityController<? extends Activity> top, Class<? extends Activity> type) throws Exception {
        Screens.run(500);
        Intent intent = Flow.started(top.get(), type);
        if (intent == null) {
            System.out.println("== " + type.getSimpleName() + " did not open");
            return;
        }
        top.pause().stop();
        ActivityController<? extends Activity> opened = Robolectric.buildActivity(type, intent).setup();
        Screens.run(Long.getLong("launcher.wait", 8000));
        show(opened.get());
        opened.get().onBackPressed();
        opened.pause().stop().destroy();
        top.restart().resume();
        Screens.run(1000);
    }

    /** Draws the screen a few times (the map asks for its tiles while it draws), then saves it. */
    private void show(Activity activity) throws Exception {
        String name = String.format("%02d-%s", screen++, activity.getClass().getSimpleName());
        for (int i = 0; i < 4; i++) {
            Screens.save(activity, name);
            Screens.run(1000);
        }
        System.out.println("== Screen " + name + " -> " + Screens.save(activity, name));
        for (String text : Screens.texts(activity))
            System.out.println("   " + text.replace('\n', ' '));
    }
}
