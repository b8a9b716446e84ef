/*
 * Groups the bus events about a single book under nested holder classes that cannot be
 * instantiated.
 */
package com.taldaro.event;

import com.taldaro.cache.CachedBookInfo;

/**
 * Requests about one book.
 */
public final class BookEvents {

    private BookEvents() {
    }

    /**
     * A namespace for the viewer's events only. The private constructor keeps it from being
     * created.
     */
    public static final class Viewer {

        private Viewer() {
        }

        /**
         * Asks for a book that is not ready to read (prepared, queued, stopped or failed) to be
         * brought on: the download manager resumes it. The item is null when the book has no
         * record.
         */
        public static class OpenBookEvent {
            /**
             * Final and set once. Subscribers must handle null, which means the book has no
             * record.
             */
            public final CachedBookInfo item;

            public OpenBookEvent(CachedBookInfo item) {
                this.item = item;
            }
        }
    }
}
