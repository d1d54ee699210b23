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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app under Robolectric from StartupActivity, against the
 * stand-in server, follows each screen it opens, saves a PNG of each under target/screens/ and
 * prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StandInApp.class, shadows = ShadowZoomButtons.class)
public class StartLauncher {

    @Test
    public void launch() throws Exception {
        Activity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        int screen = 1;
        show(activity, screen++);
        View next = activity.findViewById(R.id.permissionsContinue);
        if (next != null && next.isShown()) {
            next.performClick();
            Screens.run(500);
        }
        Intent intent;
        while (screen < 6 && (intent = shadowOf(activity).getNextStartedActivity()) != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            Screens.run(Long.getLong("launcher.wait", 8000));
            show(activity, screen++);
        }
    }

    private static void show(Activity activity, int number) throws Exception {
        String name = String.format("%02d-%s", number, activity.getClass().getSimpleName());
        System.out.println("== Screen " + name + " -> " + Screens.save(activity, name));
        for (String text : Screens.texts(activity))
            System.out.println("   " + text.replace('\n', ' '));
    }
}
