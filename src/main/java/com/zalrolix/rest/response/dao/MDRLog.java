/*
 * Stores a list of userId, bid and stage entries in ObjectCache under one fixed file name. add
 * appends on the calling thread, while cache saves a whole list on a new thread, and refreshMDRLog
 * replaces the stored list.
 */
package com.zalrolix.rest.response.dao;

import android.content.Context;

import com.taldaro.storage.cache.ObjectCache;

import java.io.Serializable;
import java.util.ArrayList;

public class MDRLog implements Serializable {
    public String userId;
    public String bid;
    public int stage;

    public MDRLog(String userId, String bid, int stage) {
        this.userId = userId;
        this.bid = bid;
        this.stage = stage;
    }

    /**
     * The load and the save both run on this thread, so a following add sees this one's entry.
     */
    public static void add(Context context, MDRLog mdrLog) {
        ArrayList<MDRLog> mdrLogList = cache(context);
        if (mdrLogList == null) mdrLogList = new ArrayList<>();
        mdrLogList.add(mdrLog);
        ObjectCache.save(context, CACHE_FILENAME, mdrLogList);
    }

    /**
     * Returns before the save finishes, so a load or add started right after may read the earlier
     * contents.
     */
    public static void cache(final Context context, final ArrayList<MDRLog> mdrLogList) {
        new Thread() {
            @Override
            public void run() {
                ObjectCache.save(context, CACHE_FILENAME, mdrLogList);
            }
        }.start();
    }

    public static void clear(Context context) {
        ObjectCache.remove(context, CACHE_FILENAME);
    }

    /**
     * The removal runs on the calling thread; only the save that follows runs on a new thread.
     */
    public static void refreshMDRLog(Context context, ArrayList<MDRLog> mdrLogArrayList) {
        clear(context);
        cache(context, mdrLogArrayList);
    }

    private static final String CACHE_FILENAME = "mdrLog";

    /**
     * The loaded object is cast without a check, and add treats a null result as an empty list.
     */
    public static ArrayList<MDRLog> cache(Context context) {
        return (ArrayList<MDRLog>) ObjectCache.load(context, CACHE_FILENAME);
    }
}
