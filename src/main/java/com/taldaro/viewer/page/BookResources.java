/*
 * Builds two static lookups of page image files, which getPageFile combines. One is a list of
 * content files sorted by name and indexed by position; the other holds thumbnails keyed by the
 * page number in their names. Loading adds to these without clearing them, so the matching reset
 * must run before another book is loaded.
 */
package com.taldaro.viewer.page;

import android.content.Context;
import android.util.SparseArray;

import com.taldaro.viewer.ViewerConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The open book's page art. The contents are the page images in {@code {bookDir}/contents/}, one
 * file per page in name order (page 0, the cover, first; e.g. p_0001.ipf, p_0002.ipf, ...). The
 * index is the page thumbnails {@code {bookDir}/thumbnail/t_NNNN.*}, where NNNN is the page
 * number counted from 1; a page whose image is missing is shown from its thumbnail.
 */
public class BookResources {
    private static final ArrayList<File> sContents = new ArrayList<>();
    private static final SparseArray<File> sIndex = new SparseArray<>();

    public static void resetContents() {
        sContents.clear();
    }

    public static void loadContents(Context context) {
        File[] files = new File(ViewerConfig.sBookDir, "contents").listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            // Hidden files are skipped so they do not push later pages down the list.
            if (file.isFile() && !file.getName().startsWith(".")) {
                sContents.add(file);
            }
        }
    }

    public static void resetIndex() {
        sIndex.clear();
    }

    public static void loadIndex(Context context) {
        File[] files = new File(ViewerConfig.sBookDir, "thumbnail").listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isFile() && name.matches("t_\\d+\\..*")) {
                // The key is the number before the first dot, less one: t_0003.jpg is page 2.
                sIndex.put(Integer.parseInt(name.substring(2, name.indexOf('.'))) - 1, file);
            }
        }
    }

    /**
     * The image to show for page (0-based): its content file, else its thumbnail, else null.
     */
    public static File getPageFile(int page) {
        // The content list decides by position alone; a thumbnail is used only for pages beyond
        // the end of that list.
        if (page >= 0 && page < sContents.size()) {
            return sContents.get(page);
        }
        return sIndex.get(page);
    }
}
