/*
 * Represents rows of a keyword list, each either a header carrying only a word or a sentence
 * entry; static helpers filter, sort and insert headers.
 */
package com.zalrolix.rest.response.dao;

import java.util.ArrayList;
import java.util.Collections;

public class Keyword {

    public static final int TYPE_HEADER = 1;
    public static final int TYPE_SENTENCE = 2;

    public int type;

    public int word_idx;
    public String word;
    public int bidx;
    public int sent_idx;
    public String audio_path;
    public String sentence;
    public String book_title;
    public String ser_title;
    public String lev_title;

    public int mdr_targeted;

    public Keyword() {
        type = TYPE_SENTENCE;
    }

    /**
     * Adds a header before the first occurrence of each distinct word. Example: words a, a, b give
     * header a, a, a, header b, b. Only a first occurrence gets a header, so the input a, b, a
     * gives header a, a, header b, b, a; sort the list first. A null input yields an empty list.
     */
    public static ArrayList<Keyword> addHeaders(ArrayList<Keyword> keywordList) {
        ArrayList<String> stringList = new ArrayList<>();
        ArrayList<Keyword> combined = new ArrayList<>();
        if (keywordList != null) {
            for (int i = 0; i < keywordList.size(); i++) {
                Keyword keyword = keywordList.get(i);
                if (!stringList.contains(keyword.word)) {
                    Keyword header = new Keyword();
                    header.type = TYPE_HEADER;
                    header.word = keyword.word;
                    stringList.add(keyword.word);
                    combined.add(header);
                }
                combined.add(keyword);
            }
        }
        return combined;
    }

    /**
     * Returns a new list of the non-null entries whose mdr_targeted is 1; a null input gives an
     * empty list.
     */
    public static ArrayList<Keyword> filter(ArrayList<Keyword> keywords) {
        ArrayList<Keyword> list = new ArrayList<>();
        if (keywords != null) {
            for (Keyword keyword : keywords) {
                if (keyword != null && keyword.mdr_targeted == 1)
                    list.add(keyword);
            }
        }
        return list;
    }

    /**
     * Sorts in place by word, ignoring case, and returns the same list, or null when given null;
     * every word must be non-null.
     */
    public static ArrayList<Keyword> sort(ArrayList<Keyword> keywords) {
        if (keywords != null && !keywords.isEmpty()) {
            Collections.sort(keywords, (o1, o2) -> o1.word.compareToIgnoreCase(o2.word));
        }
        return keywords;
    }

}
