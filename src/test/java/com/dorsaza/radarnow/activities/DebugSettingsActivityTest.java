package com.dorsaza.radarnow.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import com.dorsaza.lib.LocationProvider;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;
import com.dorsaza.radarnow.testing.Flow;
import com.dorsaza.radarnow.testing.Screens;
import com.dorsaza.radarnow.testing.ShadowZoomButtons;
import com.dorsaza.radarnow.testing.StandInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The debug settings screen, opened from the map's debug menu in debug mode: its check boxes and
 * text entries, its commands, the restarting entries, and the server override.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, shadows = ShadowZoomButtons.class)
public class DebugSettingsActivityTest {

    /**
     * Saved values are read back from here, so the checks see what was stored rather than what the
     * widgets show.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /* One test method: the app keeps its first Application context in a static final. */
    @Test
    public void debugSettingsFromTheDebugMenu() throws Exception {
        // A returning user: no help page over the map.
        Settings.isShowHelpOnStartup().set(false);
        RadarMapActivity map = Flow.startMap();
        // Without debug mode the screen does not open.
        DebugSettingsActivity.show(map);
        // No start of DebugSettingsActivity may be recorded while debug mode is off.
        assertNull(Flow.started(map, DebugSettingsActivity.class));

        // Debug mode is switched on only now, after the refusal above has been checked.
        Settings.isDebug().set(true);
        Flow.drawer(map, R.id.MenuItemDebug);
        Flow.pick(map.getString(R.string.title_debug_options));
        DebugSettingsActivity debug = (DebugSettingsActivity) Flow.open(map, DebugSettingsActivity.class);

        // Each step but the last puts back what it changed, so the later steps see the starting
        // values.
        boxesAndTextEntriesSave(debug);
        commands(debug);
        paymentEntries(debug);
        serverOverrideSendsTheNextRequestThere(debug);
        restartingEntries(debug);
    }

