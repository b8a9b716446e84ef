/*
 * Deletes a file, or a whole directory tree depth first.
 */
package com.taldaro.utils.file;

import java.io.File;

public class FileUtils {

    /** Deletes the file, or the directory with everything in it. A missing path is ignored. */
    public static void delete(String path) {
        deleteRecursively(new File(path));
    }

    private static void deleteRecursively(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // children go first because a non-empty directory cannot be deleted, and failed deletes
        // are not reported.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
