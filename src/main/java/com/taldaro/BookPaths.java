/*
 * Maps a download record to the folder holding the book's files; a missing record means there is
 * no folder.
 */
package com.taldaro;

import com.taldaro.cache.CachedBookInfo;

/**
 * Where a book's files are on the device.
 */
public final class BookPaths {

    private BookPaths() {
    }

    /** The record's folder, or null for a book with no record (not downloaded). */
    public static String getBaseDir(CachedBookInfo item) {
        return item != null ? item.baseDir : null;
    }
}
