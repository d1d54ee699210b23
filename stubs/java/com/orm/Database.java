// Stand-in for com.orm.Database of the author's Sugar ORM fork (no served version matches): keeps
// one open SQLiteDatabase from the given SugarDb. Only the members the app calls.
package com.orm;

import android.database.sqlite.SQLiteDatabase;

public class Database {
    private final SugarDb sugarDb;
    private SQLiteDatabase sqLiteDatabase;

    public Database(SugarDb sugarDb) {
        this.sugarDb = sugarDb;
    }

    /**
     * Opens the database on first use (creating its tables) and returns the same one after that.
     */
    public synchronized SQLiteDatabase openDB() {
        if (sqLiteDatabase == null || !sqLiteDatabase.isOpen()) {
            sqLiteDatabase = sugarDb.getWritableDatabase();
        }
        return sqLiteDatabase;
    }

    public synchronized void closeDB() {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
            sqLiteDatabase = null;
        }
    }
}
