/*
 * Checks that CacheManager keeps its book records in storage and not only in memory. Each step
 * that matters makes a new instance through fresh() and reads back what the previous instance
 * wrote. It also covers lookups by id and by status, the fact that the map handed out cannot
 * change the records, and what removeBook does to the book's folder with and without its flag.
 */
package com.taldaro.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private CacheManager fresh() throws Exception {
        // Clears the static instance field, so getInstance(context) cannot return the manager the
        // test already used; the records it reports afterwards must have been kept by the earlier
        // one.
        Field field = CacheManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        return CacheManager.getInstance(context);
    }

    /**
     * downloaded and totalSize are filled so the round trip has values to compare; totalSize is
     * the one asserted.
     */
    private CachedBookInfo record(String bid, int status, File dir) {
        CachedBookInfo info = new CachedBookInfo();
        info.bookId = bid;
        info.status = status;
        info.downloaded = 500L;
        info.totalSize = 1000L;
        info.baseDir = dir.getPath();
        return info;
    }

    private File bookDir(String bid) throws Exception {
        File dir = new File(context.getFilesDir(), "books/" + bid);
        dir.mkdirs();
        // createNewFile returns false when book.xml already exists, so the assertion also catches
        // a folder left behind.
        assertTrue(new File(dir, "book.xml").createNewFile());
        return dir;
    }

    @Test
    public void keepsRecordsAcrossNewInstance() throws Exception {
        CacheManager manager = fresh();
        manager.put(record("b1", 4, bookDir("b1")));
        manager.put(record("b2", 3, bookDir("b2")));
        // Only b1 is marked, and its openedTime must still be set after the reload.
        manager.markOpened("b1");

        manager = fresh();
        CachedBookInfo b1 = manager.getCachedBookInfo("b1");
        assertEquals(1000L, b1.totalSize);
        assertTrue(b1.openedTime > 0);
        // Status 3 must select b2 alone, since b1 was stored with 4.
        assertEquals(1, manager.getCachedBookInfoByStatus(3).size());
        assertEquals("b2", manager.getCachedBookInfoByStatus(3).get(0).bookId);

        // Removing from the returned map must not touch the manager: the next call still sees both
        // records.
        manager.getAllCachedBookInfo().remove("b1");
        assertEquals(2, manager.getAllCachedBookInfo().size());
        assertNull(manager.getCachedBookInfo("b9"));
    }

    /** DeleteBookTask passes true: the record and the book's folder both go. */
    @Test
    public void removeBookDropsRecordAndFilesOnlyWhenAsked() throws Exception {
        File dir1 = bookDir("b1");
        File dir2 = bookDir("b2");
        CacheManager manager = fresh();
        manager.put(record("b1", 4, dir1));
        manager.put(record("b2", 4, dir2));

        manager.removeBook("b1", true);
        // With false the record goes but the folder stays, which the last assertion checks.
        manager.removeBook("b2", false);

        manager = fresh();
        assertNull(manager.getCachedBookInfo("b1"));
        assertNull(manager.getCachedBookInfo("b2"));
        assertFalse(dir1.exists());
        assertTrue(new File(dir2, "book.xml").exists());
    }
}
