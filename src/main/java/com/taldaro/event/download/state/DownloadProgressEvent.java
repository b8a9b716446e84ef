/*
 * Carries one book's running byte count to subscribers.
 */
package com.taldaro.event.download.state;

/**
 * Bytes received so far for one book; the total is in the book's CachedBookInfo.
 */
public class DownloadProgressEvent {

    public final String bookId;
    /**
     * A cumulative count since the download began, not the increase since the previous event.
     */
    public final long downloaded;

    public DownloadProgressEvent(String bookId, long downloaded) {
        this.bookId = bookId;
        this.downloaded = downloaded;
    }
}
