package com.zalrolix.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.taldaro.ContentRoot;
import com.taldaro.event.download.DownloadEvent;
import com.taldaro.event.EventBus;
import com.taldaro.storage.AudioCacheManager;
import com.taldaro.storage.BookmarkManager;
import com.taldaro.cache.CacheManager;
import com.taldaro.storage.FileStore;
import com.taldaro.storage.HighlightManager;
import com.taldaro.storage.ImageCacheManager;
import com.taldaro.storage.NoteManager;
import com.taldaro.utils.file.FileUtils;
import com.zalrolix.bookshelf.BookListHelper;
import com.zalrolix.payload.BookModels;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.view.LoadingDialog;

/**
 * Deletes one book's local data on a background thread behind a non-cancelable loading dialog.
 * onPreExecute fills in missing cached info and posts a download-remove event. doInBackground
 * calls removeBookData. onPostExecute dismisses the dialog and posts a BookItem event for the
 * book. removeBookData is static and is also called by DeleteBooksTask, so it holds the per-book
 * deletion steps for both tasks.
 */
@SuppressLint("StaticFieldLeak")
public class DeleteBookTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private Book book;
    private LoadingDialog progressDialog;

    public DeleteBookTask(Context context, Book book) {
        this.context = context;
        this.book = book;
    }

    /**
     * Clears every per-book store keyed by bid, then deletes the book's base directory and its
     * content folder under root 0. Both tasks call it from doInBackground, off the main thread.
     */
    public static void removeBookData(Context context, Book book) {
        final String bid = book.bid;
        CacheManager.getInstance(context).removeBook(bid, true);
        ImageCacheManager.getInstance(context).removeBook(bid);
        AudioCacheManager.getInstance(context).removeBook(bid);
        BookmarkManager.getInstance(context).removeBook(bid);
        HighlightManager.getInstance(context).removeBook(bid);
        NoteManager.getInstance(context).removeBook(bid);
        FileStore.getInstance(context).removeEntry("content", bid);

        FileUtils.delete(book.getBaseDir());
        FileUtils.delete(ContentRoot.getRoot(0) + "content/" + book.bid);
    }

    @Override
    protected Void doInBackground(Void... params) {
        removeBookData(context, book);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The dialog is dismissed only if it is still showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        EventBus.post(new BookModels.BookItem(book));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new LoadingDialog(context);
        progressDialog.show();
        progressDialog.setCancelable(false);

        // This runs on the main thread before doInBackground, so the book is filled in before
        // removeBookData reads it.
        if (book.item == null) {
            BookListHelper.applyCachedInfo(context, book);
        }

        // A status-4 book gets no Remove event. Every other status does.
        if (book.status != 4) {
            EventBus.post(new DownloadEvent.Remove(book.bid));
        }
    }
}
