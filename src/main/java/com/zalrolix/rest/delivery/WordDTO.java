/*
 * Results for word calls, all built on AbsDTO's success rule. Words, Added and Sentences keep
 * their parsed body. Deleted, Memorize and Forgot keep only the id of the word acted on, so the
 * receiver knows which word the result concerns.
 */
package com.zalrolix.rest.delivery;

import com.zalrolix.rest.response.BaseResponse;
import com.zalrolix.rest.response.WordResponse;
import com.zalrolix.rest.response.WordSentenceResponse;
import com.zalrolix.rest.response.WordsResponse;

public class WordDTO {
    public static class Words extends AbsDTO {
        public WordsResponse response;

        public Words(int httpStatus) {
            super(httpStatus);
        }

        /**
         * Keeps the body whatever success says, so its message stays readable when the body code
         * is not 200.
         */
        public Words(int httpStatus, WordsResponse response) {
            super(httpStatus, response);
            this.response = response;
        }
    }

    public static class Added extends AbsDTO {
        public WordResponse response;

        public Added(int httpStatus) {
            super(httpStatus);
        }

        public Added(int httpStatus, WordResponse response) {
            super(httpStatus, response);
            this.response = response;
        }
    }

    public static class Sentences extends AbsDTO {
        public WordSentenceResponse response;

        public Sentences(int httpStatus) {
            super(httpStatus);
        }

        public Sentences(int httpStatus, WordSentenceResponse response) {
            super(httpStatus, response);
            this.response = response;
        }
    }

    public static class Deleted extends AbsDTO {
        public int wordId;

        /**
         * On the status-only path wordId stays 0, so this object alone does not tell which word
         * failed.
         */
        public Deleted(int httpStatus) {
            super(httpStatus);
        }

        /**
         * The BaseResponse only feeds the success check and is dropped; for example, HTTP 200 with
         * code 200 gives success true and keeps only wordId.
         */
        public Deleted(int httpStatus, BaseResponse response, int wordId) {
            super(httpStatus, response);
            this.wordId = wordId;
        }
    }

    public static class Memorize extends AbsDTO {
        public int wordId;

        public Memorize(int httpStatus) {
            super(httpStatus);
        }

        /**
         * Same pattern as Deleted: the body decides success, and wordId is kept.
         */
        public Memorize(int httpStatus, BaseResponse response, int wordId) {
            super(httpStatus, response);
            this.wordId = wordId;
        }
    }

    public static class Forgot extends AbsDTO {
        public int wordId;

        public Forgot(int httpStatus) {
            super(httpStatus);
        }

        /**
         * Same pattern as Deleted.
         */
        public Forgot(int httpStatus, BaseResponse response, int wordId) {
            super(httpStatus, response);
            this.wordId = wordId;
        }
    }
}
