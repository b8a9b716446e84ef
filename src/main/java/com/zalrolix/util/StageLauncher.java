/*
 * Builds the BookActivity intent from a Book, with the base dir, bid, start and max pages, the
 * mode flag and the Book itself as extras. First it fills book.item from the cache when missing,
 * and it looks up the saved page under a key that depends on the mode.
 */
package com.zalrolix.util;

import android.content.Context;
import android.content.Intent;

import com.taldaro.cache.CacheManager;
import com.taldaro.storage.PageStore;
import com.taldaro.viewer.BookActivity;
import com.zalrolix.rest.response.dao.Book;

/**
 * Opens a downloaded book in the reader: stage 2 (listen) in blind mode, stage 3 (read) without.
 */
public class StageLauncher {

    /**
     * The reader resumes from the page it saved for this book and mode; only a book that has no
     * page saved yet (page 0) starts at its start_page. end_page is the page limit.
     */
    public static void launch(Context context, Book book, boolean blindMode) {
        if (book.item == null) {
            // Filled before the book is put in the intent, so the reader receives it with item
            // set.
            book.item = CacheManager.getInstance(context).getCachedBookInfo(book.bid);
        }
        // Blind mode saves under bid plus "BLIND", so listening and reading keep separate pages.
        int savedPage = PageStore.getInstance(context).getPage(blindMode ? book.bid + "BLIND" : book.bid);

        Intent intent = new Intent(context, BookActivity.class);
        intent.putExtra("book_base_dir", book.getBaseDir());
        intent.putExtra("bid", book.bid);
        // Example: a saved page of 7 sends -1 and leaves the saved page to the reader, while a
        // saved page of 0 sends book.start_page.
        intent.putExtra("start_page", savedPage == 0 ? book.start_page : -1);
        intent.putExtra("max_page", book.end_page);
        intent.putExtra("blind_mode", blindMode);
        intent.putExtra("book", book);
        context.startActivity(intent);
    }
}
