/*
 * Saves WarningRecord rows through com.orm into the RadarNowDatabase and reads them back under
 * Robolectric. Each test builds rows through saved(), then checks lookup by column, the
 * visible-only listing order, whether save() updates or inserts, and deletion. closeDatabase
 * closes the database after each test. DatabaseApp is the ISugarApp the records reach through the
 * context, and it creates the database on its first request.
 */
package com.dorsaza.radarnow.alerts;

import android.app.Application;
import android.content.Context;

import com.orm.Database;
import com.orm.ISugarApp;
import com.dorsaza.radarnow.core.db.RadarNowDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Warning records go through com.orm into the app's RadarNowDatabase, reached the way the program
 * reaches it: the application context as ISugarApp. The test application holds only that
 * database, so the rest of the app does not start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WarningRecordDatabaseTest.DatabaseApp.class)
public class WarningRecordDatabaseTest {

    public static class DatabaseApp extends Application implements ISugarApp {
        /**
         * Created on the first database() call and returned on every later call. closeDatabase
         * closes it but leaves the field set, so within one application instance later calls
         * return that same closed object.
         */
        RadarNowDatabase database;

        @Override
        public Database database() {
            if (database == null)
                database = new RadarNowDatabase(getApplicationContext());
            return database;
        }
    }

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs after every test and closes whatever database this application created.
     */
    @After
    public void closeDatabase() {
        ((ISugarApp) context).database().closeDB();
    }

    /**
     * Sets every field the tests read back, then saves, which gives the record its id. The key
     * comes from msgid, so 101 gives "key101", and the polygon string holds two coordinate pairs.
     */
    private WarningRecord saved(int msgid, long priority, long sent, long visible) {
        WarningRecord record = new WarningRecord(context);
        record.setMsgid(msgid);
        record.setPriority(priority);
        record.setSent(sent);
        record.setVisible(visible);
        record.setEventcode("TOR");
        record.setKey("key" + msgid);
        record.setMsgType("ALERT");
        record.setPolygon("(41.5,-87.6)(41.2,-87.1)");
        record.save();
        return record;
    }

    @Test
    public void savedWarningIsFoundAndThenDeleted() {
        WarningRecord first = saved(101, 20, 1000, 1);
        WarningRecord second = saved(102, 10, 2000, 1);
        saved(103, 5, 3000, 0);
        assertNotNull(first.getId());

        // All three rows count here, including 103, which has visible 0.
        assertEquals(3, WarningRecord.listAll(context, WarningRecord.class).size());

        List<WarningRecord> byMsgid = WarningRecord.find(context, WarningRecord.class, "msgid = ?", new String[]{"101"});
        assertEquals(1, byMsgid.size());
        WarningRecord found = byMsgid.get(0);
        assertEquals(first.getId(), found.getId());
        assertEquals("key101", found.getKey());
        assertEquals("ALERT", found.getMsgType());
        assertEquals(20, found.getPriority());
        // The polygon string has two coordinate pairs, so two vertices are parsed back.
        assertEquals(2, found.getPolygonVertixes().size());

        // The listing query: visible rows only, lowest priority number first.
        List<WarningRecord> listed = WarningRecord.find(context, WarningRecord.class, "visible = 1", null, null, "priority, sent DESC, eventcode", null);
        // Trace: 103 has visible 0 and drops out. 102 (priority 10) sorts before 101 (priority 20)
        // because priority is compared before sent.
        assertEquals(2, listed.size());
        assertEquals(second.getMsgid(), listed.get(0).getMsgid());
        assertEquals(first.getMsgid(), listed.get(1).getMsgid());

        found.delete();
        assertTrue(WarningRecord.find(context, WarningRecord.class, "msgid = ?", new String[]{"101"}).isEmpty());
        assertEquals(2, WarningRecord.listAll(context, WarningRecord.class).size());

        // Removes the remaining rows, 102 and 103.
        WarningRecord.deleteAll(context, WarningRecord.class);
        assertTrue(WarningRecord.listAll(context, WarningRecord.class).isEmpty());
    }

    @Test
    public void saveUpdatesItsRowUntilClearIdThenInserts() {
        WarningRecord record = saved(201, 10, 1000, 1);
        Long firstId = record.getId();

        record.setHtml("<b>changed</b>");
        // The record already has an id, so save writes to the same row: the count stays one and
        // the id stays firstId.
        record.save();
        List<WarningRecord> all = WarningRecord.listAll(context, WarningRecord.class);
        assertEquals(1, all.size());
        assertEquals(firstId, all.get(0).getId());
        assertEquals("<b>changed</b>", all.get(0).getHtml());

        // Once the id is cleared, the next save inserts a new row with a new id, so there are two
        // rows.
        record.clearId();
        record.save();
        assertNotEquals(firstId, record.getId());
        assertEquals(2, WarningRecord.listAll(context, WarningRecord.class).size());
    }

    @Test
    public void dismissedSubscriptionAlertStaysDeletedWhenSavedAgain() {
        WarningRecord record = saved(301, 10, 1000, 1);
        record.setMsgType("EXP");
        record.save();

        // WarningListActivity.openWarningDetails saves once more after dismiss().
        record.dismiss();
        // The row must stay gone even though save is called after dismiss.
        record.save();

        assertTrue(WarningRecord.listAll(context, WarningRecord.class).isEmpty());
    }
}
