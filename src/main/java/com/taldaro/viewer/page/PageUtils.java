/*
 * Tells whether a page has quizzes by asking QuizCache for that page's list and checking that it
 * is not empty.
 */
package com.taldaro.viewer.page;

import com.taldaro.viewer.quiz.util.QuizCache;

/**
 * Page queries of the open book.
 */
public class PageUtils {

    /**
     * Whether the page (1-based) has quiz content, so the quiz check button is offered on it.
     */
    public static boolean isChecked(int page) {
        return !QuizCache.getQuizzes(page).isEmpty();
    }
}
