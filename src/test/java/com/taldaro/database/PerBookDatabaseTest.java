/*
 * Checks that each per-book store deletes by book id in the shared reader database. Rows for two
 * books go into three tables, each store deletes one book, and row counts are read straight from
 * the database ReaderDbHelper hands out, bypassing the stores' own queries.
 */
package com.taldaro.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PerBookDatabaseTest {

    /**
     * The three tables share the bid, page and data columns, so one row builder serves them all.
     */
    private static void addRow(SQLiteDatabase db, String table, String bid) {
        ContentValues values = new ContentValues();
        values.put("bid", bid);
        values.put("page", 1);
        values.put("data", "x");
        db.insert(table, null, values);
    }

    /** Clearing a book's history removes its answers, pen notes and recordings, no other book's. */
    @Test
    public void deleteRemovesOnlyThatBooksRows() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = ReaderDbHelper.getInstance(context).getWritableDatabase();
        String[] tables = {ReaderDbHelper.TABLE_ANSWER, ReaderDbHelper.TABLE_PEN,
                ReaderDbHelper.TABLE_RECORDING};
        for (String table : tables) {
            // Two rows for b1 show that delete removes every matching row, not just one; the
            // single b2 row must survive.
            addRow(db, table, "b1");
            addRow(db, table, "b1");
            addRow(db, table, "b2");
        }

        AnswerDatabase.getInstance(context).delete("b1");
        PenDatabase.getInstance(context).delete("b1");
        RecordingDatabase.getInstance(context).delete("b1");

        for (String table : tables) {
            // Counted by bid on the raw table, so a store that deleted from the wrong table would
            // fail here.
            assertEquals(0, DatabaseUtils.queryNumEntries(db, table, "bid = ?", new String[] {"b1"}));
            assertEquals(1, DatabaseUtils.queryNumEntries(db, table, "bid = ?", new String[] {"b2"}));
        }
    }
}
