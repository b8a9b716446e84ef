/*
 * Round-trips a list through ObjectCache under a string key. A missing key loads as null, a saved
 * list loads back equal, and remove makes the key load null again.
 */
package com.taldaro.storage.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ObjectCacheTest {

    @Test
    public void savesLoadsAndRemovesByKey() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(ObjectCache.load(context, "books_7"));

        ArrayList<String> books = new ArrayList<>(Arrays.asList("b1", "b2"));
        ObjectCache.save(context, "books_7", books);
        // assertEquals uses List equality, so a loaded copy holding the same elements passes.
        assertEquals(books, ObjectCache.load(context, "books_7"));

        ObjectCache.remove(context, "books_7");
        assertNull(ObjectCache.load(context, "books_7"));

        // Not Serializable: nothing is kept.
        ObjectCache.save(context, "broken", new Object());
        assertNull(ObjectCache.load(context, "broken"));
    }
}
