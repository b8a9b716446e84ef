/*
 * Checks that ReadingLogStore files logs under the current user and an api type, returns every
 * field it was given, and deletes logs singly, by type and book, or all for one user; it also
 * checks DateUtils' text helpers. setUp gives each test a new store holding the same four logs for
 * user 7.
 */
package com.zalrolix.readinglog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.taldaro.prefs.PreferenceStore;
import com.zalrolix.rest.response.dao.ReadingLog;
import com.zalrolix.util2.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReadingLogStoreTest {

    private ReadingLogStore store;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The store is a singleton in a static field named instance. Clearing it by reflection
        // makes getInstance build a new object, rather than return the one an earlier test used.
        Field field = ReadingLogStore.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        // The user is set before the store is built. The logs written below land under this user,
        // as the count of four for user 7 shows.
        PreferenceStore.putCurrentUser(context, "7");
        store = ReadingLogStore.getInstance(context);

        // The book id holds an apostrophe and is expected back unchanged. This is the only log of
        // api type 1, which the pair deletion removes.
        store.logStage("o'b1", 1, 2, "2024-01-01T10:00:00.000Z");
        store.logPageRead("o'b1", 0, 5, 1200L, "2024-01-01T10:01:00.000Z");
        store.logPageRead("b2", 0, 6, 800L, "2024-01-01T10:02:00.000Z");
        // Four logs in all: one of type 1, two page reads found under type 0, and one session of
        // type 3 lasting 60000 ms.
        store.logSession("b2", 3, 3, 60000L);
    }

    /** Logs are found by the current user and by user and api type. */
    @Test
    public void queriesByUserAndApiType() {
        assertEquals(4, store.getLogsOfUser("7").size());
        // A user who wrote nothing gets an empty list, not null.
        assertTrue(store.getLogsOfUser("8").isEmpty());

        // The test expects the page reads in the order they were written, so index 0 is the o'b1
        // read of page 5.
        ArrayList<ReadingLog> pages = store.getLogsOfUserAndType("7", 0);
        assertEquals(2, pages.size());
        ReadingLog first = pages.get(0);
        assertEquals("o'b1", first.bid);
        assertEquals(5, first.page);
        assertEquals(1200L, first.duration);
        assertEquals("2024-01-01T10:01:00.000Z", first.read_time);

        ArrayList<ReadingLog> sessions = store.getLogsOfUserAndType("7", 3);
        assertEquals(1, sessions.size());
        assertEquals(60000L, sessions.get(0).duration);
        assertTrue(store.getLogsOfUserAndType("8", 0).isEmpty());
    }

    /** A sent log goes by type, page and time; a book's type by pair; the rest by user. */
    @Test
    public void deletesOneLogAPairAndAllOfAUser() {
        // Only the log matching type 0, page 5 and that exact time goes, which is o'b1's page
        // read; b2's page 6 stays.
        store.deleteLog(0, 5, "2024-01-01T10:01:00.000Z");
        assertEquals(1, store.getLogsOfUserAndType("7", 0).size());
        assertEquals(6, store.getLogsOfUserAndType("7", 0).get(0).page);

        // Removes the type "1" logs of o'b1, which is its stage log. With the page read already
        // gone, that leaves b2's page read and session: 2 of the first 4.
        store.deleteLogsByPair("1", "o'b1");
        assertTrue(store.getLogsOfUserAndType("7", 1).isEmpty());
        assertEquals(2, store.getLogsOfUser("7").size());

        store.deleteLogsOfUser("7");
        assertTrue(store.getLogsOfUser("7").isEmpty());
    }

    /** Month numbers 1 to 12 name their month; any other number names none. */
    @Test
    public void monthNumbersGiveTheirAbbreviation() {
        assertEquals("DEC", DateUtils.monthAbbreviation(12));
        // 0 lies outside 1 to 12, and it gives the empty string rather than an exception.
        assertEquals("", DateUtils.monthAbbreviation(0));
    }

    /** A log time shows on the 24-hour clock; text that is no log time gives an empty date. */
    @Test
    public void logTimesShowTheAfternoonAndOtherTextGivesNoDate() {
        // The expected text keeps the input's hour, 15, with dots between the date parts.
        assertEquals("2024.01.01 15:30:00", DateUtils.formatDotDateTime("2024-01-01T15:30:00.000Z"));
        // A bare date without time and zone gives "" from both formatters, so the date-only one
        // also needs a full log time.
        assertEquals("", DateUtils.formatDotDateTime("2024-01-01"));
        assertEquals("", DateUtils.formatDotDate("2024-01-01"));
    }
}
