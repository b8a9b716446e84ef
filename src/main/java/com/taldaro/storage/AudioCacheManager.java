/*
 * Maps each book id to its folder under the app's cache folder and deletes that folder when a book
 * goes. A single instance is kept per application context.
 */
package com.taldaro.storage;

import android.content.Context;

import com.taldaro.utils.file.FileUtils;

import java.io.File;

/**
 * Audio cached for the books, one folder per book under the app's cache folder "audio_cache/".
 */
public class AudioCacheManager {

    private static final String DIR_NAME = "audio_cache";

    private static AudioCacheManager instance;

    private final Context context;
    /**
     * A folder under getCacheDir, which Android may clear when storage runs low, so its contents
     * can vanish on their own.
     */
    private final File root;

    private AudioCacheManager(Context context) {
        this.context = context;
        root = new File(context.getCacheDir(), DIR_NAME);
    }

    public static synchronized AudioCacheManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            // Built from the application context so the singleton never holds an activity.
            instance = new AudioCacheManager(app);
        }
        return instance;
    }

    /** Deletes the book's folder with everything in it. */
    public void removeBook(String bookId) {
        // For example, book b1 maps to <cache>/audio_cache/b1.
        FileUtils.delete(new File(root, bookId).getPath());
    }
}
