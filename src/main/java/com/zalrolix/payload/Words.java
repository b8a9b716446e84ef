/*
 * Wraps a Word list as passed in; the no-argument constructor leaves words null.
 */
package com.zalrolix.payload;

import com.zalrolix.rest.response.dao.Word;

import java.util.ArrayList;

public class Words {
  public static class WordHolder {
    public ArrayList<Word> words;
    public WordHolder(ArrayList<Word> words) {
      this.words = words;
    }
    public WordHolder() {
    }
  }
}
