/*
 * Receives push messages delivered as intents and hands ordinary messages to a replaceable
 * listener. onHandleIntent runs on the IntentService worker thread and asks GoogleCloudMessaging
 * for the message type. Send errors and server-side deletions are only logged, and only plain
 * messages with non-empty extras reach onMessage, which calls the shared static listener.
 * setGCMMessageListener may swap that listener at any time.
 */
package com.dorsaza.radar_now;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.fentavik.lib.MightyLog;
import com.dorsaza.radarnow.gcm.AbsGCMMessageListener;
import com.dorsaza.radarnow.gcm.GCMAlertListener;
import com.dorsaza.radarnow.gcm.GCMConsts;

public class GCMIntentService extends IntentService implements GCMConsts {
    /**
     * volatile so that a listener set from another thread is seen by the worker thread; the setter
     * never stores null, so onMessage calls it without a check.
     */
    static volatile AbsGCMMessageListener sGCMMessageListener = new GCMAlertListener();

    public GCMIntentService() {
        // The string names the IntentService worker thread.
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MightyLog.i("GCM: onHandleIntent: enter.");
        try {
            Bundle extras = intent.getExtras();
            MightyLog.i("GCM: message extras size: %s, id: %s", extras.size(), extras.getString("id"));
            MightyLog.i("GCM: message extras: %s", extras.toString());
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);
            if (!extras.isEmpty()) {
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    MightyLog.i("GCM: Send error: %s", extras.toString());
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    MightyLog.i("GCM: Deleted messages on server: %s", extras.toString());
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    onMessage(this, intent);
                }
            }
        } finally {
            // Runs even if handling throws, releasing the wake lock that GcmBroadcastReceiver took
            // with startWakefulService; without it the device would stay awake.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
            MightyLog.i("GCM: onHandleIntent exit.");
        }
    }

    protected void onMessage(Context context, Intent intent) {
        MightyLog.i("GCM: onMessage: enter.");
        sGCMMessageListener.onMessageReceived(context, intent);

        MightyLog.i("GCM: onMessage: exit.");
    }

    public static void setGCMMessageListener(AbsGCMMessageListener listener) {
        if (listener != null) {
            sGCMMessageListener = listener;
        } else {
            sGCMMessageListener = new GCMAlertListener();
        }
    }

}
