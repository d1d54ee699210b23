/*
 * Static access to the app's default SharedPreferences, with an in-memory override layer. Every
 * getter checks _overrideSetting first and falls back to preferences with the given default.
 * Writers and removeSetting go straight to preferences through apply and leave overrides alone.
 * Two growing text logs, error reports and their usage scenarios, are also kept here as string
 * settings.
 */
package com.fentavik.lib;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dorsaza.radarnow.util.appcontext.App;

import java.util.List;

public class AbsSettingsWrapper
{
    /**
     * Overrides affect only reads. While one is present it hides the stored value, until
     * clearOverride or clearOverrides removes it.
     */
    static public ContentValues _overrideSetting = new ContentValues();
    static public final String SETTING_SEND_USAGE_SCENARIO = "sendUsageScenario";
    static public final String SETTINGS_ERROR_REPORT = "errorReport";
    static public final String SETTINGS_USAGE_SCENARIO_FOR_ERROR_REPORT = "usageScenarioForErrorReport";

    static public SharedPreferences getDefaultSharedPreferences()
    {
        return PreferenceManager.getDefaultSharedPreferences(App.context());
    }

    /**
     * An override alone is enough to count as present, even if nothing is stored.
     */
    static public boolean hasSetting(String key)
    {
        SharedPreferences prefs = getDefaultSharedPreferences();
        if (_overrideSetting.containsKey(key)){
            return true;
        }
        return prefs.contains(key);
    }

    static public boolean getSettingBool(String key, boolean defaultValue)
    {
        SharedPreferences prefs = getDefaultSharedPreferences();
        if (_overrideSetting.containsKey(key)){
            // The override is returned before preferences are consulted, so defaultValue plays no
            // part here.
            return _overrideSetting.getAsBoolean(key);
        }
        return prefs.getBoolean(key, defaultValue);
    }

    static public String getSettingString(String key, String defaultValue)
    {
        SharedPreferences prefs = getDefaultSharedPreferences();
        if (_overrideSetting.containsKey(key)){
            return _overrideSetting.getAsString(key);
        }
        return prefs.getString(key, defaultValue);
    }

    static public int getSettingInt(String key, int defaultValue)
    {
        SharedPreferences prefs = getDefaultSharedPreferences();
        if (_overrideSetting.containsKey(key)){
            return _overrideSetting.getAsInteger(key);
        }
        return prefs.getInt(key, defaultValue);
    }

    static public long getSettingLong(String key, long defaultValue)
    {
        SharedPreferences prefs = getDefaultSharedPreferences();
        if (_overrideSetting.containsKey(key)){
            return _overrideSetting.getAsLong(key);
        }
        return prefs.getLong(key, defaultValue);
    }

    static public float getSettingFloat(String key, float defaultValue)
    {
        SharedPreferences prefs = getDefaultSharedPreferences();
        if (_overrideSetting.containsKey(key)){
            return _overrideSetting.getAsFloat(key);
        }
        return prefs.getFloat(key, defaultValue);
    }

    static public void saveSetting(String key, Boolean value)
    {
        SharedPreferences.Editor ed = getDefaultSharedPreferences().edit();
        ed.putBoolean(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after sees the new value.
        ed.apply();
    }

    static public void saveSetting(String key, String value)
    {
        SharedPreferences.Editor ed = getDefaultSharedPreferences().edit();
        ed.putString(key, value);
        ed.apply();
    }

    static public void saveSetting(String key, Integer value)
    {
        SharedPreferences.Editor ed = getDefaultSharedPreferences().edit();
        ed.putInt(key, value);
        ed.apply();
    }

    static public void saveSetting(String key, Long value)
    {
        SharedPreferences.Editor ed = getDefaultSharedPreferences().edit();
        ed.putLong(key, value);
        ed.apply();
    }

    static public void saveSetting(String key, Float value)
    {
        SharedPreferences.Editor ed = getDefaultSharedPreferences().edit();
        ed.putFloat(key, value);
        ed.apply();
    }

    public static void removeSetting(String key){
        SharedPreferences.Editor ed = getDefaultSharedPreferences().edit();
        ed.remove(key);
        ed.apply();
    }

    /**
     * Presence is checked only in preferences, but the value is read through getSettingString. A
     * stored key that also has an override therefore prints the override's value.
     */
    public static void dumpSettingString(List<String> list, String key){
        SharedPreferences prefs = getDefaultSharedPreferences();
        if(!prefs.contains(key)) list.add(key + ": empty");
        else list.add(key + ": [" + getSettingString(key, "") + "]");
    }

    public static void dumpSettingInt(List<String> list, String key){
        SharedPreferences prefs = getDefaultSharedPreferences();
        if(!prefs.contains(key)) list.add(key + ": empty");
        else list.add(key + ": [" + getSettingInt(key, 0) + "]");
    }

    public static void dumpSettingBool(List<String> list, String key){
        SharedPreferences prefs = getDefaultSharedPreferences();
        if(!prefs.contains(key)) list.add(key + ": empty");
        else list.add(key + ": [" + getSettingBool(key, false) + "]");
    }

    /**
     * Each overload stores a typed value that the matching getter converts back through
     * ContentValues.
     */
    public static void overrideSetting(String key, boolean value)
    {
        _overrideSetting.put(key, value);
    }

    public static void overrideSetting(String key, String value)
    {
        _overrideSetting.put(key, value);
    }

    public static void overrideSetting(String key, int value)
    {
        _overrideSetting.put(key, value);
    }

    public static void overrideSetting(String key, long value)
    {
        _overrideSetting.put(key, value);
    }

    public static void clearOverride(String key){
        _overrideSetting.remove(key);
    }

    public static void clearOverrides(){
        _overrideSetting.clear();
    }

    /**
     * Appends to both logs with the same separator. With "A" stored and "B" added, the log becomes
     * "A\n\n--- New report ---\n\nB"; with nothing stored, it becomes just "B".
     */
    static public void addErrorReport(String errorReport, String usageScenario)
    {
        String reports = getErrorReport();
        if (!TextUtils.isEmpty(reports)){
            reports += "\n\n--- New report ---\n\n";
        }
        reports+=errorReport;
        saveSetting(SETTINGS_ERROR_REPORT, reports);
        reports = getSettingString(SETTINGS_USAGE_SCENARIO_FOR_ERROR_REPORT, "");
        if (!TextUtils.isEmpty(reports)){
            reports += "\n\n--- New report ---\n\n";
        }
        reports+=usageScenario;
        saveSetting(SETTINGS_USAGE_SCENARIO_FOR_ERROR_REPORT, reports);
    }

    public static String getErrorReport(){
        return (getSettingString(SETTINGS_ERROR_REPORT, ""));
    }

    /**
     * Writes empty strings rather than removing the keys, so hasSetting still reports them as
     * present.
     */
    public static void clearErrorReport()
    {
        saveSetting(SETTINGS_ERROR_REPORT, "");
        saveSetting(SETTINGS_USAGE_SCENARIO_FOR_ERROR_REPORT, "");
    }

    public static String getUsageScenarioForErrorReport(){
        return getSettingString(SETTINGS_USAGE_SCENARIO_FOR_ERROR_REPORT, "");
    }

}
