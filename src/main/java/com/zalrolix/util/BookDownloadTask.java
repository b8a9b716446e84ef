/*
 * The constructors copy the book list and keep the application context. doInBackground records
 * every book with BaseApplication.prepareDownload. Only after all are recorded does onPostExecute
 * post the Prepared events, on the main thread. Like any AsyncTask, an instance can be executed
 * only once.
 */
package com.zalrolix.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.taldaro.BaseApplication;
import com.taldaro.event.EventBus;
import com.taldaro.event.download.DownloadEvent;
import com.zalrolix.rest.response.dao.Book;

import java.util.ArrayList;

/**
 * Hands one or more books to the download manager: each is recorded with its package URLs on a
 * worker thread, then a DownloadEvent.Prepared per book is posted, which the open screen answers
 * with DownloadEvent.Start.
 */
@SuppressLint("StaticFieldLeak")
public class BookDownloadTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final ArrayList<Book> books;

    public BookDownloadTask(Context context, Book book) {
        // The application context keeps the task from holding an Activity while it runs.
        this.context = context.getApplicationContext();
        this.books = new ArrayList<>();
        this.books.add(book);
    }

    public BookDownloadTask(Context context, ArrayList<Book> books) {
        this.context = context.getApplicationContext();
        // Copied, so later changes to the caller's list do not change which books are prepared.
        this.books = new ArrayList<>(books);
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (Book book : books) {
            BaseApplication.prepareDownload(context, book.bid, book.content_zip_url,
                    book.download_xml_url);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        for (Book book : books) {
            EventBus.post(new DownloadEvent.Prepared(book.bid));
        }
    }
}
