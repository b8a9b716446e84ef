package com.zalrolix.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.taldaro.event.download.DownloadEvent;
import com.taldaro.event.EventBus;
import com.taldaro.zalrolix.R;
import com.taldaro.view.ProgressDialog;
import com.zalrolix.bookshelf.BookListHelper;
import com.zalrolix.payload.BookModels;
import com.zalrolix.rest.response.dao.Book;

import java.util.ArrayList;

/**
 * Deletes a list of books in one background run, calling DeleteBookTask.removeBookData for each in
 * list order. A progress dialog's maximum is the list size fixed at construction. Before the run,
 * each book gets the same cached-info and Remove-event steps as in the single-book task. When the
 * run ends, one BookItem event is posted per book.
 */
@SuppressLint("StaticFieldLeak")
public class DeleteBooksTask extends AsyncTask<Void, Integer, Void> {
    private ProgressDialog progressDialog;
    private Context context;
    private ArrayList<Book> books;
    private int total;

    public DeleteBooksTask(Context context, ArrayList<Book> books) {
        this.context = context;
        this.books = books;
        this.total = books.size();
    }

    @Override
    protected Void doInBackground(Void... params) {
        int count = 0;
        for (Book book : books) {
            DeleteBookTask.removeBookData(context, book);
            // Progress counts finished books: three books publish 1, 2 and 3.
            publishProgress(++count);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        for (Book book : books) {
            EventBus.post(new BookModels.BookItem(book));
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // progressDialog exists by now, because AsyncTask runs onPreExecute before any progress
        // update.
        progressDialog.setProgress(values[0]);
    }

    @Override
    protected void onPreExecute() {
        // The null check creates and shows the dialog only once per task instance.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context, context.getString(R.string.bookshelf_delete_title), total);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        for (Book book : books) {
            if (book.item == null) {
                BookListHelper.applyCachedInfo(context, book);
            }

            if (book.status != 4) {
                EventBus.post(new DownloadEvent.Remove(book.bid));
            }
        }
    }
}
