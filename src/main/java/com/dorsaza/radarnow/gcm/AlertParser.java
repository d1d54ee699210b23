/*
 * Turns a JSON array of alert messages into WarningRecord objects and syncs them with the stored
 * warning records. parse() runs on the database queue, clearing and refilling the current list
 * and, through warningRecordForId, noting which records are new or changed. save() writes the
 * current records, deletes stored ones whose message id is absent, and refreshes warning
 * visibility. isChanged() depends on both steps, so it is meaningful only after parse and save
 * have finished.
 */
package com.dorsaza.radarnow.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.PromisedCondition;
import com.dorsaza.radarnow.alerts.WarningRecord;
import com.dorsaza.radarnow.alerts.Warnings;
import com.dorsaza.radarnow.core.app.RadarNowApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertParser implements Iterable<WarningRecord> {
    private final List<WarningRecord> alerts = new ArrayList<>();
    /**
     * Subset of alerts that had no stored record, or whose key differed from the stored one,
     * during the last parse.
     */
    private final List<WarningRecord> justArrived = new ArrayList<>();
    private final Context context;
    /**
     * Set by save() when it deletes at least one stored record, and reset at the start of each
     * save.
     */
    private boolean deletedAlerts;

    public AlertParser(Context context) {
        this.context = context;
    }

    @Override
    public String toString() {
        return String.format("Alerts: [%d], [%s]", getCount(), getAlertIDsOf(alerts));
    }

    @Override
    public Iterator<WarningRecord> iterator() {
        return alerts.iterator();
    }

    public int getCount() {
        return alerts.size();
    }

    public WarningRecord get(int index) {
        return alerts.get(index);
    }

    public List<WarningRecord> getJustArrived() {
        return justArrived;
    }

    public boolean isChanged() {
        return deletedAlerts || !justArrived.isEmpty();
    }

    public Promise<Boolean> parse(final String alertsJsonTxt) {
        return RadarNowApp.app().inDatabase(new OperationQueue.BackgroundRunnable<Boolean>("Parse alerts") {
            @Override
            protected void internalRun() {
                // Both lists are cleared first, so an empty input leaves them empty and a
                // following save() deletes every stored record.
                alerts.clear();
                justArrived.clear();
                try {
                    if (alertsJsonTxt.isEmpty()) {
                        return;
                    }
                    JSONArray al = new JSONArray(alertsJsonTxt);
                    for (int ii = 0; ii < al.length(); ii++) {
                        // Each element must hold a "data" object; a missing one throws
                        // JSONException, which ends the loop and keeps the alerts already parsed
                        // in the list.
                        JSONObject jobj = al.getJSONObject(ii).getJSONObject("data");

                        String id = jobj.optString("id");
                        if (id == null)
                            id = "";

                        String key = jobj.optString("key");
                        // Looked up before any field is overwritten, so the stored key can still
                        // be compared with the incoming one.
                        WarningRecord rec = warningRecordForId(id, key, justArrived);
                        rec.setKey(key);
                        rec.setMsgType(jobj.optString("mtype"));
                        rec.setEvent(jobj.optString("event"));
                        rec.setMsgid(id);
                        rec.setHtml(jobj.optString("html"));
                        rec.setPolygon(jobj.optString("polygon"));
                        rec.setEventcode(jobj.optString("eventcode"));
                        rec.setSent(jobj.optLong("sent"));
                        rec.setEffective(jobj.optLong("effective"));
                        rec.setExpires(jobj.optLong("expires"));
                        rec.setCanceled(jobj.optInt("canceled"));

                        alerts.add(rec);

                    }
                } catch (JSONException e) {
                    MightyLog.i("Could not parse Alert file.");
                    e.printStackTrace();
                }
            }
        });
    }

    //called by background thread
    protected WarningRecord warningRecordForId(String msgid, String key, List<WarningRecord> addedAlerts) {
        // Records are matched by message id; if several share an id, only the first returned is
        // reused.
        List<WarningRecord> records = WarningRecord.find(context, WarningRecord.class, "msgid = ?", new String[]{msgid});
        boolean isNew = records.size() <= 0;
        WarningRecord rec = isNew ? new WarningRecord(context) : records.get(0);

        // A stored record counts as new again when its key differs, for example stored "k1"
        // against incoming "k2", so an updated alert is reported like a fresh one.
        isNew = isNew || !TextUtils.equals(rec.getKey(), key);

        if (isNew) {
            rec.setIsnew(1L);
            addedAlerts.add(rec);
        }
        return rec;
    }

    public PromisedCondition save() {
        return RadarNowApp.inDatabase(new Runnable() {
            @Override
            public void run() {
                for (WarningRecord rec : alerts) {
                    rec.save();
                }
                deletedAlerts = false;
                // Remove stored warnings that are no longer among the current alerts
                Set<Integer> currentlyActiveAlertIDs = getAlertIDsOf(alerts);
                for (WarningRecord rec : WarningRecord.listAll(context, WarningRecord.class)) {
                    if (!currentlyActiveAlertIDs.contains(rec.getMsgid())) {
                        MightyLog.i("Alerts: Deleted record [%s]", rec);
                        rec.delete();
                        deletedAlerts = true;
                    }
                }
                Warnings.updateVisibility(context);
            }
        });
    }

    private Set<Integer> getAlertIDsOf(Collection<WarningRecord> records) {
        Set<Integer> set = new HashSet<>();
        for (WarningRecord rec : records) {
            set.add(rec.getMsgid());
        }
        return set;
    }

    public boolean hasNewAlerts() {
        for (WarningRecord rec : alerts) {
            // Checks the flag on every current record, so a stored record still flagged 1 from
            // earlier counts too, not only those in justArrived.
            if (rec.getIsnew() == 1) {
                return true;
            }
        }
        return false;
    }
}
