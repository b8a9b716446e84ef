/*
 * Checks Keyword's static list helpers sort, addHeaders and filter, including their answer to null
 * input. rows turns a list into one line of text so each expected order fits one assertion.
 */
package com.zalrolix.rest.response.dao;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class KeywordTest {

    /**
     * Sets only word and mdr_targeted, the two fields the helpers are tested on.
     */
    private static Keyword keyword(String word, int targeted) {
        Keyword keyword = new Keyword();
        keyword.word = word;
        keyword.mdr_targeted = targeted;
        return keyword;
    }

    private static String rows(ArrayList<Keyword> list) {
        StringBuilder text = new StringBuilder();
        for (Keyword keyword : list) {
            // A header row is marked with H: before its word, so headers and entries can be told
            // apart in the expected text.
            text.append(keyword.type == Keyword.TYPE_HEADER ? "H:" : "").append(keyword.word).append(' ');
        }
        return text.toString().trim();
    }

    /** The reading note's keyword tab: sorted without case, one header before each word's group. */
    @Test
    public void noteKeywordsAreSortedAndGroupedUnderOneHeaderPerWord() {
        ArrayList<Keyword> list = new ArrayList<>(Arrays.asList(
                keyword("bee", 1), keyword("Apple", 0), keyword("apple", 1), keyword("bee", 0)));

        // The two apples compare equal without case and keep their input order, yet each exact
        // spelling gets its own header. Both bee rows share one header.
        assertEquals("H:Apple Apple H:apple apple H:bee bee bee", rows(Keyword.addHeaders(Keyword.sort(list))));
        // null gives an empty list, not null.
        assertEquals("", rows(Keyword.addHeaders(null)));
    }

    /** The speaking stage keeps only the targeted sentences, skipping null entries. */
    @Test
    public void speakingStageKeepsOnlyTargetedKeywords() {
        ArrayList<Keyword> list = new ArrayList<>(Arrays.asList(
                keyword("one", 1), null, keyword("two", 0), keyword("three", 1)));

        // Only entries with mdr_targeted 1 pass, in input order; the null entry and the 0 entry
        // are dropped. filter(null) gives an empty list.
        assertEquals("one three", rows(Keyword.filter(list)));
        assertEquals(0, Keyword.filter(null).size());
    }
}
