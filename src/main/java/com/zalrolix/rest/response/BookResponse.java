/*
 * Body for one book's detail: the book, its study data, sentences, keywords and words, plus
 * counts. BookDTO.Detail holds it without replacing null lists.
 */
package com.zalrolix.rest.response;

import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.Keyword;
import com.zalrolix.rest.response.dao.Sentence;
import com.zalrolix.rest.response.dao.Study;
import com.zalrolix.rest.response.dao.Word;

import java.util.ArrayList;

public class BookResponse extends BaseResponse {
    public Book book;
    public Study study;
    public ArrayList<Sentence> sentences;
    public ArrayList<Keyword> keywords;
    public ArrayList<Word> words;
    public int totalWord;
    public int totalKeyword;
    public int totalSentence;
    public int memoryWord;
}
