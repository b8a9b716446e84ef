/*
 * Maps book-relative paths onto the current book folder and leaves absolute paths and URLs alone.
 */
package com.taldaro.viewer.common;

import android.text.TextUtils;

import com.taldaro.viewer.ViewerConfig;

import java.io.File;

/**
 * Turns a path from the book XML, which is relative to the book folder, into a file path.
 */
public class PathResolver {

    /**
     * Null or empty stays null; absolute paths and URLs are kept as they are.
     */
    public static String resolve(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (path.startsWith(File.separator) || path.contains("://")) {
            return path;
        }
        // The book folder is read at each call; for example, "img/a.png" with book folder
        // "/books/b1" gives "/books/b1/img/a.png".
        return new File(ViewerConfig.sBookDir, path).getPath();
    }
}
