/*
 * Holds the two root paths in static fields that init sets from the application context. getRoot
 * only reads these fields, so it returns null before init has run. When external storage is
 * unavailable, the external root falls back to the internal one, and getRoot(1) then names the
 * same folder as getRoot(0).
 */
package com.taldaro;

import android.content.Context;

import java.io.File;

/**
 * The folders holding downloaded content. Under a root: each book's folder ({@code <bid>/}) and
 * the game assets ({@code engine/}, {@code theme/}, {@code content/<bid>/}). BaseApplication sets
 * the roots when the process starts.
 */
public final class ContentRoot {

    private static final String DIR_NAME = "contents";

    private static String internalRoot;
    private static String externalRoot;

    private ContentRoot() {
    }

    static void init(Context context) {
        internalRoot = new File(context.getFilesDir(), DIR_NAME).getAbsolutePath() + "/";
        File external = context.getExternalFilesDir(null);
        externalRoot = external != null
                ? new File(external, DIR_NAME).getAbsolutePath() + "/" : internalRoot;
    }

    /**
     * The root of a storage, ending with "/": 0 is the app's internal storage, 1 its folder on
     * external storage (the internal root when there is none).
     */
    public static String getRoot(int storage) {
        return storage == 1 ? externalRoot : internalRoot;
    }
}
