package com.taldaro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The reader's pen notes, by book. The note images themselves are files in the book's pagenotes
 * folder.
 */
public class PenDatabase {

    private static PenDatabase instance;

    private final ReaderDbHelper helper;

    private PenDatabase(ReaderDbHelper helper) {
        this.helper = helper;
    }

    public static synchronized PenDatabase getInstance(Context context) {
        ReaderDbHelper current = ReaderDbHelper.getInstance(context);
        if (instance == null || instance.helper != current) {
            instance = new PenDatabase(current);
        }
        return instance;
    }

    /** Records the page's note file, one row per page of the book. */
    public void save(String bid, int page, String path) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(ReaderDbHelper.TABLE_PEN, "bid = ? AND page = ?", new String[] {bid, String.valueOf(page)});
        ContentValues values = new ContentValues();
        values.put("bid", bid);
        values.put("page", page);
        values.put("data", path);
        db.insert(ReaderDbHelper.TABLE_PEN, null, values);
    }

    /** Removes every pen note stored for the book. */
    public int delete(String bid) {
        return helper.getWritableDatabase().delete(ReaderDbHelper.TABLE_PEN, "bid = ?",
                new String[] {bid});
    }
}
