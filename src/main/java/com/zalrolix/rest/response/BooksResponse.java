/*
 * Body for a book listing with current and expired books, filter categories and counts; BookDTO
 * fills in null book lists.
 */
package com.zalrolix.rest.response;

import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.Category;

import java.util.ArrayList;

public class BooksResponse extends BaseResponse {
    public ArrayList<Book> books;
    public ArrayList<Book> expires;
    public ArrayList<Category> filter;
    public int totalCount;
    public int filterType;
}
