/*
 * Announces a book's new download status code after its CachedBookInfo has changed.
 */
package com.taldaro.event.download.state;

/**
 * A book's new download status (the codes of Book.status). The book's CachedBookInfo already
 * holds the new state when this is posted.
 */
public class DownloadStatusEvent {

    public final String bookId;
    /**
     * One of Book.status's codes. Read the rest of the state from the book's CachedBookInfo rather
     * than from this event.
     */
    public final int status;

    public DownloadStatusEvent(String bookId, int status) {
        this.bookId = bookId;
        this.status = status;
    }
}
