/* Stand-in for the SafeDK instrumentation (com.safedk), which no registry here serves: its log lines go to android.util.Log. */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
