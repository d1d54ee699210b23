package com.dorsaza.radarnow.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.StartupActivity;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;
import com.dorsaza.radarnow.testing.Screens;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test-side steps on the map screen: opens it past the splash as a returning user (no help page),
 * and answers the dialogs it shows as a user would.
 */
final class MapScreen {
    private MapScreen() {
    }

    static ActivityController<RadarMapActivity> open() throws Exception {
        Settings.isShowHelpOnStartup().set(false);
        return start();
    }

    /** Starts the map with the settings as they are, and waits until the splash has gone. */
    static ActivityController<RadarMapActivity> start() throws Exception {
        // As on a device: the launcher screen opens the map and is still started while it is created.
        ActivityController<StartupActivity> launcher = Robolectric.buildActivity(StartupActivity.class).setup();
        android.view.View next = launcher.get().findViewById(R.id.permissionsContinue);
        if (next != null) next.performClick();
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(RadarMapActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<RadarMapActivity> map = Robolectric.buildActivity(RadarMapActivity.class, intent).setup();
        Screens.run(4000);
        return map;
    }

    /** Picks the item of the open menu dialog whose text starts with the given text. */
    static void pick(String item) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadow = shadowOf(menu);
        CharSequence[] items = shadow.getItems();
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i].toString().startsWith(item)) {
                shadow.clickOnItem(i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No menu item [" + item + "] in " + (items == null ? "no menu" : Arrays.toString(items)));
    }

    static void pick(int item) {
        pick(org.robolectric.RuntimeEnvironment.getApplication().getString(item));
    }

    /** Types into the open one-field editor and presses OK. */
    static void type(String text) {
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) editor.findViewById(R.id.EditTextField)).setText(text);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The message of the latest dialog. */
    static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a message dialog is shown", dialog instanceof AlertDialog && dialog.isShowing());
        return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    static Intent nextStarted(RadarMapActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
