/*
 * Gives a table store the shared reader database helper, plus small insert, delete and cursor
 * helpers bound to tableName, which must be set before insert or delete is called.
 */
package com.taldaro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of a store over one table of the reader database. The subclass sets tableName.
 */
public abstract class BaseDao {

    protected Context context;
    protected String tableName;

    private final ReaderDbHelper helper;

    protected BaseDao(Context context) {
        this.context = context;
        helper = ReaderDbHelper.getInstance(context);
    }

    protected SQLiteDatabase getReadableDb() {
        return helper.getReadableDatabase();
    }

    /** Returns the new row id, or -1 on failure. */
    protected long insert(ContentValues values) {
        return helper.getWritableDatabase().insert(tableName, null, values);
    }

    /** Returns the number of rows deleted. */
    protected int delete(String where) {
        // where is passed without arguments, so any values must already be in the string; a null
        // where deletes every row of the table.
        return helper.getWritableDatabase().delete(tableName, where, null);
    }

    protected void closeCursor(Cursor cursor) {
        // Accepts null or an already closed cursor, so it can be called from a finally block.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
