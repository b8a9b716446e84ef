/*
 * Parses the book's quiz file into a flat list of quiz elements, which findQuizzes filters by page
 * and QuizCache memoises. load replaces the list and clears the cache before reading, so a missing
 * or unreadable file leaves no quizzes from the previous book, and a parse returning null leaves
 * the list empty.
 */
package com.taldaro.viewer.quiz.util;

import android.content.Context;
import android.util.Log;

import com.taldaro.viewer.ViewerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import lib.xmlparser.LObject;

/**
 * The open book's quizzes, from {@code {bookDir}/quiz.xml}: a top element holding one
 * {@code <quiz page="n">} element per quiz, n being the 1-based page it belongs to. A book
 * without the file has no quizzes.
 */
public class QuizLoader {
    public static final String FILE_NAME = "quiz.xml";
    private static final String TAG = "QuizLoader";

    private static ArrayList<LObject> sQuizzes = new ArrayList<>();

    public static void load(Context context) {
        sQuizzes = new ArrayList<>();
        QuizCache.clear();
        File file = new File(ViewerConfig.sBookDir, FILE_NAME);
        if (!file.exists()) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            LObject root = LObject.parse(in);
            if (root != null) {
                sQuizzes = root.getChildObjects("quiz");
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + file, e);
        }
    }

    /**
     * The quizzes of a page (1-based), in file order.
     */
    static ArrayList<LObject> findQuizzes(int page) {
        ArrayList<LObject> found = new ArrayList<>();
        for (LObject quiz : sQuizzes) {
            // A quiz without a page attribute gets -1 and matches no page.
            if (quiz.getIntValue("page", -1) == page) {
                found.add(quiz);
            }
        }
        return found;
    }
}
