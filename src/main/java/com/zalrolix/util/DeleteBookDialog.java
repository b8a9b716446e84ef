package com.zalrolix.util;

import android.app.AlertDialog;
import android.content.Context;

import com.taldaro.event.EventBus;
import com.taldaro.zalrolix.R;
import com.zalrolix.payload.BookModels;
import com.zalrolix.rest.response.dao.Book;

/**
 * Asks before deleting, naming the series title or the book title. For a series, OK posts a
 * BookPosition with code 5, the same number BookDownloadUtils.handleBookAction uses for deletion.
 * For a single book it runs a DeleteBookTask directly. Cancel only cancels the dialog.
 */
public class DeleteBookDialog extends AlertDialog.Builder {

    public DeleteBookDialog(Context context, final Book book, final boolean isSeries) {
        super(context);

        setTitle(context.getString(R.string.delete));
        String name = isSeries ? book.ser_title : book.title;
        setMessage(context.getString(R.string.bookshelf_ask_delete, name));
        setPositiveButton(context.getResources().getString(R.string.okay), (dialog, which) -> {
            if (isSeries) {
                EventBus.post(new BookModels.BookPosition(book, 5));
            } else {
                new DeleteBookTask(context, book).execute();
            }
        });
        setNegativeButton(context.getResources().getString(R.string.cancel), (dialog, which) -> dialog.cancel());
    }
}
