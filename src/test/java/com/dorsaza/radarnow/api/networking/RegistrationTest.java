/*
 * Checks that opening the map on an unregistered device registers with StandInApp.server. The app
 * must then keep and report the session id and registration id it got, and read a free access
 * level. The second test makes the server sign its answer wrongly. It expects nothing stored and
 * an error dialog, then clears the flag and presses the dialog's positive button, and expects a
 * new request that succeeds. Both tests first put the device in the same state through
 * unregistered().
 */
package com.dorsaza.radarnow.api.networking;

import android.app.AlertDialog;

import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.testing.Flow;
import com.dorsaza.radarnow.testing.Screens;
import com.dorsaza.radarnow.testing.ShadowZoomButtons;
import com.dorsaza.radarnow.testing.StandInApp;
import com.dorsaza.radarnow.upgrade.AccessLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Registration with the stand-in server as the map screen starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, shadows = ShadowZoomButtons.class)
public class RegistrationTest {

    /** A device without a registration whose help page was seen, so the map starts at once. */
    private void unregistered() {
        // Also forces the current registration expired, beside clearing the stored one, so the one
        // held in memory is not reused.
        Settings.isShowHelpOnStartup().set(false);
        SettingsWrapperRadarNow.setExistingRegistration("");
        RegistrationManager.currentRegistration().forceExpired();
    }

    @Test
    public void appRegistersAtStartAndReadsFree() throws Exception {
        unregistered();
        Flow.startMap();

        assertTrue(StandInApp.server.hits("register") > 0);
        RegistrationManager.RegistrationResult registration = RegistrationManager.currentRegistration();
        assertTrue(registration.validationError, registration.hasRegistration());
        assertEquals(registration.sessionId(), RegistrationManager.getSessionId());
        assertEquals(registration.registrationId(), RegistrationManager.registrationId());
        String stored = SettingsWrapperRadarNow.getExistingRegistration();
        // The stored line is the session id, a tab, the registration id and another tab, with more
        // after it, so only that prefix is compared.
        assertTrue(stored.startsWith(registration.sessionId() + "\t" + registration.registrationId() + "\t"));

        assertEquals("free", RadarNow.core().upgradeManager().getSubscriptionStatusCode());
        AccessLevel level = RadarNow.core().upgradeManager().accessLevel();
        assertFalse(level.isPaid() || level.isTrial() || level.isPremium());
    }

    @Test
    public void answerWithWrongSignatureIsReportedAndRetried() throws Exception {
        unregistered();
        Registration.signWrongly = true;
        try {
            Flow.startMap();
            // Request count before the retry. It is compared later to show that the positive
            // button sent a new request.
            int requests = StandInApp.server.hits("register");
            assertTrue(requests > 0);
            assertEquals("", SettingsWrapperRadarNow.getExistingRegistration());
            assertEquals("", RegistrationManager.getSessionId());
            // The dialog text is also the assertion message, so a failed check shows what the
            // dialog actually said.
            assertTrue(Flow.dialogText(), Flow.dialogText().startsWith(
                    RuntimeEnvironment.getApplication().getString(R.string.msg_could_not_register)));

            Registration.signWrongly = false;
            Flow.press(AlertDialog.BUTTON_POSITIVE);
            Screens.run(1500);
            assertTrue(StandInApp.server.hits("register") > requests);
            assertTrue(RegistrationManager.currentRegistration().hasRegistration());
        } finally {
            // Reset in finally because the flag is static and would otherwise carry into later
            // tests.
            Registration.signWrongly = false;
        }
    }
}
