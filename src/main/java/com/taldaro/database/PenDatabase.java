/*
 * Stores, per book, the path of each page's pen-note file in the pen table of the shared
 * ReaderDbHelper. Each page keeps only one row, and delete clears the whole book.
 */
package com.taldaro.database;

import android.content.Context;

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
        // Rebuilt when ReaderDbHelper hands out a new helper, so this store never writes through a
        // helper that has been replaced.
        if (instance == null || instance.helper != current) {
            instance = new PenDatabase(current);
        }
        return instance;
    }

    /** Records the page's note file, one row per page of the book. */
    public void save(String bid, int page, String path) {
        // savePage deletes the page's existing row before inserting, so saving page 3 twice leaves
        // one row holding the second path.
        helper.savePage(ReaderDbHelper.TABLE_PEN, bid, page, path);
    }

    /** Removes every pen note stored for the book. */
    public int delete(String bid) {
        // Returns the number of rows removed, 0 when the book has none. The note files on disk are
        // left alone.
        return helper.getWritableDatabase().delete(ReaderDbHelper.TABLE_PEN, "bid = ?",
                new String[] {bid});
    }
}
