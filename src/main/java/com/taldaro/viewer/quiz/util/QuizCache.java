/*
 * Memoises QuizLoader.findQuizzes per page number behind a class-wide lock; QuizLoader.load clears
 * it, so pages are looked up again in the newly loaded list.
 */
package com.taldaro.viewer.quiz.util;

import java.util.ArrayList;
import java.util.HashMap;

import lib.xmlparser.LObject;

/**
 * The quizzes of each page asked for so far, looked up once from QuizLoader. Cleared whenever a
 * book is loaded or the reader opens, so a page is never answered from another book.
 */
public class QuizCache {
    private static final HashMap<Integer, ArrayList<LObject>> sPages = new HashMap<>();

    public static synchronized void clear() {
        sPages.clear();
    }

    /**
     * The quizzes of a page (1-based); empty when it has none.
     */
    public static synchronized ArrayList<LObject> getQuizzes(int page) {
        ArrayList<LObject> quizzes = sPages.get(page);
        // A page with no quizzes caches an empty list, so it is not searched again.
        if (quizzes == null) {
            quizzes = QuizLoader.findQuizzes(page);
            sPages.put(page, quizzes);
        }
        return quizzes;
    }
}
