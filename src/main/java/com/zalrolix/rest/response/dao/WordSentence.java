/*
 * Represents a word-list row that is either a header or a sentence entry; the constructor defaults
 * to a sentence.
 */
package com.zalrolix.rest.response.dao;

public class WordSentence {
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_SENTENCE = 2;

    public int type;

    public int word_idx;
    public String word;
    public int sent_idx;
    public String audio_path;
    public String sentence;
    public String book_title;
    public String ser_title;
    public String lev_title;

    public int mdr_targeted;

    public WordSentence() {
        type = TYPE_SENTENCE;
    }

    /**
     * Builds a row with only type and word set, for example a header row through get(TYPE_HEADER,
     * word).
     */
    public static WordSentence get(int type, String word) {
        WordSentence sentence = new WordSentence();
        sentence.type = type;
        sentence.word = word;
        return sentence;
    }
}
