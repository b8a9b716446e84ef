/*
 * Checks BookListHelper's list rules on three hand-built books, A, B and C, with no screen
 * involved. prepareBooks turns each book's comma-separated group string into its groupList.
 * filterBooks narrows the list by a category type and up to three chosen ids. filterByStatus keeps
 * books by a status option, and sortBooks orders them in place for a user's client. JUnit makes a
 * new instance for each test, so the books field is rebuilt every time and a flag set in one test
 * never reaches another.
 */
package com.zalrolix.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

/** The shelf's filter, category and order rules. */
@RunWith(RobolectricTestRunner.class)
public class BookListHelperTest {

    /**
     * The title is set to the bid so that bids() reads back the order directly; group and term
     * lists are given as the comma-separated strings that prepareBooks parses.
     */
    private static Book book(String bid, String groups, String terms, int series, int level) {
        Book b = new Book();
        b.bid = bid;
        b.title = bid;
        b.groups = groups;
        b.terms = terms;
        b.ser_idx = series;
        b.lev_idx = level;
        b.mdr_support = 1;
        return b;
    }

    /**
     * Field initializer: because it runs once per test instance, sortBooks and the status setters
     * can change these books without affecting other tests.
     */
    private final ArrayList<Book> books = BookListHelper.prepareBooks(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(
            book("A", "1", "11", 1, 1),
            book("B", "1,2", "12", 1, 2),
            book("C", "2", "11,21", 2, 1))));

    /**
     * Joins bids in list order, so "CBA" means C came first.
     */
    private static String bids(ArrayList<Book> list) {
        return list.stream().map(b -> b.bid).collect(Collectors.joining());
    }

    @Test
    public void categoriesFilterByGroupTermSeriesOrLevelAndMinusTwoMeansAll() {
        // assertSame proves that -2 in every slot hands back the very same list, not a copy.
        assertSame(books, BookListHelper.filterBooks(books, 2, -2, -2, -2));
        // type 2: group > term > series
        assertEquals("AB", bids(BookListHelper.filterBooks(books, 2, 1, -2, -2)));
        // Group 1 with term 11 keeps A (groups 1, term 11) and C, even though C's groups are only
        // 2.
        assertEquals("AC", bids(BookListHelper.filterBooks(books, 2, 1, 11, -2))); // a term is matched on any group
        assertEquals("C", bids(BookListHelper.filterBooks(books, 2, 1, 11, 2)));
        // type 1: group, then series
        assertEquals("BC", bids(BookListHelper.filterBooks(books, 1, 2, -2, -2)));
        // Group 2 gives B and C, then series 1 keeps B (ser_idx 1) and drops C (ser_idx 2).
        assertEquals("B", bids(BookListHelper.filterBooks(books, 1, 2, 1, -2)));
        // other types: series, or the level when one is given
        assertEquals("AB", bids(BookListHelper.filterBooks(books, 0, 1, -2, -2)));
        // Here the id 1 is read as a level: A and C have lev_idx 1, and B has 2.
        assertEquals("AC", bids(BookListHelper.filterBooks(books, 0, 1, 1, -2)));
    }

    @Test
    public void emptyGroupAndTermPiecesAreSkipped() {
        ArrayList<Book> list = BookListHelper.prepareBooks(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList(book("D", "1,,2", "", 1, 1))));
        // "1,,2" parses to [1, 2] because the empty piece between the commas is dropped; the empty
        // terms string is also accepted.
        assertEquals(Arrays.asList(1, 2), list.get(0).groupList);
        assertEquals("D", bids(BookListHelper.filterBooks(list, 1, 2, -2, -2)));
    }

    @Test
    public void statusFiltersKeepAllUnfinishedOrFinishedBooks() {
        Book withoutGames = books.get(0);
        withoutGames.s2c = withoutGames.s3c = withoutGames.s4c = 1; // listen, read, speak: done
        Book withGames = books.get(1);
        withGames.prev_game_zip_url = withGames.rev_game_zip_url = "games.zip";
        withGames.s2c = withGames.s3c = withGames.s4c = 1; // the two games still to play

        // Option 7 keeps everything and returns the same list object.
        assertSame(books, BookListHelper.filterByStatus(books, 7));
        // Option 5 keeps unfinished books: B still has its two games to play and C has nothing
        // done, while A is complete.
        assertEquals("BC", bids(BookListHelper.filterByStatus(books, 5)));
        assertEquals("A", bids(BookListHelper.filterByStatus(books, 6)));
    }

    @Test
    public void aStoreUserSeesExpiredBooksLastOthersTheLatestReadFirst() {
        books.get(0).expired = true;
        // Makes C the most recently read book; A and B keep latest_time 0.
        books.get(2).latest_time = 5;
        User store = new User();
        store.client_id = "CDI";
        BookListHelper.sortBooks(books, store);
        // For a "CDI" user, C comes first because it was read latest, and the expired A goes to
        // the end.
        assertEquals("CBA", bids(books));

        User partner = new User();
        partner.client_id = "POLY";
        BookListHelper.sortBooks(books, partner);
        // For "POLY", expiry doesn't push A back. A now comes before B even though the list was
        // CBA going in, so the order between them doesn't come from the previous positions.
        assertEquals("CAB", bids(books));
    }
}
