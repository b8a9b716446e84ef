/*
 * Maps each book id to a folder under the app's cache folder and deletes that folder when a book
 * goes. A single instance is kept per application context.
 */
package com.taldaro.storage;

import android.content.Context;

import com.taldaro.utils.file.FileUtils;

import java.io.File;

/**
 * Images cached for the books, one folder per book under the app's cache folder "image_cache/".
 */
public class ImageCacheManager {

    private static final String DIR_NAME = "image_cache";

    private static ImageCacheManager instance;

    private final Context context;
    private final File root;

    private ImageCacheManager(Context context) {
        this.context = context;
        // It sits under getCacheDir, so the system may delete cached images on its own when space
        // is short.
        root = new File(context.getCacheDir(), DIR_NAME);
    }

    public static synchronized ImageCacheManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            // Built from the application context so the singleton never keeps an activity alive.
            instance = new ImageCacheManager(app);
        }
        return instance;
    }

    /** Deletes the book's folder with everything in it. */
    public void removeBook(String bookId) {
        // For example, book b1 maps to <cache>/image_cache/b1.
        FileUtils.delete(new File(root, bookId).getPath());
    }
}
