/*
 * Holds the static warning logic: per-event action and sound settings, visibility recomputation
 * over stored WarningRecord rows, and cached summaries for the UI. updateVisibility must run on
 * the database thread. It rewrites visible and priority for each row, then caches the top warning
 * color and the visible count. topWarningColor() and getWarningCount() return those cached values
 * until the next refresh. The debug dumps are built on the database thread while the caller blocks
 * for the result.
 */
package com.dorsaza.radarnow.alerts;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.fentavik.lib.CompletionSignal;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.util.appcontext.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Warnings {
    /**
     * These action codes are stored in settings. ACTION_DEFAULT means defer to the global default
     * action, and that default is 4, the notify action, when unset.
     */
    public static final int DEFAULT_ACTION = 4; // default action is ACTION_NOTIFY
    public static final int ACTION_DEFAULT = 1; // same as default action
    public static final int ACTION_IGNORE = 2;
    public static final int ACTION_LISTING = 3;
    public static final int ACTION_NOTIFY = 4;
    public static final int ACTION_ALARM = 5;

    public static final String SOUND_DEFAULT = "default";
    public static final String SOUND_MODERATE = "sound_moderate";
    public static final String SOUND_SEVERE = "sound_severe";
    public static final String SOUND_EXTREME = "sound_extreme";

    /**
     * Resolved once at class load from app resources, and returned whenever no top color is
     * cached.
     */
    final static int greyColor = App.context().getResources().getColor(R.color.alert_grey);
    private static Integer _topWarningColor;
    private static int _warningCount;
    private static final boolean IS_DELETE_EXPIRED_RECORDS = false;

    //region Static methods
    public static boolean isSupported() {
        return GenericUtils.isCompatibleWithApi(Build.VERSION_CODES.FROYO);
    }

    public static List<WarningEventType> allEvents() {
        return WarningEventType.EVENT_TYPES;
    }

    public static int topWarningColor() {
        return _topWarningColor != null ? _topWarningColor : greyColor;
    }

    public static int getWarningCount() {
        return _warningCount;
    }

    public static int getDefaultAction() {
        final String actionStr = SettingsWrapperRadarNow.getSettingString("warningDefaultAction", String.valueOf(Warnings.DEFAULT_ACTION));

        // Falls back to DEFAULT_ACTION when the stored text does not parse as an int.
        int result = Warnings.DEFAULT_ACTION;

        try {
            result = Integer.parseInt(actionStr);
        } catch (final Exception ex) {

        }

        return result;
    }

    public static int getActionForEvent(final String eventType) {
        final String settingName = "warningActionForEvent" + eventType;
        final String actionStr = SettingsWrapperRadarNow.getSettingString(settingName, String.valueOf(Warnings.ACTION_DEFAULT));

        int result = ACTION_DEFAULT;

        try {
            result = Integer.parseInt(actionStr);
        } catch (final Exception ex) {

        }

        return result;
    }

    public static int getActionForEventEffective(final String eventType) {
        final int event = getActionForEvent(eventType);
        // Any per-event value above ACTION_DEFAULT wins, and 1 or lower defers to the global
        // setting. Example: a stored "2" gives ignore, while an unset event with no global setting
        // gives 4.
        if (event > ACTION_DEFAULT)
            return event;
        else
            return getDefaultAction();
    }

    public static String getActionTitle(final int action) {
        return SettingsWrapperRadarNow.getEntryForValue(
                R.array.values_warning_events, R.array.entries_warning_events, action);
    }

    public static String getSoundForAction(final String eventType) {
        // Custom sounds apply only to premium users and known event codes; every other case
        // returns the default sound.
        if (!RadarNow.core().upgradeManager().accessLevel().isPremium())
            return SOUND_DEFAULT;

        final WarningEventType event = WarningEventType.findByCode(eventType);
        if (event == null)
            return SOUND_DEFAULT;

        final String settingName = "warningSoundForEvent" + eventType;

        return SettingsWrapperRadarNow.getSettingString(settingName, event.getDefaultSound());
    }

    public static String getSoundTitle(final String soundValue) {
        return SettingsWrapperRadarNow.getEntryForValue(
                R.array.values_warning_sounds, R.array.entries_warning_sounds, soundValue);
    }

    /**
     * Removes each per-event sound setting whose value is not among the sound resource values, so
     * later reads fall back to the event's default sound.
     */
    public static void fixSounds() {
        final String[] sounds = App.context().getResources().getStringArray(R.array.values_warning_sounds);
        final Set<String> allowedSounds = new HashSet<String>(Arrays.asList(sounds));

        for(final WarningEventType event : allEvents()) {
            final String settingName = "warningSoundForEvent" + event.getCode();
            final String soundStr = SettingsWrapperRadarNow.getSettingString(settingName, event.getDefaultSound());
            if (!allowedSounds.contains(soundStr))
                SettingsWrapperRadarNow.removeSetting(settingName);
        }
    }

    public static boolean isEnabled() {
        return SettingsWrapperRadarNow.getSettingBool("warningsEnabled", true);
    }

    public static boolean isWorking() {
        return SettingsWrapperRadarNow.getSettingBool("warningsWillWork", true);
    }

    public static boolean updateVisibility(final Context context){
        RadarNowApp.app().shouldBeDatabaseThread();

        // This is the same API check as isSupported(). Below that level nothing is touched and no
        // change is reported.
        if (!GenericUtils.isCompatibleWithApi(Build.VERSION_CODES.FROYO))
            return false;

        boolean hasChanged = false;

        // Every row is saved, not only changed ones, because the private overload rewrites
        // priority even when visibility stays the same. The call comes before || so it runs for
        // each record even after a change has been found.
        final List<WarningRecord> warnings = WarningRecord.listAll(context, WarningRecord.class);
        for (final WarningRecord warning : warnings) {
            hasChanged = updateVisibility(context, warning) || hasChanged;
            warning.save();
        }

        // The listing is queried after saving so it sees the new flags and priority order. Its
        // first row sets the cached color only if that row is undismissed; otherwise the grey
        // fallback applies. The count includes dismissed rows, since dismissal does not hide them.
        final List<WarningRecord> visibleRecords = findRecordsForListing();
        final Integer topWarningColor = visibleRecords.iterator().hasNext() && visibleRecords.iterator().next().getDismissed() == 0 && visibleRecords.iterator().next().getVisible() != 0  ?
                visibleRecords.iterator().next().getColorRGB() : null;

        _topWarningColor = topWarningColor;
        _warningCount = visibleRecords.size();

        return hasChanged;
    }

    /**
     * Deletes each row matched by the where clause and its parameters, logging each one. Returns
     * true if at least one row was removed.
     */
    public static boolean deleteWarnings(final Context context, final String sql, final String[] params) {
        boolean hasDeletes = false;

        final List<WarningRecord> warnings =  WarningRecord.find(context, WarningRecord.class, sql, params);
        for (final WarningRecord warning : warnings) {
            warning.delete();
            MightyLog.i("GCM: Deleted warning with id [%s]. SQL [%s], params [%s]",
                    warning.getMsgid(), sql, params == null ? "null" : TextUtils.join("|", params));
            hasDeletes = true;
        }

        return hasDeletes;
    }

    /**
     * Visibility depends on cancellation, on expiry and on the effective action not being ignore.
     * Dismissal does not hide a record; it only lowers its priority.
     */
    private static boolean updateVisibility(final Context context, final WarningRecord warning)
    {
        final boolean wasVisible = warning.getVisible() != 0;
        // A record stays visible only if it is not canceled, not expired and not ignored. expires
        // must be strictly greater than the current epoch second, so a record expiring this second
        // is hidden.
        final boolean shouldBeVisible = warning.getCanceled() == 0 && warning.getExpires() > System.currentTimeMillis() / 1000L && Warnings.getActionForEventEffective(warning.getEventcode()) != Warnings.ACTION_IGNORE;
        // Refreshing priority here lets dismissal and event type take effect in the listing sort.
        warning.setPriority(warning.currentPriority());
        final boolean hasChanged = shouldBeVisible != wasVisible;

        warning.setVisible(shouldBeVisible ? 1 : 0);

        return hasChanged;
    }

    /**
     * Sets each row's expires to the current second, which the strict comparison in the private
     * updateVisibility treats as expired. The visible flags change only on the next
     * updateVisibility run.
     */
    public static void forceExpire(Context context) {
        final long time = System.currentTimeMillis() / 1000L;
        final List<WarningRecord> warnings = WarningRecord.listAll(context, WarningRecord.class);
        for (final WarningRecord warning : warnings) {
            warning.setExpires(time);
            warning.save();
        }

        WarningBroadcaster.instance().updatedWarnings();
    }

    /**
     * Carries the result from the database thread to the caller waiting in getAlertDump().
     */
    protected static String alertDump;
    public static String getAlertDump() {
        // Blocks the calling thread until the database-thread task completes, then returns the
        // string that task stored.
        final CompletionSignal completed = new CompletionSignal();
        RadarNowApp.inDatabase(new Runnable() {
            @Override
            public void run() {
                alertDump = internalGetAlertDump();
                completed.complete();
            }
        }, null);

        completed.await();
        return alertDump;
    }
    // do not use on UI thread
    protected static String internalGetAlertDump() {
        final List<String> dump = new ArrayList<String>();

        // Unlike the listing, this includes hidden rows and sorts by priority, then effective time
        // ascending. An empty table yields "None".
        final String sortOrder = "priority, effective, eventcode"; // priority - main sort criteria
        final List<WarningRecord> records =  WarningRecord.find(App.context(), WarningRecord.class, null, null, null, sortOrder, null);

        int rowIdx = 1;
        for (WarningRecord record : records) {
            dump.add(String.format("%d. msgid=[%d], msgType=[%s], eventcode=[%s], visible=[%d], dismissed=[%d] canceled=[%d], event=[%s], sent=[%d], effective=[%d], expires=[%d]",
                    rowIdx,
                    record.getMsgid(),
                    record.getMsgType(),
                    record.getEventcode(),
                    record.getVisible(),
                    record.getDismissed(),
                    record.getCanceled(),
                    record.getEvent(),
                    record.getSent(),
                    record.getEffective(),
                    record.getExpires()
            ));

            rowIdx++;
        }

        if (dump.size() <= 0) {
            dump.add("None");
        }

        return TextUtils.join("\n", dump);
    }

    protected static String alertEventDump;
    public static String getAlertEventTypesDump() {
        // Uses the same blocking hand-off as getAlertDump(), passing the result through
        // alertEventDump.
        final CompletionSignal completed = new CompletionSignal();
        RadarNowApp.inDatabase(new Runnable() {
            @Override
            public void run() {
                alertEventDump = internalGetAlertEventTypesDump();
                completed.complete();
            }
        }, null);

        completed.await();
        return alertEventDump;
    }

    // do not use on UI thread
    protected static String internalGetAlertEventTypesDump() {
        final List<String> dump = new ArrayList<String>();

        int rowIdx = 1;
        for(final WarningEventType event : allEvents()) {
            final String eventCode = event.getCode();
            // Shows the raw stored action and sound strings, not the effective values, so an
            // action of 1 means the global default applies.
            final String action = SettingsWrapperRadarNow.getSettingString("warningActionForEvent" + eventCode, String.valueOf(Warnings.ACTION_DEFAULT));
            final String sound = SettingsWrapperRadarNow.getSettingString("warningSoundForEvent" + eventCode, event.getDefaultSound());

            dump.add(String.format("%d. code=[%s], action=[%s], sound=[%s]", rowIdx, eventCode, action, sound));
            rowIdx++;
        }

        dump.add("Action legend: 1-default, 2-ignore, 3-listing, 4-alert, 5-alarm.");

        return TextUtils.join("\n", dump);
    }

    public static List<WarningRecord> findRecordsForListing() {
        // Only rows flagged visible are returned, lowest priority number first, then newest sent
        // first, then by event code.
        final String sortOrder = "priority, sent DESC, eventcode";
        return WarningRecord.find(App.context(), WarningRecord.class, "visible = 1", null, null, sortOrder, null);
    }

    //endregion Static methods

}
