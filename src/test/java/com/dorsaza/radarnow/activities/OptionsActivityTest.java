/*
 * Drives the options screen through Robolectric from one map started by Flow, then checks its
 * preferences one group of behaviour at a time. The single test method calls the helper steps in a
 * fixed order on the same OptionsActivity, so later steps see the settings that earlier ones
 * changed. The find-me-on-startup box left off by the entry walk is what the final StartupActivity
 * check depends on. The upgrade-link step runs last because it finishes the options screen. Saved
 * values are read back from the application's default SharedPreferences, and server work is
 * checked by counting hits on StandInApp.server.
 */
package com.dorsaza.radarnow.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.alerts.Warnings;
import com.dorsaza.radarnow.cache.CacheManager;
import com.dorsaza.radarnow.core.consts.ClientConsts;
import com.fentavik.lib.MightyLogger;
import com.fentavik.lib.MightyLoggerConsts;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;
import com.dorsaza.radarnow.testing.Flow;
import com.dorsaza.radarnow.testing.Screens;
import com.dorsaza.radarnow.testing.ShadowZoomButtons;
import com.dorsaza.radarnow.testing.StandInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The options screen, opened from the map's drawer: its entries, the find-me-on-startup choice,
 * warnings per event, the cache, server diagnostics, contact and about.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, shadows = ShadowZoomButtons.class)
public class OptionsActivityTest {

    /**
     * Opens the options screen the way a user does, through the map's drawer item, and casts the
     * activity that Flow.open starts. It is called a second time, under German qualifiers, to get
     * a fresh copy of the screen.
     */
    private static OptionsActivity openOptions(RadarMapActivity map) {
        Flow.drawer(map, R.id.MenuItemSettings);
        return (OptionsActivity) Flow.open(map, OptionsActivity.class);
    }

