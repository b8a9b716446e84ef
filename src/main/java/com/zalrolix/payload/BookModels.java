/*
 * Plain data holders with public mutable fields and no behaviour of their own. Most pair a Book
 * with a flag, position or count, or hold a few plain ints. LibraryState groups a library load's
 * paging counters, status, timestamp and book and category lists. EmptyState and Placeholder carry
 * no fields, so only their type tells them apart.
 */
package com.zalrolix.payload;

import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.Category;

import java.util.ArrayList;

public class BookModels {
  /**
   * Every field starts at Java's default (false, 0 or null) until a caller sets it; nothing here
   * keeps page, offset and total consistent.
   */
  public static class LibraryState {
    public boolean loaded;
    public boolean synced;
    public int status;
    public int page;
    public int limit;
    public int version;
    public int progress;
    public int total;
    public int offset;
    public long timestamp;

    public ArrayList<Book> books;
    public ArrayList<Book> recentBooks;
    public ArrayList<Category> categories;
  }

  public static class EmptyState {}
  public static class Placeholder {}

  public static class BookItem {
    public Book book;
    public BookItem(Book book) {
      this.book = book;
    }
  }

  /**
   * Pairs a key with a long timestamp, both kept exactly as passed in.
   */
  public static class TimedKey {
    public String key;
    public long timestamp;
    public TimedKey(String key, long timestamp) {
      this.key = key;
      this.timestamp = timestamp;
    }
  }

  public static class CountHolder {
    public int count;
    public CountHolder(int count) {
      this.count = count;
    }
  }

  public static class IndexHolder {
    public int index;
    public IndexHolder(int index) {
      this.index = index;
    }
  }

  public static class BookFlag {
    public boolean flag;
    public Book book;
    public BookFlag(boolean flag, Book book) {
      this.flag = flag;
      this.book = book;
    }
  }

  public static class BookHolder {
    public Book book;
    public BookHolder(Book book) {
      this.book = book;
    }
  }

  public static class BookPosition {
    public Book book;
    public int position;
    public BookPosition(Book book, int position) {
      this.book = book;
      this.position = position;
    }
  }

  public static class TripleCount {
    public int first;
    public int second;
    public int third;
    public TripleCount(int first, int second, int third) {
      this.first = first;
      this.second = second;
      this.third = third;
    }
  }
}
