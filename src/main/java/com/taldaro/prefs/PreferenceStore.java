/*
 * Wraps one private SharedPreferences file for the app's string settings. Every call that takes a
 * Context also records the application context in a static field, and hasUserId later reads from
 * that field without needing a Context. When the app does not sign users in, getUserId and
 * hasUserId report that there is no user.
 */
package com.taldaro.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key/value settings (sign-in key, user name, client id, token times, current user),
 * kept in one private SharedPreferences file. Every call with a Context keeps its application
 * context, which hasUserId() then reads.
 */
public final class PreferenceStore {

    private static final String FILE_NAME = "preference_store";
    private static final String KEY_CURRENT_USER = "current_user";
    /** The key sign-in saves the access key under. */
    private static final String KEY_LOGIN_TOKEN = "access_key";

    /**
     * Written by every prefs call. It is volatile so hasUserId on another thread sees the latest
     * context.
     */
    private static volatile Context appContext;

    /**
     * Whether the app signs users in. Without sign-in there is no user id: getUserId returns null
     * and hasUserId false.
     */
    private static volatile boolean loginBased = true;

    private PreferenceStore() {
    }

    private static SharedPreferences prefs(Context context) {
        // Storing the application context rather than the caller's avoids holding an activity.
        appContext = context.getApplicationContext();
        return appContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void setLoginBased(boolean value) {
        loginBased = value;
    }

    /** Null when the key was never stored. */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getString right after sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putCurrentUser(Context context, String userId) {
        putString(context, KEY_CURRENT_USER, userId);
    }

    public static String getUserId(Context context) {
        // Checked before reading, so a stored current user is ignored while sign-in is off.
        if (!loginBased) {
            return null;
        }
        return getString(context, KEY_CURRENT_USER);
    }

    /** False until some call has passed a Context, or when no current user is stored. */
    public static boolean hasUserId() {
        // Read once into a local, so the null check and the use see the same context.
        Context context = appContext;
        return context != null && getUserId(context) != null;
    }

    public static String getLoginToken(Context context) {
        return getString(context, KEY_LOGIN_TOKEN);
    }

    /** Removes every stored value, the current user and the access key included. */
    public static void clear(Context context) {
        // loginBased lives only in memory, so clearing the file leaves it unchanged.
        prefs(context).edit().clear().apply();
    }
}
