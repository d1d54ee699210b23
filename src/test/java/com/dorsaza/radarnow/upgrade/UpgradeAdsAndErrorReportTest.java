package com.dorsaza.radarnow.upgrade;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.OptionsActivity;
import com.dorsaza.radarnow.activities.StartupActivity;
import com.fentavik.lib.SafeThread;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.iab.BillingPartial;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;
import com.dorsaza.radarnow.testing.Flow;
import com.dorsaza.radarnow.testing.Screens;
import com.dorsaza.radarnow.testing.ShadowZoomButtons;
import com.dorsaza.radarnow.testing.StandInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The error report after a crash, the ad banner, the upgrade menu with a purchase attempt through
 * the billing stand-in, and a purchase the store reports, which makes the next start premium.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, shadows = ShadowZoomButtons.class)
public class UpgradeAdsAndErrorReportTest {

    /* One test method: the app keeps its first Application context in a static final. */
    @Test
    public void errorReportAdsAndUpgrade() throws Exception {
        // A returning user: no help page over the map.
        Settings.isShowHelpOnStartup().set(false);
        crashInAThread();
        RadarMapActivity map = nextStartOffersTheErrorReport();

        map = Flow.startMap();
        freeUserSeesTheBanner(map);
        upgradeMenuShowsTheProductAndAPurchaseEndsUnpaid(map);
        purchaseFromTheStoreMakesTheNextStartPremium(map);
    }

    /** A crash in one of the app's threads; only the handler's closing System.exit is refused. */
    private void crashInAThread() throws Exception {
        final int[] exitStatus = {0};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread thread = new SafeThread(() -> {
                throw new IllegalStateException("crash for the report");
            });
            thread.start();
            thread.join(10000);
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(10, exitStatus[0]);
    }

    private RadarMapActivity nextStartOffersTheErrorReport() throws Exception {
        int logs = StandInApp.server.hits("applog");
        // Answered within the splash watchdog's 5 s, which otherwise asks to restart over it.
        Activity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        start.findViewById(R.id.permissionsContinue).performClick();
        RadarMapActivity map = (RadarMapActivity) Flow.open(start, RadarMapActivity.class);
        Screens.run(1000);
        assertEquals(map.getString(R.string.msg_please_share_error_report), Flow.dialogText());
        Flow.press(DialogInterface.BUTTON_POSITIVE);

        Intent mail = shadowOf(map).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("crash for the report"));
        assertTrue(text, text.contains("rid: " + com.dorsaza.radarnow.api.networking.RegistrationManager.registrationId()));
        assertTrue(text, text.contains("status: free"));
        Screens.run(2000);
        assertEquals(logs + 1, StandInApp.server.hits("applog"));
        Flow.back(map);
        return map;
    }

    private void freeUserSeesTheBanner(RadarMapActivity map) throws Exception {
        Screens.run(3000);
        assertEquals(View.VISIBLE, map.findViewById(R.id.adParentContainer).getVisibility());
        assertTrue(map.findViewById(R.id.adView).isShown());
        assertTrue(Screens.texts(map.findViewById(R.id.adView)).contains("Ad"));
    }

    private void upgradeMenuShowsTheProductAndAPurchaseEndsUnpaid(RadarMapActivity map) throws Exception {
        // Settings, "Renew subscription": the map opens the upgrade menu when it is back on top.
        ActivityController<? extends Activity> controller = Flow.controller(map);
        Flow.drawer(map, R.id.MenuItemSettings);
        OptionsActivity options = (OptionsActivity) Flow.open(map, OptionsActivity.class);
        controller.pause().stop();
        Flow.click(options, "renewSubscription");
        assertTrue(options.isFinishing());
        controller.restart().resume();
        Screens.run(3000);

        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals("one_time_premium (no store)", items[0].toString());
        Flow.pick("one_time_premium");
        Screens.run(500);
        assertEquals("Error purchasing", Flow.dialogText());
        Flow.press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(BillingPartial.isPremium());
        assertFalse(RadarNow.core().upgradeManager().accessLevel().isPremium());
    }

    private void purchaseFromTheStoreMakesTheNextStartPremium(RadarMapActivity map) throws Exception {
        // The store hands the new purchase to the app, which tells the registration server; the
        // server cannot verify it and says so in its answer.
        int notices = StandInApp.server.hits("register");
        Purchase purchase = new Purchase("{\"productIds\":[\"one_time_premium\"],\"purchaseState\":1,"
                + "\"purchaseToken\":\"p1\",\"acknowledged\":false}", "signature");
        BillingClient.setTestPurchases(Collections.singletonList(purchase));
        Screens.run(3000);
        assertEquals(notices + 1, StandInApp.server.hits("register"));
        assertFalse("refused, so not acknowledged", purchase.isAcknowledged());

        // The store still lists it as owned: the next start is premium, with the paid badge and
        // without the banner.
        Flow.back(map);
        RadarMapActivity next = Flow.startMap();
        assertTrue(BillingPartial.isPremium());
        assertTrue(RadarNow.core().upgradeManager().accessLevel().isPremium());
        ImageView badge = next.findViewById(R.id.paidStatusBadge);
        assertEquals(R.drawable.status_premium, shadowOf(badge.getDrawable()).getCreatedFromResId());
        Screens.run(3000);
        assertTrue(next.findViewById(R.id.adParentContainer).getVisibility() != View.VISIBLE);
    }
}
