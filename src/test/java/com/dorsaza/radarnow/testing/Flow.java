package com.dorsaza.radarnow.testing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.StartupActivity;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test-side steps a user takes: starting the app from StartupActivity to the map, picking a
 * drawer item, following the screen an activity opened, and clicking an entry of a settings
 * screen through its list (as a tap on the row does).
 */
public final class Flow {
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    private Flow() {
    }

    /** Starts the app as the launcher does; the permission screen, if shown, is continued. */
    public static RadarMapActivity startMap() throws Exception {
        Activity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        if (!start.isFinishing())
            start.findViewById(R.id.permissionsContinue).performClick();
        RadarMapActivity map = (RadarMapActivity) open(start, RadarMapActivity.class);
        Screens.run(3000);
        return map;
    }

    /** Builds and starts the next activity the given one started of this class (others skipped). */
    public static Activity open(Activity from, Class<? extends Activity> type) {
        Intent intent = started(from, type);
        if (intent == null)
            throw new AssertionError(type.getSimpleName() + " was not started by " + from.getClass().getSimpleName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The next intent the activity started for this class, or null. */
    public static Intent started(Activity from, Class<? extends Activity> type) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))
                return intent;
        }
        return null;
    }

    /** Picks an item of the map's navigation drawer. */
    public static void drawer(RadarMapActivity map, int itemId) {
        map.ui().navigationView().getMenu().performIdentifierAction(itemId, 0);
    }

    /** Taps the row of the entry with this key on the screen (or sub-screen) that holds it. */
    public static void click(PreferenceActivity activity, String key) {
        Preference pref = activity.findPreference(key);
        if (pref == null)
            throw new AssertionError("no entry " + key);
        PreferenceScreen screen = screenOf(activity.getPreferenceScreen(), pref);
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                screen.onItemClick(activity.getListView(), null, i, 0);
                return;
            }
        }
        throw new AssertionError("entry " + key + " is not shown");
    }

    private static PreferenceScreen screenOf(PreferenceScreen screen, Preference pref) {
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            if (p == pref)
                return screen;
            if (p instanceof PreferenceGroup) {
                PreferenceGroup group = (PreferenceGroup) p;
                PreferenceScreen found = group instanceof PreferenceScreen ? screenOf((PreferenceScreen) group, pref) : null;
                if (found != null)
                    return found;
                for (int j = 0; j < group.getPreferenceCount(); j++) {
                    if (group.getPreference(j) == pref)
                        return screen;
                    if (group.getPreference(j) instanceof PreferenceScreen) {
                        found = screenOf((PreferenceScreen) group.getPreference(j), pref);
                        if (found != null)
                            return found;
                    }
                }
            }
        }
        return null;
    }

    /** The text of the latest dialog's message, or "" when none is shown. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing())
            return "";
        TextView message = dialog.findViewById(android.R.id.message);
        return message != null ? message.getText().toString() : "";
    }

    /**
     * Taps the item at this position of the latest dialog's list. A list entry dismisses its
     * dialog through a runnable posted to the dialog's window, which is never attached here, so
     * the dismissal it posts is done at once.
     */
    public static void choose(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, position, position);
        dialog.dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the item of the latest menu dialog whose text starts with the given text. */
    public static void pick(String item) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (String.valueOf(items.getItem(i)).startsWith(item)) {
                choose(i);
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /** The lifecycle controller of a screen opened by open(), to pause or resume it. */
    public static ActivityController<? extends Activity> controller(Activity activity) {
        return controllers.get(activity);
    }

    /** Leaves a screen opened by open() with Back: it pauses, stops and is destroyed. */
    public static void back(Activity activity) {
        activity.onBackPressed();
        controllers.remove(activity).pause().stop().destroy();
    }

    /** Follows a link of the page a help or marketing screen shows, as a tap on it does. */
    public static boolean follow(Activity page, String url) {
        WebView view = page.findViewById(R.id.WebView);
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** Hands the result a closed screen set to the screen that started it for one, as the system does. */
    public static void result(Activity caller, Activity closed) {
        shadowOf(caller).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the latest dialog. */
    public static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
