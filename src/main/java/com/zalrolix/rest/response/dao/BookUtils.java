/*
 * Two static helpers over Book lists that can be chained: filter the books by status, then join
 * the result's bids.
 */
package com.zalrolix.rest.response.dao;

import java.util.ArrayList;

/** Helpers over book lists for the game-asset requests. */
public class BookUtils {

    /** The books whose status equals the given one, in list order. */
    public static ArrayList<Book> filterByStatus(ArrayList<Book> books, int status) {
        // A new list is returned and the input is left unchanged; an empty input gives an empty
        // result.
        ArrayList<Book> filtered = new ArrayList<>();
        for (Book book : books) {
            if (book.status == status) {
                filtered.add(book);
            }
        }
        return filtered;
    }

    /** The bids joined with commas, the form of the game server's bids= parameter. */
    public static String serializeBids(ArrayList<Book> books) {
        StringBuilder bids = new StringBuilder();
        for (Book book : books) {
            // A comma goes before every bid but the first, so bids a, b and c give "a,b,c", and an
            // empty list gives "".
            if (bids.length() > 0) {
                bids.append(',');
            }
            bids.append(book.bid);
        }
        return bids.toString();
    }
}
