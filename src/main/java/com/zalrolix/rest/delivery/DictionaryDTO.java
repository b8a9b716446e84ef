/*
 * Dictionary lookup result without AbsDTO, so there is no success flag; callers judge by status
 * and entries.
 */
package com.zalrolix.rest.delivery;

import com.zalrolix.rest.response.DictionaryResponse;
import com.zalrolix.word.Entry;

import java.util.ArrayList;

public class DictionaryDTO {
    public static class Find {
        public int httpStatus;
        public ArrayList<Entry> entries;

        public Find(int httpStatus, DictionaryResponse response) {
            this.httpStatus = httpStatus;

            // entries stays null when no body came back.
            if (response != null) {
                this.entries = response.result;
            }
        }
    }
}
