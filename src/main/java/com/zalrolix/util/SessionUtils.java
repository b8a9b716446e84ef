package com.zalrolix.util;

import android.content.Context;

import com.taldaro.event.EventBus;
import com.taldaro.prefs.PreferenceStore;
import com.zalrolix.bookshelf.BookshelfPrefs;
import com.zalrolix.api.auth.AuthService;
import com.zalrolix.payload.Results;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.Category;
import com.zalrolix.rest.response.dao.User;

/**
 * Ends a user session. logout calls AuthService and then clears local data, and logoutAndNotify
 * also posts a BoolResult carrying the given flag. clearSession wipes stored books, categories,
 * preferences and the user. It then resets the bookshelf sort to FILTER_ALL, the category option
 * for types 1 to 3 to -2, and the category type to 0.
 */
public class SessionUtils {

    public static void logout(Context context) {
        AuthService.logout(context);
        clearSession(context);
    }

    /**
     * logout without the server call. The book caches are keyed by the current user id, so they
     * are removed before the preferences holding it.
     */
    public static void clearSession(Context context) {
        Book.clear(context);
        Category.clear(context);
        PreferenceStore.clear(context);
        User.clear(context);
        // Bookshelf defaults are written after the wipe, so they survive PreferenceStore.clear.
        BookshelfPrefs.setSortOption(context, BookshelfPrefs.FILTER_ALL);
        BookshelfPrefs.setCategoryOption(context, 1, -2);
        BookshelfPrefs.setCategoryOption(context, 2, -2);
        BookshelfPrefs.setCategoryOption(context, 3, -2);
        BookshelfPrefs.setCategoryType(context, 0);
    }

    public static void logoutAndNotify(Context context, boolean enqueueLogout) {
        logout(context);
        // Posted only after logout and clearSession have returned, so listeners see a cleared
        // session.
        EventBus.post(new Results.BoolResult(enqueueLogout));
    }
}
