package com.zalrolix.util;

import android.app.AlertDialog;
import android.content.Context;

import com.taldaro.event.EventBus;
import com.taldaro.zalrolix.R;
import com.zalrolix.payload.BookModels;
import com.zalrolix.rest.response.dao.Book;

/**
 * Builds a cancelable confirmation whose message depends on isGameStart: one string for opening
 * the book, another for starting its download. OK posts a BookFlag event carrying that same flag
 * and the book, leaving the choice of what happens next to whoever receives the event. Cancel only
 * cancels the dialog and posts nothing.
 */
public class DeeplinkDialog extends AlertDialog.Builder {

    public DeeplinkDialog(Context context, final Book book, final boolean isGameStart) {
        super(context);

        setCancelable(true);
        String message = isGameStart ? context
                .getString(R.string.alert_deeplink_book_open) : context
                .getString(R.string.alert_deeplink_book_download_start);
        setMessage(message);
        setPositiveButton(
                context.getResources().getString(R.string.okay),
                (dialog, which) -> EventBus.post(new BookModels.BookFlag(isGameStart, book))
        );
        setNegativeButton(
                context.getResources().getString(R.string.cancel),
                (dialog, which) -> dialog.cancel()
        );
    }
}
