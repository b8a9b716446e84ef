/*
 * Remembers the last page for each key in a private preferences file behind one shared instance;
 * putPage stores a page, getPage reads it back, and delete clears the key.
 */
package com.taldaro.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last page read of each book, by key (the book id, or the book id + "BLIND" for blind mode).
 * Pages count from 0.
 */
public class PageStore {

    private static final String FILE_NAME = "last_page";

    private static PageStore instance;

    private final Context context;
    private final SharedPreferences prefs;

    private PageStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PageStore getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Rebuilt only on first use or when a different application context is passed, so every
        // caller shares one preferences handle.
        if (instance == null || instance.context != app) {
            instance = new PageStore(app);
        }
        return instance;
    }

    /** 0 (the first page) when nothing is saved for the key. */
    public int getPage(String key) {
        return prefs.getInt(key, 0);
    }

    public void putPage(String key, int page) {
        // apply writes to disk in the background, but the in-memory value changes at once, so a
        // getPage right after sees the new page.
        prefs.edit().putInt(key, page).apply();
    }

    public void delete(String key) {
        // After a delete, getPage for the key falls back to 0 again.
        prefs.edit().remove(key).apply();
    }
}
