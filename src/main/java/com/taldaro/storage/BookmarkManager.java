/*
 * Stores each book's bookmarks as one preference entry keyed by the book id, and removes that
 * entry when the book goes.
 */
package com.taldaro.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The bookmarked pages of each book, kept in the preferences file "bookmarks" under the book id.
 */
public class BookmarkManager {

    private static final String FILE_NAME = "bookmarks";

    private static BookmarkManager instance;

    private final Context context;
    /**
     * Looked up once per instance. Android returns the same SharedPreferences object for the same
     * file name.
     */
    private final SharedPreferences prefs;

    private BookmarkManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized BookmarkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new BookmarkManager(app);
        }
        return instance;
    }

    public void removeBook(String bookId) {
        // Removes the whole entry for the book, and does nothing if none exists.
        prefs.edit().remove(bookId).apply();
    }
}
