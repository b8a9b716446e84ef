/*
 * Checks that PageStore keeps reading positions by key across new instances. fresh() drops the
 * singleton, so each read after it depends on what was stored before.
 */
package com.taldaro.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PageStoreTest {

    private static PageStore fresh(Context context) throws Exception {
        Field field = PageStore.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        return PageStore.getInstance(context);
    }

    /** Normal and blind reading keep their own page; clearing one leaves the other. */
    @Test
    public void keepsPagesAcrossNewInstanceAndDeletesByKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PageStore store = fresh(context);
        // A key that was never stored reads as 0.
        assertEquals(0, store.getPage("A1"));
        store.putPage("A1", 12);
        store.putPage("A1BLIND", 3);

        store = fresh(context);
        assertEquals(12, store.getPage("A1"));
        // "A1BLIND" starts with "A1" yet keeps its 3, so delete removes the exact key only, not
        // every key with that prefix.
        store.delete("A1");

        store = fresh(context);
        assertEquals(0, store.getPage("A1"));
        assertEquals(3, store.getPage("A1BLIND"));
    }
}
