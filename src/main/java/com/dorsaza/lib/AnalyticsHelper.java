package com.dorsaza.lib;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;

/**
 * Static wrappers that log fixed Firebase Analytics events without parameters, each paired with a
 * debug log line.
 */
public class AnalyticsHelper {
    // Event constants
    public static final String EVENT_APP_TOUR_PROMPT_ACCEPTED = "app_tour_prompt_accepted";
    public static final String EVENT_APP_TOUR_PROMPT_DECLINED = "app_tour_prompt_declined";
    public static final String EVENT_APP_TOUR_CANCELLED = "app_tour_cancelled";
    public static final String EVENT_APP_TOUR_COMPLETED = "app_tour_completed";
    public static final String EVENT_REMOTE_DIALOG_DISPLAYED = "remote_dialog_displayed";
    private static FirebaseAnalytics firebaseAnalytics = null;

    /**
     * The FirebaseAnalytics instance is created on the first track call from the application
     * context and reused afterwards.
     */
    private static void initializeAnalytics() {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(ThisApp.instance());
        }
    }
    /**
     * Track when user chooses to take the app tour
     */
    public static void trackAppTourPromptAccepted() {
        initializeAnalytics();
        // A null bundle means the event carries no parameters.
        firebaseAnalytics.logEvent(EVENT_APP_TOUR_PROMPT_ACCEPTED, null);
        MightyLog.d("Analytics: App tour prompt accepted");
    }

    /**
     * Track when user declines to take the app tour
     */
    public static void trackAppTourPromptDeclined() {
        initializeAnalytics();
        firebaseAnalytics.logEvent(EVENT_APP_TOUR_PROMPT_DECLINED, null);
        MightyLog.d("Analytics: App tour prompt declined");
    }

    /**
     * Track when user cancels the app tour after starting it
     */
    public static void trackAppTourCancelled() {
        initializeAnalytics();
        firebaseAnalytics.logEvent(EVENT_APP_TOUR_CANCELLED, null);
        MightyLog.d("Analytics: App tour cancelled");
    }

    /**
     * Track when user completes the app tour
     */
    public static void trackAppTourCompleted() {
        initializeAnalytics();
        firebaseAnalytics.logEvent(EVENT_APP_TOUR_COMPLETED, null);
        MightyLog.d("Analytics: App tour completed");
    }

    /**
     * Track when remote dialogs are displayed
     */
    public static void trackRemoteDialogDisplayed() {
        initializeAnalytics();
        firebaseAnalytics.logEvent(EVENT_REMOTE_DIALOG_DISPLAYED, null);
        MightyLog.d("Analytics: Remote dialog displayed");
    }
}
