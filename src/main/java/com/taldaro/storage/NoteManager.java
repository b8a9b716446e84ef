/*
 * Keeps one note entry per book in a private preferences file and removes it when a book is
 * dropped; one shared instance, built from the application context, holds the preferences handle.
 */
package com.taldaro.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The notes of each book, kept in the preferences file "notes" under the book id.
 */
public class NoteManager {

    private static final String FILE_NAME = "notes";

    private static NoteManager instance;

    private final Context context;
    private final SharedPreferences prefs;

    private NoteManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized NoteManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new instance is built only on first use or when a different application context
        // arrives, so all callers share one handle.
        if (instance == null || instance.context != app) {
            instance = new NoteManager(app);
        }
        return instance;
    }

    public void removeBook(String bookId) {
        prefs.edit().remove(bookId).apply();
    }
}
