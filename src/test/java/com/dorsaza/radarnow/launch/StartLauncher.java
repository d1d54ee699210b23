package com.dorsaza.radarnow.launch;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.StartupActivity;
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
            ShadowActivity.IntentForResult forResult = parent.getNextStartedActivityForResult();
            Intent intent = forResult != null ? forResult.intent : parent.getNextStartedActivity();
            if (intent == null)
                break;
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            Screens.run(Long.getLong("launcher.wait", 8000));
            show(opened.get());
            if (top.get().isFinishing()) {
                top = opened;
                continue;
            }
            // Back closes the screen on top, and the one below gets its result and resumes.
            top.pause().stop();
            opened.get().onBackPressed();
            ShadowActivity closed = shadowOf(opened.get());
            if (forResult != null)
                parent.receiveResult(intent, closed.getResultCode(), closed.getResultIntent());
            opened.pause().stop().destroy();
            top.restart().resume();
            Screens.run(Long.getLong("launcher.wait", 8000));
            show(top.get());
        }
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
