/*
 * Builds asset folder paths by appending a kind name to the first content root.
 */
package com.taldaro.storage;

import com.taldaro.ContentRoot;

/**
 * Paths of the game asset folders under the internal content root.
 */
public final class PathHelper {

    private PathHelper() {
    }

    /** The folder of one kind of asset ("engine", "theme", "content"), without a trailing "/". */
    public static String getPath(String name) {
        // No separator is inserted here, so "theme" only becomes a subfolder when the root string
        // ends with one.
        return ContentRoot.getRoot(0) + name;
    }
}
