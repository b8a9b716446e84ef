/*
 * Results for book calls: two list results and one detail result, each built on AbsDTO's success
 * rule. The list results replace null books and expires lists with empty ones, so callers can
 * iterate without null checks.
 */
package com.zalrolix.rest.delivery;

import com.zalrolix.rest.response.BookResponse;
import com.zalrolix.rest.response.BooksResponse;

import java.util.ArrayList;

public class BookDTO {
    public static class List extends AbsDTO {
        public BooksResponse response;

        public List(int httpStatus) {
            super(httpStatus);
        }

        public List(int httpStatus, BooksResponse response) {
            super(httpStatus, response);
            this.response = response;

            // Fills the passed response object in place, so the caller's instance changes too;
            // success is already fixed by this point and is unaffected.
            if (this.response != null && this.response.books == null) {
                this.response.books = new ArrayList<>();
            }

            if (this.response != null && this.response.expires == null) {
                this.response.expires = new ArrayList<>();
            }
        }
    }

    /**
     * Same body type and null-list filling as List.
     */
    public static class singleBook extends AbsDTO {
        public BooksResponse response;

        public singleBook(int httpStatus) {
            super(httpStatus);
        }

        public singleBook(int httpStatus, BooksResponse response) {
            super(httpStatus, response);
            this.response = response;

            if (this.response != null && this.response.books == null) {
                this.response.books = new ArrayList<>();
            }

            if (this.response != null && this.response.expires == null) {
                this.response.expires = new ArrayList<>();
            }
        }
    }

    public static class Detail extends AbsDTO {
        public BookResponse response;

        public Detail(int httpStatus) {
            super(httpStatus);
        }

        /**
         * No list filling here, so sentences, keywords and words keep whatever the parser set,
         * null included.
         */
        public Detail(int httpStatus, BookResponse response) {
            super(httpStatus, response);
            this.response = response;
        }
    }
}
