/*
 * Page of word sentences with a total count, held by WordDTO.Sentences.
 */
package com.zalrolix.rest.response;

import com.zalrolix.rest.response.dao.WordSentence;

import java.util.ArrayList;

public class WordSentenceResponse extends BaseResponse {
    public ArrayList<WordSentence> wordSentences;
    public int totalCount;
}
