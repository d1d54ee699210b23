/* Stand-in for the SafeDK instrumentation (com.safedk), which no registry here serves: it watches no touches. */
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;
import android.view.View;

public class DetectTouchUtils {
    /** The instrumentation watched ad touches; no ad network is here, so there is nothing to record. */
    public static void viewOnTouch(String sdkPackage, View view, MotionEvent event) {
    }
}
