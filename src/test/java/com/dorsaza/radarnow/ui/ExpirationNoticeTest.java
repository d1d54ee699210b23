/*
 * Checks that the map shows the expiration notice when the registration answer reports an expired
 * subscription. The flag on Registration is set before the map opens, so the app's registration
 * request already sees it. The test then polls the notice's visibility in half-second steps for up
 * to ten seconds and checks how the notice text begins.
 */
package com.dorsaza.radarnow.ui;

import android.view.View;
import android.widget.TextView;

import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;
import com.dorsaza.radarnow.testing.Screens;
import com.dorsaza.radarnow.testing.ShadowZoomButtons;
import com.dorsaza.radarnow.testing.StandInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The expiration notice: a former subscriber whose premium access has run out (the registration
 * answer says so) sees it on the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, shadows = ShadowZoomButtons.class)
public class ExpirationNoticeTest {

    @Test
    public void expiredSubscriptionShowsTheNotice() throws Exception {
        Registration.subscriptionExpired = true;
        RadarMapActivity map = MapScreen.open().get();
        View notice = map.findViewById(R.id.ExpirationNoticeWrapper);
        for (int wait = 0; wait < 20 && notice.getVisibility() != View.VISIBLE; wait++)
            Screens.run(500);
        assertEquals(View.VISIBLE, notice.getVisibility());
        String text = ((TextView) map.findViewById(R.id.ExpirationNoticeText)).getText().toString();
        // Only the opening words are checked; the date that follows them is not.
        assertTrue(text, text.startsWith("Premium access Expired on"));
    }
}
