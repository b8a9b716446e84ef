package com.taldaro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The reader's voice recordings, by book. The audio itself is in the book's recording folder.
 */
public class RecordingDatabase {

    private static RecordingDatabase instance;

    private final ReaderDbHelper helper;

    private RecordingDatabase(ReaderDbHelper helper) {
        this.helper = helper;
    }

    public static synchronized RecordingDatabase getInstance(Context context) {
        ReaderDbHelper current = ReaderDbHelper.getInstance(context);
        if (instance == null || instance.helper != current) {
            instance = new RecordingDatabase(current);
        }
        return instance;
    }

    /** Records the page's take, one row per page of the book. */
    public void save(String bid, int page, String path) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(ReaderDbHelper.TABLE_RECORDING, "bid = ? AND page = ?", new String[] {bid, String.valueOf(page)});
        ContentValues values = new ContentValues();
        values.put("bid", bid);
        values.put("page", page);
        values.put("data", path);
        db.insert(ReaderDbHelper.TABLE_RECORDING, null, values);
    }

    /** Removes every recording stored for the book. */
    public int delete(String bid) {
        return helper.getWritableDatabase().delete(ReaderDbHelper.TABLE_RECORDING, "bid = ?",
                new String[] {bid});
    }
}
