/*
 * Level names that MightyLogger matches exactly, and the default cap on kept log records.
 */
package com.fentavik.lib;

public interface MightyLoggerConsts {
    public static final String LEVEL_NONE = "none";
    public static final String LEVEL_DEBUG = "debug";
    public static final String LEVEL_INFO = "info";

    public static final int USAGE_SCENARIO_THRESHOLD = 300;
}
