package com.zalrolix.util;

import android.app.AlertDialog;
import android.content.Context;

import com.taldaro.event.EventBus;
import com.taldaro.zalrolix.R;
import com.taldaro.kit.network.NetworkUtils;
import com.zalrolix.payload.BookModels;
import com.zalrolix.rest.response.dao.Book;

/**
 * Builds a cancelable bulk-download confirmation. Its message fills the title, book count and
 * rounded size into a Wi-Fi or a mobile-data wording. OK posts a BookPosition with code 1, the
 * number handleBookAction treats as starting download tasks, and then closes the dialog. Cancel
 * closes it without posting anything.
 */
public class MultiDownloadDialog extends AlertDialog.Builder {

    public MultiDownloadDialog(Context context, final Book book, String title, int count, int size) {
        super(context);

        setCancelable(true);
        setTitle(context.getString(R.string.bookshelf_multidownload_title));
        int resourceId = R.string.bookshelf_multidownload_request_with_wifi;
        // Any connection type other than MOBILE, including none, keeps the Wi-Fi wording.
        if (NetworkUtils.getConnectionType(context) == NetworkUtils.ConnectionType.MOBILE) {
            resourceId = R.string.bookshelf_multidownload_request_with_lte;
        }
        // The string's format arguments receive title, count and size in that order.
        String message = context.getString(resourceId, title, count, size);
        setMessage(message);
        setPositiveButton(
                context.getResources().getString(R.string.download),
                (dialog, which) -> {
                    EventBus.post(new BookModels.BookPosition(book, 1));
                    dialog.cancel();
                }
        );
        setNegativeButton(
                context.getResources().getString(R.string.cancel),
                (dialog, which) -> dialog.cancel()
        );
    }
}
