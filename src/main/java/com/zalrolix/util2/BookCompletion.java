/*
 * Decides whether a book, or a study record of it, counts as complete from per-stage flags s1c to
 * s5c. Both methods share one rule: the book's mdr_support and its two game zip URLs choose which
 * stages count, and only the source of the flags differs.
 */
package com.zalrolix.util2;

import android.text.TextUtils;

import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.Study;

public class BookCompletion {

    public static boolean isBookComplete(Book book) {
        if (book.mdr_support == 1) {
            // With either zip URL empty, only stages 2 to 4 count; flags 1, 1, 1 sum to 3 and
            // pass.
            if (TextUtils.isEmpty(book.prev_game_zip_url) || TextUtils.isEmpty(book.rev_game_zip_url)) {
                if ((book.s2c + book.s3c + book.s4c) == 3) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if ((book.s1c + book.s2c + book.s3c + book.s4c + book.s5c) == 5) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            // Without mdr support, stage 3 alone decides.
            if (book.s3c == 1) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static boolean isStudyComplete(Book book, Study study) {
        if (book.mdr_support == 1) {
            // The branch is still chosen by the book, while the flags summed below come from the
            // study.
            if (TextUtils.isEmpty(book.prev_game_zip_url) || TextUtils.isEmpty(book.rev_game_zip_url)) {
                if ((study.s2c + study.s3c + study.s4c) == 3) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if ((study.s1c + study.s2c + study.s3c + study.s4c + study.s5c) == 5) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            if (study.s3c == 1) {
                return true;
            } else {
                return false;
            }
        }
    }

}
