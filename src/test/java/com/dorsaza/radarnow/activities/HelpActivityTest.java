package com.dorsaza.radarnow.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.consts.ClientConsts;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;
import com.dorsaza.radarnow.testing.Flow;
import com.dorsaza.radarnow.testing.Screens;
import com.dorsaza.radarnow.testing.ShadowZoomButtons;
import com.dorsaza.radarnow.testing.StandInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The help screen from the drawer, its links, and the what's-new page after an update. One test
 * method: the app keeps its first Application context in a static final.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HelpActivityTest.UpdatedApp.class, shadows = ShadowZoomButtons.class)
public class HelpActivityTest {

    /** The app as started after an update from version 1 to version 2. */
    public static class UpdatedApp extends StandInApp {
        @Override
        public void onCreate() {
            PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
            info.versionCode = 2;
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("lastVersionCode", 1).commit();
            super.onCreate();
        }
    }

    private static ShadowWebView web(Activity help) {
        return shadowOf((WebView) help.findViewById(R.id.WebView));
    }

    @Test
    public void helpScreenLinksAndWhatsNew() throws Exception {
        RadarMapActivity map = Flow.startMap();
        Screens.run(3000);
        // After the update the map opens the what's-new page over itself.
        Activity whatsNew = Flow.open(map, MarketingActivity.class);
        Screens.run(300);
        ShadowWebView.LoadDataWithBaseURL page = web(whatsNew).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/help/whats_new.html", page.baseUrl);
        assertFalse(page.data.contains("%additional_css%"));

        // The local index page from the drawer.
        Flow.drawer(map, R.id.MenuItemHelp);
        Activity help = Flow.open(map, HelpActivity.class);
        Screens.run(300);
        page = web(help).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/help/index.html", page.baseUrl);
        assertTrue(page.data.contains("#trialMode { display: none; }"));

        // A mail link opens an e-mail to support.
        assertTrue(Flow.follow(help, "mailto:support@mail.example"));
        Intent mail = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("mailto:support@mail.example"));

        // The app's upgrade link comes back to the map, which opens the upgrade menu.
        assertTrue(Flow.follow(help, ClientConsts.MARKETING_ACTION_UPGRADE_URL));
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
        Flow.result(map, help);
        Screens.run(3000);
        assertEquals("one_time_premium (no store)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        Flow.back(help);

        // The tour link restarts the app tour and closes the help.
        SettingsWrapperRadarNow.setAppTourViewed(true);
        Flow.drawer(map, R.id.MenuItemHelp);
        help = Flow.open(map, HelpActivity.class);
        assertTrue(Flow.follow(help, "radarnow://startapptour"));
        assertFalse(SettingsWrapperRadarNow.getAppTourViewed());
        assertTrue(help.isFinishing());

        // The what's-new page's start-trial link (followed last, as the answer makes a trial
        // available in the help) comes back to the map, which asks for a trial; the server refuses.
        int register = StandInApp.server.hits("register");
        assertTrue(Flow.follow(whatsNew, ClientConsts.MARKETING_ACTION_START_TRIAL_URL));
        Flow.result(map, whatsNew);
        Screens.run(3000);
        assertEquals(register + 1, StandInApp.server.hits("register"));
        assertEquals("A free trial is not available for this device.", Flow.dialogText());
        Flow.back(whatsNew);
    }
}
