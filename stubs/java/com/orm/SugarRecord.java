// Stand-in for com.orm.SugarRecord of the author's Sugar ORM fork (no served version matches): a
// record stored in its own SQLite table, reached through ((ISugarApp) applicationContext).database().
// Only the members the app calls.
package com.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Naming: the table is the class's simple name and each column the field's name, camel case turned
 * into upper case with underscores (WarningRecord -> WARNING_RECORD, msgType -> MSG_TYPE, msgid ->
 * MSGID). SQLite matches names without regard to case, so "msgid = ?" and "visible = 1" find them.
 * Every non-static, non-transient field of the record's class and its superclasses below
 * SugarRecord is stored; the key is the column ID.
 */
public class SugarRecord<T> {
    private final Context context;
    protected Long id = null;

    public SugarRecord(Context context) {
        this.context = context;
    }

    public Long getId() {
        return id;
    }

    /**
     * Inserts a row when id is null and keeps the new row id; otherwise updates the row with this
     * id. Updating a row that was deleted changes nothing.
     */
    public void save() {
        SQLiteDatabase db = database(context);
        ContentValues values = new ContentValues();
        for (Field field : tableFields(getClass())) {
            try {
                Object value = field.get(this);
                String column = columnName(field);
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof String) {
                    values.put(column, (String) value);
                } else {
                    values.put(column, ((Number) value).longValue());
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        if (id == null) {
            id = db.insertOrThrow(tableName(getClass()), null, values);
        } else {
            db.update(tableName(getClass()), values, "ID = ?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * Deletes this record's row. The id stays set, so a later save() does not bring the row back.
     */
    public void delete() {
        if (id == null)
            return;
        database(context).delete(tableName(getClass()), "ID = ?", new String[]{String.valueOf(id)});
    }

    public static <T extends SugarRecord<?>> List<T> listAll(Context context, Class<T> type) {
        return find(context, type, null, null, null, null, null);
    }

    public static <T extends SugarRecord<?>> List<T> find(Context context, Class<T> type, String whereClause, String... whereArgs) {
        return find(context, type, whereClause, whereArgs, null, null, null);
    }

    /**
     * A null whereClause selects every row; orderBy and limit go to SQLite as given.
     */
    public static <T extends SugarRecord<?>> List<T> find(Context context, Class<T> type, String whereClause, String[] whereArgs,
                                                         String groupBy, String orderBy, String limit) {
        List<T> records = new ArrayList<T>();
        List<Field> fields = tableFields(type);
        Cursor cursor = database(context).query(tableName(type), null, whereClause, whereArgs, groupBy, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                T record = type.getConstructor(Context.class).newInstance(context);
                record.id = cursor.getLong(cursor.getColumnIndexOrThrow("ID"));
                for (Field field : fields) {
                    int column = cursor.getColumnIndexOrThrow(columnName(field));
                    Class<?> fieldType = field.getType();
                    if (cursor.isNull(column) && !fieldType.isPrimitive()) {
                        field.set(record, null);
                    } else if (fieldType == String.class) {
                        field.set(record, cursor.getString(column));
                    } else if (fieldType == long.class || fieldType == Long.class) {
                        field.set(record, cursor.getLong(column));
                    } else {
                        field.set(record, cursor.getInt(column));
                    }
                }
                records.add(record);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + type.getName(), e);
        } finally {
            cursor.close();
        }
        return records;
    }

    public static <T extends SugarRecord<?>> void deleteAll(Context context, Class<T> type) {
        database(context).delete(tableName(type), null, null);
    }

    static SQLiteDatabase database(Context context) {
        return ((ISugarApp) context.getApplicationContext()).database().openDB();
    }

    static String tableName(Class<?> type) {
        return sqlName(type.getSimpleName());
    }

    static String columnName(Field field) {
        return sqlName(field.getName());
    }

    /**
     * The stored fields. Only String, int/Integer and long/Long fields are supported.
     */
    static List<Field> tableFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != SugarRecord.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic())
                    continue;
                Class<?> fieldType = field.getType();
                if (fieldType != String.class && fieldType != long.class && fieldType != Long.class
                        && fieldType != int.class && fieldType != Integer.class)
                    throw new IllegalArgumentException("Unsupported field type: " + field);
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String sqlName(String javaName) {
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < javaName.length(); i++) {
            char c = javaName.charAt(i);
            if (i > 0 && Character.isUpperCase(c) && !Character.isUpperCase(javaName.charAt(i - 1)))
                name.append('_');
            name.append(Character.toUpperCase(c));
        }
        return name.toString();
    }
}