    /**
     * Visits every preference found by collect; each check box is clicked twice and each text
     * entry is typed and then restored, so the screen ends as it started. Text entries are given a
     * value that is valid for their key, taken from this map.
     */
    private void boxesAndTextEntriesSave(DebugSettingsActivity debug) throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("debugOverrideServer", "2");
        values.put("debugStretchScale", "1.5");
        values.put("debugPoolSize", "4,4");
        values.put("debugOverrideLocation", "35.1;-90.1");
        values.put("debugTravelDirectionText", "45");
        values.put("debugTravelIntervalText", "2");
        values.put("debugTravelStepText", "0.2");
        List<Preference> all = new ArrayList<>();
        collect(debug.getPreferenceScreen(), all);
        int saved = 0;
        for (Preference p : all) {
            String key = p.getKey();
            // These restart the app or change the server; they have their own steps below.
            if (key.equals("isFirstLaunch") || key.equals("isShowWhatsNewOnStart") || key.equals("serverOverride"))
                continue;
            // The second read uses the opposite default, so a key that was never written fails the
            // check. With before = false, the first read is getBoolean(key, false) and only a
            // stored true gives the expected true; the second is getBoolean(key, true) and only a
            // stored false passes.
            if (p instanceof CheckBoxPreference) {
                boolean before = ((CheckBoxPreference) p).isChecked();
                Flow.click(debug, key);
                Screens.run(200);
                assertEquals(key, !before, prefs().getBoolean(key, before));
                Flow.click(debug, key);
                Screens.run(200);
                assertEquals(key, before, prefs().getBoolean(key, !before));
                saved++;
            } else if (p instanceof EditTextPreference) {
                // An unset key reads as "", so restoring it types an empty string.
                String before = prefs().getString(key, "");
                type(debug, key, values.get(key));
                assertEquals(key, values.get(key), prefs().getString(key, null));
                type(debug, key, before);
                saved++;
            }
        }
        // The number of check boxes and text entries left after the three skipped keys; adding or
        // removing such an entry on the screen changes it.
        assertEquals(17, saved);
        // The save-natively entry also clears the cache.
        assertEquals(debug.getString(R.string.msg_cache_clear_finished), ShadowToast.getTextOfLatestToast());
    }

    private void commands(DebugSettingsActivity debug) throws Exception {
        // The click is expected to surface this exception from the command itself.
        assertThrows(NullPointerException.class, () -> Flow.click(debug, "generateException"));

        Flow.click(debug, "showHTMLMessage");
        assertEquals("Visit us here", Flow.dialogText());
        Flow.press(DialogInterface.BUTTON_POSITIVE);

        // The deltas are set to nonzero values first, so the zero checks show that the reset ran.
        LocationProvider.mDebugDeltaLat = 0.5;
        LocationProvider.mDebugDeltaLng = -0.5;
        Flow.click(debug, "debugTravelResetEmulation");
        assertEquals(0.0, LocationProvider.mDebugDeltaLat, 0);
        assertEquals(0.0, LocationProvider.mDebugDeltaLng, 0);

        Flow.click(debug, "debugCacheBenchmark");
        // Picks the benchmark mode in the dialog, then runs the app long enough for the result
        // dialog to appear.
        Flow.pick("No threads");
        Screens.run(5000);
        assertFalse(Flow.dialogText().isEmpty());

        // Taken before the click, so traffic from earlier steps does not matter.
        int logs = StandInApp.server.hits("applog");
        Flow.click(debug, "sendUsageScenario");
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser intent does.
        Intent mail = shadowOf(debug).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Usage Scenario"));
        Screens.run(2000);
        assertEquals(logs + 1, StandInApp.server.hits("applog"));
    }

    private void paymentEntries(DebugSettingsActivity debug) throws Exception {
        Preference status = debug.findPreference("debugPaymentStatus");
        // The parts inside the parentheses vary, so the pattern matches them with .* and escapes
        // the literal parentheses.
        assertTrue(String.valueOf(status.getSummary()), status.getSummary().toString().matches("Trial: false \\(.*\\); Paid: false \\(.*\\)"));
        Flow.click(debug, "debugPaymentStatus");
        Screens.run(100);
        assertTrue(debug.getString(R.string.title_upgrade_unlock_code).contentEquals(
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        Flow.press(DialogInterface.BUTTON_NEGATIVE);

        // Forcing free mode sends the downgrade code to the registration server, which refuses it.
        int before = StandInApp.server.hits("register");
        Flow.click(debug, "debugForceFreeMode");
        Screens.run(3000);
        assertEquals(before + 1, StandInApp.server.hits("register"));
        assertTrue(Flow.dialogText(), Flow.dialogText().contains("dwngrade"));
        Flow.press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * With the override pointing at a second server, the next register request must reach it once
     * and leave the default server's count unchanged. The finally block points the override back
     * at the default server, even when a check fails, so the later steps talk to it again.
     */
    private void serverOverrideSendsTheNextRequestThere(DebugSettingsActivity debug) throws Exception {
        StandInServer other = StandInServer.start();
        try {
            type(debug, "serverOverride", other.url());
            int before = StandInApp.server.hits("register");
            Flow.click(debug, "debugForceFreeMode");
            Screens.run(3000);
            assertEquals(1, other.hits("register"));
            assertEquals(before, StandInApp.server.hits("register"));
            Flow.press(DialogInterface.BUTTON_POSITIVE);
        } finally {
            type(debug, "serverOverride", StandInApp.server.url());
            other.stop();
        }
    }

    private void restartingEntries(DebugSettingsActivity debug) throws Exception {
        SettingsWrapperRadarNow.setGCMRegId("gcm-1");
        // The registration id is cleared at once, but the process is killed only after a delay:
        // not killed before the 3.5 s run, killed after it.
        Flow.click(debug, "isFirstLaunch");
        assertEquals("", SettingsWrapperRadarNow.getGCMRegId());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        Screens.run(3500);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(debug.isFinishing());
        // Clears the recorded kill, so the check after the next click sees a new kill.
        ShadowProcess.clearKilledProcesses();

        Flow.click(debug, "isShowWhatsNewOnStart");
        Screens.run(200);
        assertTrue(Settings.isShowWhatsNewOnStartup().get());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * Opens the entry's dialog with a click, sets the text in its edit field and confirms with the
     * positive button, which stores the value.
     */
    private static void type(DebugSettingsActivity debug, String key, String text) {
        Flow.click(debug, key);
        ((EditTextPreference) debug.findPreference(key)).getEditText().setText(text);
        Flow.press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Depth first: each group is added before its children, so groups are in the list too, and the
     * loop above skips them as neither check boxes nor text entries.
     */
    private static void collect(PreferenceGroup group, List<Preference> out) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            out.add(p);
            if (p instanceof PreferenceGroup)
                collect((PreferenceGroup) p, out);
        }
    }
}
