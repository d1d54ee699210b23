/*
 * Tests how the application starts. UpdatedApp stores an earlier version code, a registration and
 * a cleared what's-new flag before the real onCreate runs, and the first test checks how the start
 * handles them. SameVersionApp changes only the stored version code, to check that an unchanged
 * version leaves the flags alone. The last two tests build StartupActivity directly. They check
 * whether it shows the permission screen or goes straight to the map, depending on the find-me
 * setting and the location permission.
 */
package com.dorsaza.radarnow.core;

import android.app.Activity;

import com.dorsaza.lib.ScheduledRunnable;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.StartupActivity;
import com.dorsaza.radarnow.alerts.WarningRefreshRunnable;
import com.dorsaza.radarnow.api.networking.RegistrationManager;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Application's onCreate and the StartupActivity that opens the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, shadows = ShadowZoomButtons.class)
public class AppStartTest {

    /**
     * The app started after an update: an earlier version code and a fresh registration are
     * stored, through the app's own settings (tests of one class share the first app's context).
     */
    public static class UpdatedApp extends StandInApp {
        /**
         * SameVersionApp overrides this; onCreate stores whatever it returns as the last version
         * code.
         */
        protected int storedVersionCode() {
            return 7;
        }

        @Override
        public void onCreate() {
            // These writes come before super.onCreate, so the start reads them as left by an
            // earlier run.
            Settings.lastVersionCode().set(storedVersionCode());
            Settings.isShowWhatsNewOnStartup().set(false);
            // A registration is stored here so the test can see the update mark it expired.
            SettingsWrapperRadarNow.setExistingRegistration("S000000001\tR000000001");
            super.onCreate();
        }
    }

    /** The same, started again with the manifest's version code stored. */
    public static class SameVersionApp extends UpdatedApp {
        @Override
        protected int storedVersionCode() {
            return 1;
        }
    }

    @Test
    @Config(application = UpdatedApp.class)
    public void appStartOpensDatabaseHandlesUpdateBuildsCoreAndRefreshesWarnings() throws Exception {
        assertNotNull(RadarNow.core().model().radarStations().getById("NQA"));
        Screens.run(500);
        assertTrue("database opened", RuntimeEnvironment.getApplication().getDatabasePath("Sugar.db").exists());

        // After the update, the stored registration is expired, what's new is switched back on,
        // and the stored 7 has been replaced by 1, the version code SameVersionApp stores as
        // current.
        assertTrue("registration expired", RegistrationManager.currentRegistration().isSessionExpired());
        assertTrue("what's new shown", Settings.isShowWhatsNewOnStartup().get());
        assertEquals(1, (int) Settings.lastVersionCode().get());

        boolean scheduled = false;
        // Scans every active scheduled runnable. At least one must be a WarningRefreshRunnable
        // that has already run, with a last run time above zero.
        for (ScheduledRunnable r : ScheduledRunnable._activeRunnables)
            scheduled |= r instanceof WarningRefreshRunnable && r.getLastRun() > 0;
        assertTrue("warning refresh ran and is scheduled", scheduled);
    }

    @Test
    @Config(application = SameVersionApp.class)
    public void sameVersionCodeDoesNothing() {
        // With 1 stored and 1 current, the what's-new flag that onCreate set to false stays false,
        // and the version code is unchanged.
        assertFalse(Settings.isShowWhatsNewOnStartup().get());
        assertEquals(1, (int) Settings.lastVersionCode().get());
    }

    @Test
    public void findMeWithoutPermissionShowsPermissionScreenWhoseContinueOpensTheMap() {
        SettingsWrapperRadarNow.setIsFindmeOnStartup(true);
        // setup() takes the activity through create, start and resume. Without the location
        // permission it stays open and starts nothing yet.
        Activity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertFalse(start.isFinishing());
        assertNotNull(start.findViewById(R.id.fineLocationSwitch));
        assertTrue(start.findViewById(R.id.permissionsContinue).isShown());
        assertEquals(null, shadowOf(start).getNextStartedActivity());

        // Continue starts the map and finishes the startup screen.
        start.findViewById(R.id.permissionsContinue).performClick();
        assertNotNull(Flow.started(start, RadarMapActivity.class));
        assertTrue(start.isFinishing());
    }

    @Test
    public void withoutFindMeOrWithPermissionItGoesStraightToTheMap() {
        SettingsWrapperRadarNow.setIsFindmeOnStartup(false);
        Activity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertTrue(start.isFinishing());
        assertNotNull(Flow.started(start, RadarMapActivity.class));

        SettingsWrapperRadarNow.setIsFindmeOnStartup(true);
        // With fine location granted, find-me on start no longer stops at the permission screen,
        // and the activity finishes straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertTrue(start.isFinishing());
        assertNotNull(Flow.started(start, RadarMapActivity.class));
    }
}
