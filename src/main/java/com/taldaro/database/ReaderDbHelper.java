/*
 * Opens the reader's SQLite file and creates four tables. The first is readinglog. The other three
 * are per-book tables (answer, pen, recording) with the same bid, page and data shape. PenDatabase
 * and RecordingDatabase write through savePage, which keeps a single row per book and page by
 * deleting before inserting. One shared instance per application context serves every store.
 */
package com.taldaro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The reader's SQLite file: reading logs, and the per-book answers, pen notes and recordings.
 */
public class ReaderDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "reader.db";
    private static final int DB_VERSION = 1;

    public static final String TABLE_READING_LOG = "readinglog";
    public static final String TABLE_ANSWER = "answer";
    public static final String TABLE_PEN = "pen";
    public static final String TABLE_RECORDING = "recording";

    /**
     * PenDatabase and RecordingDatabase compare their helper with this instance by identity, so
     * replacing it makes them rebuild on their next getInstance.
     */
    private static ReaderDbHelper instance;

    private final Context context;

    private ReaderDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /** One helper per application context, so every store shares one connection. */
    public static synchronized ReaderDbHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Identity comparison: every context of the same app resolves to one application context
        // and so to one helper.
        if (instance == null || instance.context != app) {
            instance = new ReaderDbHelper(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except _id may be null. A reading log stored without a user has a null uid,
        // which ReaderContract matches with IS NULL.
        db.execSQL("CREATE TABLE " + TABLE_READING_LOG + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "uid TEXT, bid TEXT, stage INTEGER, api_type INTEGER, page INTEGER, "
                + "duration INTEGER, read_time TEXT)");
        // Per-book tables: one row per page item (answer, note file, recording file).
        for (String table : new String[] {TABLE_ANSWER, TABLE_PEN, TABLE_RECORDING}) {
            // These tables have no unique constraint on bid and page, so the one-row-per-page rule
            // rests entirely on savePage.
            db.execSQL("CREATE TABLE " + table + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "bid TEXT NOT NULL, page INTEGER, data TEXT)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Removes the page's row of a per-book table. */
    void deletePage(String table, String bid, int page) {
        // The page is bound as a string, and the INTEGER affinity of the page column lets '3'
        // match a stored 3.
        getWritableDatabase().delete(table, "bid = ? AND page = ?", new String[] {bid, String.valueOf(page)});
    }

    /** Keeps one row per page of the book in a per-book table, in place of any before. */
    void savePage(String table, String bid, int page, String data) {
        // Deleting first means a repeated save for the same book and page leaves exactly one row.
        // The new row gets a fresh _id.
        deletePage(table, bid, page);
        ContentValues values = new ContentValues();
        values.put("bid", bid);
        values.put("page", page);
        values.put("data", data);
        getWritableDatabase().insert(table, null, values);
    }
}
