/*
 * Keeps table and entry files under the app's private files folder. Removing an entry also forgets
 * the matching installed-asset row, which ties the table names to game-asset types.
 */
package com.taldaro.storage;

import android.content.Context;

import com.taldaro.database.GameAssetDatabase;
import com.taldaro.utils.file.FileUtils;

import java.io.File;

/**
 * Files kept by table and entry name, each entry a file or folder under the app's private
 * "file_store/<table>/" folder.
 */
public class FileStore {

    private static final String DIR_NAME = "file_store";

    private static FileStore instance;

    private final Context context;
    private final File root;

    private FileStore(Context context) {
        this.context = context;
        // getFilesDir is not cleared as cache is, so entries stay until they are removed.
        root = new File(context.getFilesDir(), DIR_NAME);
    }

    public static synchronized FileStore getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new FileStore(app);
        }
        return instance;
    }

    /**
     * Deletes the entry with everything in it, and its installed-asset record (table "content" is
     * the game contents); a missing entry is ignored.
     */
    public void removeEntry(String table, String name) {
        // For example, removeEntry("content", "b1") deletes <files>/file_store/content/b1.
        FileUtils.delete(new File(new File(root, table), name).getPath());
        // The table name is passed as the asset type, so only "engine", "theme" and "content"
        // match rows. The next update then sees the asset as not installed.
        GameAssetDatabase.getInstance(context).removeAsset(table, name);
    }
}