    /**
     * Reads the default shared preferences of the running Robolectric application, the store the
     * preference entries write to, so assertions check what was saved rather than the state of the
     * widget.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Walks the tree depth first and adds every preference in screen order, groups included; each
     * nested group, such as a category, is followed directly by its children.
     */
    private static void collect(PreferenceGroup group, List<Preference> out) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            out.add(p);
            if (p instanceof PreferenceGroup)
                collect((PreferenceGroup) p, out);
        }
    }

    /*
     * One test method: the app keeps its first Application context in a static final, so a second
     * test in the same JVM would read the settings of the first one's application.
     */
    @Test
    public void optionsScreenFromTheDrawer() throws Exception {
        // Find-me on startup is on by default; without the location permission the start shows
        // the permission screen.
        Activity first = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertFalse(first.isFinishing());
        RadarMapActivity map = Flow.startMap();
        OptionsActivity options = openOptions(map);

        // The order matters: every step uses the same options activity, and the upgrade step must
        // come last because it finishes that activity.
        everyEntryOpensAndSaves(options);
        warningActionPerEventAndFreeUserSounds(options);
        cacheStatisticsAndClearCache(options);
        serverDiagnosticsAskTheServer(options);
        contactAboutAndPrivacy(map, options);
        eventSoundsUpgradeLinkOpensTheUpgradeMenuOnTheMap(map, options);

        // Find-me on startup was switched off above: the next start goes straight to the map.
        Flow.back(options);
        Activity next = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertTrue(next.isFinishing());
        assertNotNull(Flow.started(next, RadarMapActivity.class));
    }

    /**
     * Clicks every checkbox, list and text-entry preference once and checks the saved value; other
     * preference types are only collected. The count of saved entries must exceed 30, so an entry
     * walk that finds fewer preferences than expected fails here.
     */
    private void everyEntryOpensAndSaves(OptionsActivity options) throws Exception {
        List<Preference> all = new ArrayList<>();
        collect(options.getPreferenceScreen(), all);
        int saved = 0;
        for (Preference p : all) {
            String key = p.getKey();
            if (p instanceof CheckBoxPreference) {
                boolean before = ((CheckBoxPreference) p).isChecked();
                Flow.click(options, key);
                Screens.run(200);
                // A free user cannot switch the ads off: the box is checked again.
                boolean expected = key.equals("showAds") ? true : !before;
                // The default passed to getBoolean is the opposite of the expected value, so a key
                // that was never written fails instead of passing by default. For example, with
                // before false the expected value is true and the default is false.
                assertEquals(key, expected, prefs().getBoolean(key, !expected));
                // Each box is set back, but find-me on startup stays off for the next start.
                if (!key.equals("findmeOnStartup") && expected != before) {
                    // A second click is made only when the value actually changed. showAds, which
                    // a free user cannot switch off, is left alone once it is checked.
                    Flow.click(options, key);
                    Screens.run(200);
                    assertEquals(key, before, prefs().getBoolean(key, !before));
                }
                saved++;
            } else if (p instanceof ListPreference) {
                ListPreference list = (ListPreference) p;
                // Picks the value after the current one and wraps to the first. With three values
                // and the current one at index 2, pick is (2+1)%3 = 0. A value that is not in the
                // list gives -1, so the pick is index 0.
                int pick = (list.findIndexOfValue(list.getValue()) + 1) % list.getEntryValues().length;
                Flow.click(options, key);
                // Selects the item at that position in the list dialog the click opened.
                Flow.choose(pick);
                Screens.run(200);
                assertEquals(key, list.getEntryValues()[pick].toString(), prefs().getString(key, null));
                saved++;
            } else if (p instanceof EditTextPreference) {
                Flow.click(options, key);
                ((EditTextPreference) p).getEditText().setText("1500");
                Flow.press(DialogInterface.BUTTON_POSITIVE);
                assertEquals(key, "1500", prefs().getString(key, null));
                saved++;
            }
        }
        assertTrue("saved " + saved, saved > 30);
    }

    /**
     * Covers the per-event action list for tornado, the reset command and the free-user view of
     * sounds, in that order, because the reset is checked against the action chosen first.
     */
    private void warningActionPerEventAndFreeUserSounds(OptionsActivity options) throws Exception {
        ListPreference tornado = (ListPreference) options.findPreference("warningActionForEventTOR");
        Flow.click(options, "warningActionForEventTOR");
        // Chooses by the stored value "5" rather than by position. The assertions that follow show
        // this value maps to Warnings.ACTION_ALARM and to the summary "Notify with sound".
        Flow.choose(tornado.findIndexOfValue("5"));
        Screens.run(300);
        assertEquals(Warnings.ACTION_ALARM, Warnings.getActionForEvent("TOR"));
        assertEquals("Notify with sound", tornado.getSummary().toString());

        // The reset entry asks for confirmation; pressing the positive button puts the tornado
        // action back to ACTION_DEFAULT.
        Flow.click(options, "warningResetActions");
        Flow.press(DialogInterface.BUTTON_POSITIVE);
        Screens.run(300);
        assertEquals(Warnings.ACTION_DEFAULT, Warnings.getActionForEvent("TOR"));

        // A free user gets the marketing entry instead of the sound list, and the default sound.
        assertNull(options.findPreference("warningSounds"));
        // A sound for the event is written straight into the preferences, yet for a free user
        // getSoundForAction still returns SOUND_DEFAULT.
        prefs().edit().putString("warningSoundForEventTOR", "sound_moderate").commit();
        assertEquals(Warnings.SOUND_DEFAULT, Warnings.getSoundForAction("TOR"));
        Flow.click(options, "warningSoundsInFreeMode");
        // The free-mode entry starts MarketingActivity with the event-sounds page in
        // PARAM_PAGE_URL instead of opening a sound list.
        Intent marketing = Flow.started(options, MarketingActivity.class);
        assertEquals("file:///android_asset/help/learn_more_event_sounds.html", marketing.getStringExtra(HelpActivity.PARAM_PAGE_URL));
    }

    private void cacheStatisticsAndClearCache(OptionsActivity options) throws Exception {
        // Runs the screens for 500 ms before reading, so the statistics summary has been set.
        Screens.run(500);
        Preference stats = options.findPreference("cacheStats");
        // The (?s) flag lets .* run across the line breaks of the multi-line summary.
        assertTrue(String.valueOf(stats.getSummary()), String.valueOf(stats.getSummary()).matches("(?s)Total: \\d+ files.*"));
        // A 3 GB map tile (sparse, so it takes no disk) counts in the statistics.
        File big = new File(CacheManager.mapDirectories().get(0), "big.tile");
        big.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // 3L << 30 is 3,221,225,472 bytes, which the dialog must show as "3 GB". The long
            // literal keeps the shift from overflowing an int.
            raf.setLength(3L << 30);
        }
        Flow.click(options, "cacheStats");
        assertTrue(Flow.dialogText(), Flow.dialogText().startsWith("Total: "));
        assertTrue(Flow.dialogText(), Flow.dialogText().matches("(?s).*Map tiles: \\d+ files, 3 GB.*"));
        big.delete();

        Flow.click(options, "clearCache");
        Flow.press(DialogInterface.BUTTON_POSITIVE);
        Screens.run(3000);
        // The toast is the only sign the clear finished, so the three-second run has to come
        // before it is read.
        assertEquals(options.getString(R.string.msg_cache_clear_finished), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The first dialog must report Server 1 without "Failed". By the time its positive button has
     * opened the second, "Best server" dialog, the diagnostics endpoint must have been hit more
     * often than before.
     */
    private void serverDiagnosticsAskTheServer(OptionsActivity options) throws Exception {
        int before = StandInApp.server.hits("diagnostics");
        Flow.click(options, "debugServerDiagnostics");
        String text = Flow.dialogText();
        assertTrue(text, text.contains("Server 1: ") && !text.contains("Server 1: Failed"));
        Flow.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(StandInApp.server.hits("diagnostics") > before);
        assertTrue(Flow.dialogText().startsWith("Best server: "));
    }

    private void contactAboutAndPrivacy(RadarMapActivity map, OptionsActivity options) throws Exception {
        Flow.click(options, "contactUs");
        // The contact entry starts a chooser whose EXTRA_INTENT holds the ACTION_SEND mail; only
        // the first address in EXTRA_EMAIL is checked.
        Intent chooser = shadowOf(options).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        Flow.click(options, "about");
        // The about dialog must contain the application name taken from resources.
        assertTrue(Flow.dialogText(), Flow.dialogText().contains(options.getString(R.string.app_name)));

        // The consent entry is only for users the consent rules cover, which a US user is not.
        assertNull(options.findPreference("privacySettings"));
        // A device in Germany shows it, and its tap runs the consent flow to its end.
        RuntimeEnvironment.setQualifiers("de-rDE");
        // A new options activity is opened after the qualifier change, since the one already built
        // has no consent entry.
        OptionsActivity german = openOptions(map);
        // The debug level is on only around the tap, so that the logger's usage scenario holds the
        // consent message. Afterwards the level returns to info and the qualifiers to en-rUS, so
        // the remaining step runs as a US user again.
        MightyLogger.instance().setLevel(MightyLoggerConsts.LEVEL_DEBUG);
        Flow.click(german, "privacySettings");
        Screens.run(300);
        assertTrue(String.join("\n", MightyLogger.instance().getUsageScenario()).contains("GDPR message displayed to user."));
        MightyLogger.instance().setLevel(MightyLoggerConsts.LEVEL_INFO);
        Flow.back(german);
        RuntimeEnvironment.setQualifiers("en-rUS");
    }

    private void eventSoundsUpgradeLinkOpensTheUpgradeMenuOnTheMap(RadarMapActivity map, OptionsActivity options) throws Exception {
        // The page's upgrade link closes the settings; the map, back on top, opens the upgrade menu.
        Flow.controller(map).pause().stop();
        Flow.click(options, "warningSoundsInFreeMode");
        Activity page = Flow.open(options, MarketingActivity.class);
        assertTrue(Flow.follow(page, ClientConsts.MARKETING_ACTION_UPGRADE_URL));
        // Hands the page's result to the options screen, which finishes itself in response.
        Flow.result(options, page);
        assertTrue(options.isFinishing());
        Flow.controller(map).restart().resume();
        Screens.run(3000);
        // The first item of the latest dialog is the one-time premium product, shown without a
        // store.
        assertEquals("one_time_premium (no store)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
    }
}
