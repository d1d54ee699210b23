// Stand-in for com.orm.SugarDb of the author's Sugar ORM fork (no served version matches): an
// SQLiteOpenHelper that creates one table for each domain class its subclass lists.
package com.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SugarDb extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "Sugar.db";
    private static final int DATABASE_VERSION = 1;

    private final Context context;

    public SugarDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * One instance of each record class that gets a table. Subclasses list their classes here.
     */
    protected <T extends SugarRecord<?>> List<T> getDomainClasses(Context context) {
        return new ArrayList<T>();
    }

    /**
     * Creates "ID INTEGER PRIMARY KEY AUTOINCREMENT" plus one column per stored field, named as
     * SugarRecord names them.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        for (SugarRecord<?> domain : getDomainClasses(context)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(SugarRecord.tableName(domain.getClass()))
                    .append(" (ID INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : SugarRecord.tableFields(domain.getClass())) {
                sql.append(", ").append(SugarRecord.columnName(field))
                        .append(field.getType() == String.class ? " TEXT" : " INTEGER");
            }
            db.execSQL(sql.append(")").toString());
        }
    }

    /**
     * The schema has had only version 1, so there is nothing to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
