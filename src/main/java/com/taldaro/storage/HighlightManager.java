/*
 * Stores each book's highlights as one preference entry keyed by the book id, and removes that
 * entry when the book goes.
 */
package com.taldaro.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The highlights of each book, kept in the preferences file "highlights" under the book id.
 */
public class HighlightManager {

    private static final String FILE_NAME = "highlights";

    private static HighlightManager instance;

    private final Context context;
    /**
     * Fetched once in the constructor and reused for every removal.
     */
    private final SharedPreferences prefs;

    private HighlightManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized HighlightManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new HighlightManager(app);
        }
        return instance;
    }

    public void removeBook(String bookId) {
        // Removing a key that is not there does nothing.
        prefs.edit().remove(bookId).apply();
    }
}
