package com.dorsaza.radarnow.alerts;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dorsaza.radar_now.GCMIntentService;
import com.dorsaza.lib.ScheduledRunnable;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.WarningListActivity;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;
import com.dorsaza.radarnow.testing.Screens;
import com.dorsaza.radarnow.testing.ShadowZoomButtons;
import com.dorsaza.radarnow.testing.StandInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static com.dorsaza.radarnow.alerts.AlertScreens.openMapAt;
import static com.dorsaza.radarnow.alerts.AlertScreens.polygons;
import static com.dorsaza.radarnow.alerts.AlertScreens.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alerts reach the app from the alert API (on start-up and after a move), from push messages and
 * from the periodic visibility refresh; each goes into the database, onto the map and the alerts
 * button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, shadows = ShadowZoomButtons.class)
public class AlertRefreshTest {

    private static void push(Intent message) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
        Screens.run(3000);
    }

    /** One method: the app keeps its context in a static, so each test class starts it once. */
    @Test
    public void alertsArriveByRefreshPushAndExpire() throws Exception {
        // Alert refresh: a county with alerts.
        RadarMapActivity map = openMapAt(35.5, -97.5).get();   // Oklahoma County, 40109
        assertEquals(1, StandInApp.server.hits("find_fips"));
        assertEquals(3, stored().size());
        assertEquals(3, polygons(map));
        assertEquals(View.VISIBLE, map.findViewById(R.id.AlertsButton1).getVisibility());

        // Warning visibility: the periodic refresh hides an expired warning.
        WarningRecord tornado = AlertScreens.stored(1001);
        tornado.setExpires(System.currentTimeMillis() / 1000 - 60);
        tornado.save();
        // The refresh measures its minute in wall-clock time: move its last run back by one.
        for (ScheduledRunnable r : ScheduledRunnable._activeRunnables)
            if (r instanceof WarningRefreshRunnable) r.setLastRun(r.getLastRun() - 61000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Screens.run(1500);
        assertEquals(0, AlertScreens.stored(1001).getVisible());
        assertEquals(1, AlertScreens.stored(1002).getVisible());
        assertEquals(2, Warnings.getWarningCount());
        assertEquals(2, polygons(map));

        // Push message: a plain message rereads the county's alerts ...
        int reads = StandInApp.server.hits("alerts");
        push(new Intent().putExtra("id", "77"));
        assertEquals(reads + 1, StandInApp.server.hits("alerts"));

        // ... and test_alerts replaces them; the new warning (action "alert") raises a notification.
        long now = System.currentTimeMillis() / 1000;
        push(new Intent().putExtra("test_alerts", "[{\"data\":{\"id\":\"9001\",\"key\":\"9001-1\",\"mtype\":\"Alert\","
                + "\"event\":\"Extreme Wind Warning\",\"eventcode\":\"EWW\",\"html\":\"<b>Extreme wind</b>\","
                + "\"polygon\":\"(35.40,-97.60)(35.60,-97.60)(35.60,-97.40)\",\"sent\":" + now
                + ",\"effective\":" + now + ",\"expires\":" + (now + 3600) + ",\"canceled\":0}}]"));
        assertEquals(1, stored().size());
        assertEquals(9001, stored().get(0).getMsgid());
        assertEquals(1, polygons(map));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Extreme Wind Warning", shadowOf(notification).getContentTitle().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WarningListActivity.class.getName(), opens.getComponent().getClassName());

        // Alert refresh: a move to a county without alerts clears the stored warnings.
        AlertScreens.moveTo(35.2, -97.4);                      // Cleveland County, 40027
        map.findViewById(R.id.FindMeButton).performClick();
        Screens.run(6000);
        assertEquals(2, StandInApp.server.hits("find_fips"));
        assertTrue(stored().isEmpty());
        assertEquals(0, polygons(map));
        assertNotEquals(View.VISIBLE, map.findViewById(R.id.AlertsButton1).getVisibility());
    }
}
