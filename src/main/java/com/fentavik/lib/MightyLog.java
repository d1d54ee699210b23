/*
 * Forwards formatted log calls to the shared MightyLogger instance, which does the level
 * filtering, and adds two gates of its own: t() logs only under tests and dd() logs only when its
 * tag passes the visible-category check. The visible categories are one comma-separated string,
 * and getVisibleCategories splits it again on each call. The two report helpers build the plain
 * text used in error reports: device and app details, and the recent log records the logger keeps.
 */
package com.fentavik.lib;

import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MightyLog {
    public static final String DEBUG = "debug";
    public static final String SYNC = "sync";
    public static final String UNDO = "undo";
    public static final String DRAW = "draw";
    public static final String VIEW = "view";
    public static final String DOWNLOADING = "downloading";

    public static final String TESTS = "tests";
    public static final String ALWAYS = "always";
    public static final String MEMORY = "memory";
    public static final String BGTASKS = "bgtasks";
    public static final String PROPAGATE = "propagate";
    public static final String BENCHMARK = "benchmark";
    public static final String REFRESH = "refresh";
    public static final String REGISTRATION = "registration";

    public static final String SCENARIO = "scenario";

    protected static boolean _active = true;
    protected static HashMap<String, Long> _startTimes = new HashMap<String, Long>();
    protected static HashMap<String, Long> _nestedDurations = new HashMap<String, Long>();
    public static long USER_ACTIVITY_THRESHOLD = 300L;

    public static void i(String format, Object...params) {
        MightyLogger.instance().i(format, params);
    }

    public static void e(String format, Object...params) {
        MightyLogger.instance().e(format, params);
    }

    public static void t(String format, Object...params) {
        // Outside tests the call is dropped; under tests it goes out at debug level, so
        // MightyLogger's debug check still applies.
        if (TestHelper.isInTests()) {
            d(format, params);
        }
    }

    public static void d(String format, Object...params) {
        MightyLogger.instance().d(format, params);
    }

    @Deprecated
    public static void g(String format, Object...params) {
        d(format, params);
    }

    @Deprecated
    public static void dd(String masterTag, String message) {
        if (isVisibleCategory(masterTag)) {
            // The message goes in as the format with no params, so MightyLogger prints it verbatim
            // and a '%' in it is not parsed.
            d(message);
        }
    }


    // -------------------------------------------------------------------------------------------
    // Public methods

    public static String getDeviceUsageInfo() {
        List<String> list = new ArrayList<String>();
        list.add(android.os.Build.MANUFACTURER);
        list.add(android.os.Build.MODEL);
        list.add(android.os.Build.DEVICE);
        list.add(android.os.Build.PRODUCT);
        list.add(Rx.about().getPortraitScreenResolution());
        // Joined as manufacturer | model | device | product | resolution, then placed on the first
        // of three labelled lines.
        String phone = TextUtils.join(" | ", list);
        String android = Build.VERSION.SDK;
        String appVersion = Rx.about().appVersionFull();

        List<String> result = new ArrayList<String>();
        result.add("Phone model: " + phone);
        result.add("Android OS: " + android);
        result.add("App version: " + appVersion);

        return TextUtils.join("\n", result);
    }

    public static String getUsageScenario() {
        // MightyLogger copies its record list on its queue, and each record becomes one line here.
        return TextUtils.join("\n", MightyLogger.instance().getUsageScenario());
    }


    //--------------------------------------------------------------------------------
    // Visible categories
    public static String _visibleCategories = SCENARIO; // NB! Keep SCENARIO inside, important!

    public static ArrayList<String> getVisibleCategories() {
        // The split does no trimming, so "sync, undo" yields " undo", which never matches the tag
        // "undo".
        String[] tmp = _visibleCategories.split(",");
        return new ArrayList<String>(Arrays.asList(tmp));
    }

    /**
     * Checks in order: "all" among the visible categories, the ALWAYS tag, the TESTS tag while
     * tests run, then each comma-separated part of masterTag; for example, visible "sync,undo" and
     * tag "draw,undo" match on "undo".
     */
    public static boolean isVisibleCategory(String masterTag) {
        ArrayList<String> list = getVisibleCategories();
        if (list.contains("all")) {
            return true;
        }
        if (ALWAYS.equals(masterTag)) {
            return true;
        }
        if (TESTS.equals(masterTag) && TestHelper.isInTests()) {
            return true;
        }
        ArrayList<String> current = new ArrayList<String>(Arrays.asList(masterTag.split(",")));
        for (String ss : current) {
            if (list.contains(ss)) {
                return true;
            }

        }
        return false;
    }

    public static void setVisibleCategories(String categories) {
        _visibleCategories = categories;
    }
}
