/*
 * Stores quiz answers as strings, keyed by book id and page number, in ReaderDbHelper's answer
 * table. The single instance wraps the current helper and is rebuilt whenever the helper instance
 * changes. Writes go through the helper's shared savePage and deletePage, while reads and
 * whole-book deletes query the table directly.
 */
package com.taldaro.database;

import android.content.Context;
import android.database.Cursor;

/**
 * The reader's saved quiz answers, by book.
 */
public class AnswerDatabase {

    private static AnswerDatabase instance;

    private final ReaderDbHelper helper;

    private AnswerDatabase(ReaderDbHelper helper) {
        this.helper = helper;
    }

    public static synchronized AnswerDatabase getInstance(Context context) {
        ReaderDbHelper current = ReaderDbHelper.getInstance(context);
        if (instance == null || instance.helper != current) {
            instance = new AnswerDatabase(current);
        }
        return instance;
    }

    /** The page's stored answers, or null when none are. */
    public String get(String bid, int page) {
        try (Cursor row = helper.getReadableDatabase().query(ReaderDbHelper.TABLE_ANSWER, new String[] {"data"},
                "bid = ? AND page = ?", new String[] {bid, String.valueOf(page)}, null, null, null)) {
            // The page is bound as text, e.g. page 3 binds as "3"; only the first matching row is
            // read.
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    /** Keeps the page's answers, one row per page of the book. */
    public void save(String bid, int page, String data) {
        helper.savePage(ReaderDbHelper.TABLE_ANSWER, bid, page, data);
    }

    public void delete(String bid, int page) {
        helper.deletePage(ReaderDbHelper.TABLE_ANSWER, bid, page);
    }

    /** Removes every answer stored for the book. */
    public int delete(String bid) {
        // Returns the number of rows removed, which is 0 for a book with no answers.
        return helper.getWritableDatabase().delete(ReaderDbHelper.TABLE_ANSWER, "bid = ?",
                new String[] {bid});
    }
}
