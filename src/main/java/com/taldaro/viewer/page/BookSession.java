/*
 * Holds the open book's id in one static field; PageCache compares against it to drop images of
 * another book.
 */
package com.taldaro.viewer.page;

/**
 * Which book the reader's per-book state (page cache, paging) belongs to.
 */
public class BookSession {
    private static String sBookId;

    public static void setBookId(String bookId) {
        sBookId = bookId;
    }

    public static String getBookId() {
        return sBookId;
    }
}
