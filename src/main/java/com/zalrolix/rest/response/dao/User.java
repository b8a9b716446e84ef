/*
 * Holds the signed-in user's profile and persists it with Java serialization to a private app file
 * named user. get reads it back, set overwrites it, and clear empties it so that a later get
 * returns null.
 */
package com.zalrolix.rest.response.dao;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class User implements Serializable {
    /**
     * Changing this value makes previously saved user files fail to deserialize, and get then
     * returns null.
     */
    public static final long serialVersionUID = -84080410101010L;
    public long id;
    public String phone;
    public String name;
    public String profile_img;
    public int default_group_idx;
    public String cdi_store;
    public String brand;
    public String client_id;

    /**
     * Returns null when the file is missing, empty or unreadable; errors are only printed.
     */
    public static User get(Context context) {
        User user = null;
        // Both streams are closed, whether or not the read succeeds.
        try (final FileInputStream stream = context.openFileInput("user");
             final ObjectInputStream ois = new ObjectInputStream(stream)) {
            user = (User) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return user;
    }

    public void set(Context context) {
        try {
            // MODE_PRIVATE replaces any existing file, so only the latest saved user is kept.
            final FileOutputStream stream = context.openFileOutput("user", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(stream);
            oos.writeObject(this);
            oos.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void clear(Context context) {
        try {
            final FileOutputStream stream = context.openFileOutput("user", Context.MODE_PRIVATE);
            stream.flush();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
