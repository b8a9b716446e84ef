/*
 * Saves, loads and removes serialised objects as files named by key in one private folder; all
 * three methods lock on the class, so a file is never read and written at the same time, and load
 * gives null for a missing or unreadable entry.
 */
package com.taldaro.storage.cache;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one Java-serialised object per key, each in its own file under the app's private
 * "object_cache" folder. The key is the file name. Calls are serialised, so a load never sees a
 * half-written file of a save running on another thread.
 */
public final class ObjectCache {

    private static final String DIR_NAME = "object_cache";

    private ObjectCache() {
    }

    private static File file(Context context, String key) {
        // mkdirs on every call makes sure the folder exists before the first save; an existing
        // folder is left as it is.
        File dir = new File(context.getFilesDir(), DIR_NAME);
        dir.mkdirs();
        return new File(dir, key);
    }

    /** The object must be Serializable; a failed write leaves no file for the key. */
    public static synchronized void save(Context context, String key, Object value) {
        File f = file(context, key);
        // Opening the stream truncates any earlier file for the key before the new object is
        // written.
        try (ObjectOutputStream out = new ObjectOutputStream(
                new BufferedOutputStream(new FileOutputStream(f)))) {
            out.writeObject(value);
        } catch (IOException e) {
            e.printStackTrace();
            // The earlier file was already truncated, so removing it means a later load returns
            // null instead of a partial object.
            f.delete();
        }
    }

    /** Null when nothing is stored under the key or the file cannot be read back. */
    public static synchronized Object load(Context context, String key) {
        File f = file(context, key);
        if (!f.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(
                new BufferedInputStream(new FileInputStream(f)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static synchronized void remove(Context context, String key) {
        file(context, key).delete();
    }
}
