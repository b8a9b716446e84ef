/*
 * Holds one book's catalog data plus its local download state, and caches lists of books per user
 * through ObjectCache. set copies the status, size, storage and type values from a CachedBookInfo
 * and keeps that record in the transient item field, which getBaseDir passes to BookPaths. Book
 * lists are saved under a key built from the user id, with separate keys for expired and current
 * books, and clear removes both for the current user.
 */
package com.zalrolix.rest.response.dao;

import android.content.Context;

import com.taldaro.BookPaths;
import com.taldaro.cache.CachedBookInfo;
import com.taldaro.prefs.PreferenceStore;
import com.taldaro.storage.cache.ObjectCache;

import java.io.Serializable;
import java.util.ArrayList;

public class Book implements Serializable {
    public static final long serialVersionUID = -84080410101010L;

    public static final String COVER_POST_FIX = "/thumbnail/t_0001.ipf";
    public String bid;
    public String title;

    public int ser_idx;
    public String ser_title;
    public int lev_idx;
    public String lev_title;
    public int difficult;
    public String cefr;
    public String cover_img;
    public int end_page;
    public int s1c;
    public int s2c;
    public int s3c;
    public int s4c;
    public int s5c;
    public int total_pages;
    public int word_count;
    public int s2_audio_runtime;

    public String content_zip_url;
    public String rev_game_zip_url;
    public String download_xml_url;

    public long totalSize = 0;


    public String terms;
    public ArrayList<Integer> termsList;
    public String description;
    public int mdr_support;
    public String author;
    public float total_size;
    public int start_page;

    public boolean purchased = true;

    public String cat_title; //  Category title
    public String prev_game_zip_url;

    public String groups;
    public ArrayList<Integer> groupList;

    public boolean expired;
    public long expire_time;

    public int target_group;
    public int target_row;


    /**
     * Local definition
     */

    public int status = 7;
    public long downloaded;
    public int storage;
    public int type;

    public long latest_time;

    /**
     * Marked transient, so a Book loaded back from the object cache has item null until set is
     * called again, and getBaseDir then passes null to BookPaths.
     */
    transient public CachedBookInfo item;

    public String getBaseDir() {
        return BookPaths.getBaseDir(item);
    }

    /**
     * Copies the local state into plain fields so that it is serialized with the book, while the
     * record itself is kept only in memory.
     */
    public void set(CachedBookInfo book) {
        this.item = book;
        status = book.status;
        downloaded = book.downloaded;
        totalSize = book.totalSize;
        storage = book.storage;
        type = book.type;
    }

    /**
     * Example: for user id 42 the keys are books_42 and expired_books_42, so each user and each
     * list kind gets its own cache entry.
     */
    private static String key(Context context, boolean expired) {
        if( expired ) {
            return "expired_books_" + PreferenceStore.getUserId(context);
        } else {
            return "books_" + PreferenceStore.getUserId(context);
        }
    }
    /**
     * Saves on a new thread and returns at once, so a load started right after may still see the
     * previous list.
     */
    public static void cache(final Context context, final ArrayList<Book> books, final boolean expired) {
        new Thread() {
            @Override
            public void run() {
                ObjectCache.save(context, key(context, expired), books);
            }
        }.start();
    }

    public static void clear(Context context) {
        ObjectCache.remove(context, key(context, false));
        ObjectCache.remove(context, key(context, true));
    }


    /**
     * Loads from the same key the saver uses; the stored object is cast to a list of books without
     * a type check.
     */
    public static ArrayList<Book> cache(Context context, boolean expired) {
        return (ArrayList<Book>) ObjectCache.load(context, key(context, expired));
    }

}
