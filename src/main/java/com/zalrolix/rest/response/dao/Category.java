/*
 * Represents a node of a category tree with nested sub-lists, and caches the whole category list
 * under one fixed file name through ObjectCache. getTitle walks the tree level by level to build a
 * display path from up to three indexes.
 */
package com.zalrolix.rest.response.dao;

import android.content.Context;

import com.taldaro.storage.cache.ObjectCache;

import java.io.Serializable;
import java.util.ArrayList;

public class Category implements Serializable {
    public static final long serialVersionUID = 24362462L;
    public static final int IGARTEN_CATEGORY = 2;
    public static final int CDI_CATEGORY = 1;
    public static final int DEFAULT_CATEGORY = 0;
    public static final int DEFAULT_ID = 0;
    public static final int ALL_ID = -2;
    public static final String ALL = "All";

    public int idx;
    public int bookCount;
    public String title;
    public ArrayList<Category> subList;
    public boolean folderble = true;

    public Category(int idx, String title) {
        this.idx = idx;
        this.title = title;

    }

    public Category(int idx, String title, int bookCount, boolean folderble) {
        this.title = title;
        this.idx = idx;
        this.bookCount = bookCount;
        this.folderble = folderble;
    }

    /**
     * Saves on a new thread and returns before the write completes.
     */
    public static void cache(final Context context, final ArrayList<Category> categoryLists) {
        new Thread() {
            @Override
            public void run() {
                ObjectCache.save(context, CACHE_FILENAME, categoryLists);
            }
        }.start();
    }

    public static void clear(Context context) {
        ObjectCache.remove(context, CACHE_FILENAME);
    }

    /**
     * Linear search on idx that returns the first match or null; categoryList must not be null.
     */
    private static Category findCategory(ArrayList<Category> categoryList, int idx) {
        for (Category category : categoryList) {
            if (category.idx == idx)
                return category;
        }
        return null;
    }

    /**
     * Each found level appends its title and moves into that category's subList. Example: first=1
     * finds A, whose subList holds idx 5 titled B, so second=5 adds B; third is absent, so the
     * result is "A - B". If first is not found the result is empty, and the walk also stops when a
     * found category has no subList.
     */
    public static String getTitle(ArrayList<Category> categoryList, int first, int second, int third) {
        StringBuilder builder = new StringBuilder();
        Category category;

        int i = 0;
        int ids[] = new int[]{first, second, third};
        while (true) {
            category = findCategory(categoryList, ids[i++]);
            if (category != null) {
                builder.append(builder.length() == 0 ? category.title : " - " + category.title);
                categoryList = category.subList;
            }
            // stop after the last of the three levels
            if (category == null || categoryList == null || i >= ids.length) break;
        }
        return builder.toString();
    }

    private static final String CACHE_FILENAME = "categoryList";

    public static ArrayList<Category> cache(Context context) {
        return (ArrayList<Category>) ObjectCache.load(context, CACHE_FILENAME);
    }

}
