/*
 * Page of words with a total count, held by WordDTO.Words.
 */
package com.zalrolix.rest.response;

import com.zalrolix.rest.response.dao.Word;

import java.util.ArrayList;

public class WordsResponse extends AbsResponse {
    public ArrayList<Word> words;
    public int totalCount;
}
