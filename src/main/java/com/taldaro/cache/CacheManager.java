/*
 * Keeps download records in a HashMap that is loaded once from ObjectCache when the instance is
 * made and saved whole by persist after every change. All access goes through synchronized methods
 * on one instance, so the download worker and the UI can share it. The map holds live record
 * objects, so a caller that changes a field without calling put changes memory only, until the
 * next persist.
 */
package com.taldaro.cache;

import android.content.Context;

import com.taldaro.storage.cache.ObjectCache;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The records of the books held on the device, by book id. The whole table is kept in
 * ObjectCache and written again after each change.
 */
public class CacheManager {

    private static final String CACHE_KEY = "cached_book_info";

    private static CacheManager instance;

    private final Context context;
    private final HashMap<String, CachedBookInfo> items;

    @SuppressWarnings("unchecked")
    private CacheManager(Context context) {
        this.context = context;
        HashMap<String, CachedBookInfo> stored =
                (HashMap<String, CachedBookInfo>) ObjectCache.load(context, CACHE_KEY);
        // When nothing is loaded, an empty table is used.
        items = stored != null ? stored : new HashMap<String, CachedBookInfo>();
    }

    /** One instance per application context. */
    public static synchronized CacheManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the instance and reloads the table from
        // storage.
        if (instance == null || instance.context != app) {
            instance = new CacheManager(app);
        }
        return instance;
    }

    private void persist() {
        ObjectCache.save(context, CACHE_KEY, items);
    }

    /** Null when the book has no record. */
    public synchronized CachedBookInfo getCachedBookInfo(String bookId) {
        return items.get(bookId);
    }

    /** A copy: changing the returned map does not change the records. */
    public synchronized Map<String, CachedBookInfo> getAllCachedBookInfo() {
        // Only the map is copied, not the records, so editing a returned record still edits the
        // stored one in memory.
        return new HashMap<>(items);
    }

    /**
     * Returns the live records with that status, e.g. 4 for the downloaded books; the list is
     * empty when none match.
     */
    public synchronized ArrayList<CachedBookInfo> getCachedBookInfoByStatus(int status) {
        ArrayList<CachedBookInfo> list = new ArrayList<>();
        for (CachedBookInfo info : items.values()) {
            if (info.status == status) {
                list.add(info);
            }
        }
        return list;
    }

    /** Adds or replaces the record of info.bookId. */
    public synchronized void put(CachedBookInfo info) {
        items.put(info.bookId, info);
        persist();
    }

    public synchronized void markOpened(String bookId) {
        CachedBookInfo info = items.get(bookId);
        if (info != null) {
            info.openedTime = System.currentTimeMillis();
            persist();
        }
    }

    /** Drops the record; with deleteFiles the book's folder is deleted too. */
    public synchronized void removeBook(String bookId, boolean deleteFiles) {
        CachedBookInfo info = items.remove(bookId);
        if (info == null) {
            return;
        }
        // The table is saved before the folder is removed; deleteQuietly raises no exception, so
        // deleting files never affects the record.
        persist();
        if (deleteFiles && info.baseDir != null) {
            FileUtils.deleteQuietly(new File(info.baseDir));
        }
    }
}
