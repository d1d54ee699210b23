/*
 * Handles an incoming push message in one of two ways: it replaces the current alerts with text
 * carried in the message, or it asks the alert refresher to fetch them.
 */
package com.dorsaza.radarnow.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fentavik.lib.MightyLog;
import com.dorsaza.radarnow.core.RadarNow;

public class GCMAlertListener extends AbsGCMMessageListener {

    private static final String KEY_TEST_GCM = "test_alerts";

    /**
     * Applies test alerts carried by the message, or triggers an alert refresh.
     */
    @Override
    public void onMessageReceived(final Context cxt, final Intent intent) {
        Bundle msg = intent.getExtras();

        // The choice rests only on whether the extras hold the test key; any other message,
        // whatever it carries, just triggers a refresh.
        if (msg.containsKey(KEY_TEST_GCM)) {
            String alertsTxt = msg.getString(KEY_TEST_GCM);
            RadarNow.core().alertAPIAgent().overrideAlerts(alertsTxt);
            MightyLog.i("Alerts: Received test alert GCM: [%s]", alertsTxt);
        } else {
            RadarNow.core().alertRefresher().trigger();
        }

    }

}
