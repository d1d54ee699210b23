/*
 * Decides whether a warning record should produce a status bar notification, then builds and posts
 * that notification. getNotificationParamsFor turns a visible, undismissed warning into a
 * parameter holder only when its effective action calls for a notification. generateNotification
 * posts a notification that opens the warning list, using the Builder path on API 16 and later and
 * the older Notification constructor otherwise. Because ONLY_ONE_NOTIFICATION_ROW_IN_STATUS_BAR is
 * true, every notification shares id 0: each new one replaces the previous one, and hiding one
 * cancels all.
 */
package com.dorsaza.radarnow.gcm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import com.fentavik.lib.GenericUtils;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.WarningListActivity;
import com.dorsaza.radarnow.alerts.WarningRecord;
import com.dorsaza.radarnow.alerts.Warnings;

public class GCMStatusBarNotification {
    
    /**
     * While true, the per-message id is ignored for both posting and cancelling.
     */
    private static boolean ONLY_ONE_NOTIFICATION_ROW_IN_STATUS_BAR = true;
    
    public String event;
    public int msgid;
    public boolean makeSound;
    public String soundCode;

    /**
     * Returns null for hidden or dismissed warnings and for actions other than 4 and 5. Otherwise
     * the holder copies the event text, the message id and the sound looked up for the event code.
     */
    public static GCMStatusBarNotification getNotificationParamsFor(WarningRecord warn) {
        GCMStatusBarNotification result = null;

        if (warn.getVisible() != 0 && warn.getDismissed() == 0) {
            String code = warn.getEventcode();
            int action = Warnings.getActionForEventEffective(code);
            String soundCode = Warnings.getSoundForAction(code);

            // Actions 4 and 5 post a notification; action 5 also makes a sound.
            boolean showNotification = (action == 4 || action == 5);
            boolean makeSound = action == 5;

            if (showNotification) {
                result = new GCMStatusBarNotification();
                result.event = warn.getEvent();
                result.msgid = warn.getMsgid();
                result.makeSound = makeSound;
                result.soundCode = soundCode;
            }

        }
        return result;
    }
    
    @TargetApi(16)
    public static void generateNotification(Context context, String event,
                                            int msgid, boolean makeSound, String soundCode) {
        Intent notificationIntent = new Intent(context, WarningListActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a WarningListActivity already at the top of the task
        // instead of stacking another copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);
        
        String title = context.getString(R.string.app_name);
        
        Notification notification;
        
        if (GenericUtils.isCompatibleWithApi(16)) {
        	
        	RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        	
        	// Here the event text is the title and the app name the body; the older path swaps
        	// them, putting the app name in the title.
        	Notification.Builder builder = new Notification.Builder(context)
            	.setContentTitle(event)
            	.setContentText(title)
            	.setSmallIcon(R.drawable.ic_stat_notify_alert)
            	.setContentIntent(contentIntent);
        	        	
        	// Auto-cancel removes the notification when the user taps it.
        	builder.setAutoCancel(true);
        	        
            // Vibration always comes with sound. The literal "default" adds the system
            // notification sound, and any other code is resolved to a raw resource URI; for
            // example, a code "siren" becomes the URI of the raw resource with that name.
            if (makeSound) {
            	int defaults = Notification.DEFAULT_VIBRATE;
                
                if ("default".equals(soundCode)) {
                	defaults |= Notification.DEFAULT_SOUND;
                } else {
                	builder.setSound(GenericUtils.getRawResourceUri(soundCode));
                }
            	
                builder.setDefaults(defaults);
            }
            
            notification = builder.build();
        	
        } else {
        	
        	// Pre-16 path: sets the same auto-cancel, vibration and sound choices through the
        	// notification's public fields.
        	long when = System.currentTimeMillis();
            
            notification = new Notification(R.drawable.ic_stat_notify_alert,
                    event, when);
            
            notification.setLatestEventInfo(context, title, event,
                    contentIntent);
            
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
             
            if (makeSound) {
            	notification.defaults |= Notification.DEFAULT_VIBRATE;
            	
                if ("default".equals(soundCode)) {
                	notification.defaults |= Notification.DEFAULT_SOUND;
                } else {
                	notification.sound = GenericUtils.getRawResourceUri(soundCode);
                }
            }
        }
        

        // Example: with the flag true, msgid 42 is posted as 0, replacing any earlier alert
        // notification.
        int msgidForStatusBar = ONLY_ONE_NOTIFICATION_ROW_IN_STATUS_BAR ?
                0 :  msgid;
                
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(msgidForStatusBar, notification);
    }
    
    /**
     * Id 0 makes hideNotification cancel every notification of the app.
     */
    public static void hideAllNotifications(Context cxt) {
        hideNotification(cxt, 0);
    }

    public static void hideNotification(Context cxt, int msgid) {
        int msgidForStatusBar = ONLY_ONE_NOTIFICATION_ROW_IN_STATUS_BAR ?
                0 :  msgid;

        NotificationManager notificationManager = (NotificationManager)
                cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        // Zero or negative ids cancel all of the app's notifications; while the flag is true, this
        // branch is the one always taken.
        if (msgidForStatusBar <= 0) {
            notificationManager.cancelAll();
        } else {
            notificationManager.cancel(msgidForStatusBar);
        }
    }

}
