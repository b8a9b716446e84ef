/*
 * Groups the download manager's command events and its prepared notice as small immutable holders
 * of a book id.
 */
package com.taldaro.event.download;

/**
 * The download manager's commands, which the screens post and the application handles, and its
 * notice that a book is ready to be started. Progress and status changes are
 * {@link com.taldaro.event.download.state.DownloadProgressEvent} and
 * {@link com.taldaro.event.download.state.DownloadStatusEvent}.
 */
public final class DownloadEvent {

    /**
     * Only a namespace for the nested events, so it is never instantiated.
     */
    private DownloadEvent() {
    }

    /** Starts, or resumes, the download of a book that BookDownloadTask has prepared. */
    public static class Start {
        /** The book id. */
        public final String item;

        /**
         * The id must belong to a book that already has a Prepared record.
         */
        public Start(String item) {
            this.item = item;
        }
    }

    /** Stops a download; what was received stays, so it can be resumed. */
    public static class Cancel {
        /** The book id. */
        public final String item;

        /**
         * The download stops with its received data kept, unlike Remove, which belongs to a
         * deletion.
         */
        public Cancel(String item) {
            this.item = item;
        }
    }

    /** Stops a download because the book is being deleted. */
    public static class Remove {
        /** The book id. */
        public final String item;

        /**
         * Posted when the book is being deleted, so its partial download is not expected to
         * resume.
         */
        public Remove(String item) {
            this.item = item;
        }
    }

    /** The book and its package URLs are recorded; a Start begins the download. */
    public static class Prepared {
        public final String bookId;

        /**
         * The same book id that a following Start carries in its item field.
         */
        public Prepared(String bookId) {
            this.bookId = bookId;
        }
    }
}
