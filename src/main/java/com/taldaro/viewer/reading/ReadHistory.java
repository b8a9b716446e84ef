package com.taldaro.viewer.reading;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrolix.rest.response.dao.Book;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The books read lately, newest first, one entry per book and stage, kept as JSON in the
 * SharedPreferences "ReadHistory".
 */
public class ReadHistory {
    private static final String PREFS_NAME = "ReadHistory";
    private static final String KEY_ENTRIES = "entries";
    private static final int MAX_ENTRIES = 30;

    public static class Entry {
        public String bid;
        public String title;
        public int stage;
        public String thumbnail;
        public int page;
        public long time;
    }

    /**
     * Puts book at the top of the history for stage, with its thumbnail and the page it opens on.
     */
    public static void record(Context context, int stage, Book book, String thumbnailPath, int page) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        ArrayList<Entry> entries = gson.fromJson(prefs.getString(KEY_ENTRIES, "[]"),
                new TypeToken<ArrayList<Entry>>() {}.getType());
        for (Iterator<Entry> it = entries.iterator(); it.hasNext(); ) {
            Entry old = it.next();
            if (old.stage == stage && book.bid.equals(old.bid)) {
                it.remove();
            }
        }
        Entry entry = new Entry();
        entry.bid = book.bid;
        entry.title = book.title;
        entry.stage = stage;
        entry.thumbnail = thumbnailPath;
        entry.page = page;
        entry.time = System.currentTimeMillis();
        entries.add(0, entry);
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(entries.size() - 1);
        }
        prefs.edit().putString(KEY_ENTRIES, gson.toJson(entries)).apply();
    }
}
