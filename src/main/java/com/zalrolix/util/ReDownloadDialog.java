package com.zalrolix.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.taldaro.event.EventBus;
import com.taldaro.zalrolix.R;
import com.zalrolix.payload.BookModels;
import com.zalrolix.rest.response.dao.Book;

public class ReDownloadDialog extends AlertDialog.Builder {

    public ReDownloadDialog(Context context, final Book book) {
        super(context);
        setMessage(context.getString(R.string.is_not_available_book_file));

        // Confirming posts a BookHolder for this book and then dismisses the dialog; a dismissal
        // does not run the cancel listener, so the event is posted once.
        DialogInterface.OnClickListener positiveListener = (dialog, which) -> {
            EventBus.post(new BookModels.BookHolder(book));
            dialog.dismiss();
        };
        setPositiveButton(context.getResources().getString(R.string.book_re_download), positiveListener);

        // The cancel listener posts the same BookHolder event as the positive button.
        setOnCancelListener(dialog -> EventBus.post(new BookModels.BookHolder(book)));
    }

}
