/*
 * Tracks the book open in the reader and adds up reading time per book in the ReadingSession
 * preferences. start records the book in static fields and in the prefs. stop adds the elapsed
 * time to "time_{bid}" and clears both. Only in-memory state decides whether stop counts anything.
 */
package com.taldaro.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

/**
 * The book being read now and the reading time per book. start marks the book as open; stop
 * adds the time since start to the book's total ("time_{bid}", ms) and clears the open book.
 */
public class ReadingSession {
    private static final String PREFS_NAME = "ReadingSession";
    private static final String KEY_BOOK_ID = "current_bid";
    private static final String KEY_TITLE = "current_title";
    private static final String KEY_STARTED = "current_started";

    /**
     * Static and in memory only, so after the process restarts stop finds no book and adds
     * nothing, even if the prefs still hold current_bid.
     */
    private static String sBookId;
    private static long sStartedAt;

    public static void start(Context context, String bookId, String title) {
        sBookId = bookId;
        // Elapsed time uses elapsedRealtime, which wall-clock changes cannot shift. The stored
        // start uses wall-clock milliseconds.
        sStartedAt = SystemClock.elapsedRealtime();
        prefs(context).edit()
                .putString(KEY_BOOK_ID, bookId)
                .putString(KEY_TITLE, title)
                .putLong(KEY_STARTED, System.currentTimeMillis())
                .apply();
    }

    public static void stop(Context context) {
        // A stop without a matching start does nothing. A second start without a stop replaces the
        // book and start time, so the first book's time is not added.
        if (sBookId == null) {
            return;
        }
        SharedPreferences prefs = prefs(context);
        String key = "time_" + sBookId;
        // For example, a start at 10000 and a stop at 70000 add 60000 ms to the book's stored
        // total.
        long elapsed = SystemClock.elapsedRealtime() - sStartedAt;
        prefs.edit()
                .putLong(key, prefs.getLong(key, 0) + elapsed)
                .remove(KEY_BOOK_ID)
                .remove(KEY_TITLE)
                .remove(KEY_STARTED)
                .apply();
        // Cleared so that a repeated stop cannot add the same interval again.
        sBookId = null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
