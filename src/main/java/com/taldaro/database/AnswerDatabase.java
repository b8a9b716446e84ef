package com.taldaro.database;

import android.content.Context;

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

    /** Removes every answer stored for the book. */
    public int delete(String bid) {
        return helper.getWritableDatabase().delete(ReaderDbHelper.TABLE_ANSWER, "bid = ?",
                new String[] {bid});
    }
}
