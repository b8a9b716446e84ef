/*
 * Stores, per book, the path of each page's voice recording in the recording table of the shared
 * ReaderDbHelper. Each page keeps one row, and delete clears the whole book.
 */
package com.taldaro.database;

import android.content.Context;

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
        // A new wrapper is made when ReaderDbHelper returns a different helper, so writes always
        // go through the current one.
        if (instance == null || instance.helper != current) {
            instance = new RecordingDatabase(current);
        }
        return instance;
    }

    /** Records the page's take, one row per page of the book. */
    public void save(String bid, int page, String path) {
        // savePage removes the page's earlier row first, so a re-recorded page 4 keeps only the
        // latest path.
        helper.savePage(ReaderDbHelper.TABLE_RECORDING, bid, page, path);
    }

    /** Removes every recording stored for the book. */
    public int delete(String bid) {
        // Returns how many rows were deleted, 0 for a book with none. The audio files are not
        // touched.
        return helper.getWritableDatabase().delete(ReaderDbHelper.TABLE_RECORDING, "bid = ?",
                new String[] {bid});
    }
}
