/*
 * Builds OptionsActivity directly and runs its registration commands in order against
 * StandInApp.server. The test keeps a running expected count of "register" hits: each command that
 * reaches the server raises it by one, while an unlock code rejected on the device leaves it
 * unchanged. Each answer is read from the message of the latest alert dialog.
 */
package com.dorsaza.radarnow.alerts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.widget.EditText;

import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.OptionsActivity;
import com.dorsaza.radarnow.testing.Screens;
import com.dorsaza.radarnow.testing.ShadowZoomButtons;
import com.dorsaza.radarnow.testing.StandInApp;
import com.dorsaza.radarnow.ui.RegistrationUI;
import com.fentavik.lib.Rx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;

/**
 * The registration commands of the options screen, against the stand-in registration server,
 * which answers a free user and refuses trial, unlock and transfer requests in its answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, shadows = ShadowZoomButtons.class)
public class RegistrationCommandsTest {

    /**
     * Calls the preference's click listener directly, so the command runs without a click on the
     * preference's view.
     */
    private static void click(OptionsActivity options, String key) {
        Preference preference = options.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /**
     * Fills the text field of the command's dialog, found through the Rx resource id, then presses
     * its positive button.
     */
    private static void type(String text) throws Exception {
        Screens.run(300);
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) editor.findViewById(Rx.r().EditTextField_id())).setText(text);
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Checks the hit count before returning the message, so a wrong number of requests fails even
     * when the text matches.
     */
    private static String answer(int registerHits) throws Exception {
        Screens.run(3000);
        assertEquals(registerHits, StandInApp.server.hits("register"));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * A local shadowOf that takes only an AlertDialog and returns Robolectric's ShadowAlertDialog,
     * whose getMessage gives the answer text.
     */
    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog);
    }

    @Test
    public void forceTrialUnlockAndTransfer() throws Exception {
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        int hits = StandInApp.server.hits("register");

        click(options, "debugForceRegistration");
        assertEquals(options.getString(R.string.msg_registration_successful), answer(++hits));

        // The trial request is started through StartTrialUI itself, not through a preference
        // click.
        new RegistrationUI.StartTrialUI(options).show();
        assertEquals("A free trial is not available for this device.", answer(++hits));

        click(options, "debugUnlockCode");
        type("abc");
        // "abc" is rejected on the device, so hits stays the same. "ABCD1234" then reaches the
        // server and is refused in its answer.
        assertEquals(options.getString(R.string.msg_invalid_unlock_code), answer(hits));
        click(options, "debugUnlockCode");
        type("ABCD1234");
        assertEquals("The unlock code ABCD1234 is not valid.", answer(++hits));

        click(options, "restorePremiumAccess");
        type("GPA.1234-5678");
        assertEquals("No premium access was found for order GPA.1234-5678.", answer(++hits));
    }
}
