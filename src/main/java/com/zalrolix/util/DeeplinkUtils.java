package com.zalrolix.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.taldaro.zalrolix.R;
import com.zalrolix.bookshelf.BookshelfPrefs;
import com.zalrolix.bookshelf.StageChooser;
import com.zalrolix.util2.ClientUtils;
import com.zalrolix.dialogs.SimpleDialog;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.User;

import java.util.Arrays;

/**
 * Reads parts of a deep link's data URI: the host and the accesskey, bid, stage and callback query
 * parameters. It also builds an app-scheme URI and acts on an /open-book link for a book that has
 * already been looked up. Without Intent data the getters return "" or 0. getAccessKey and
 * getCallback return null when data exists but the parameter is missing, because getQueryParameter
 * returns null. handleOpenBookLink waits 800 ms and then chooses an action from the book's status.
 */
public class DeeplinkUtils {

    private static final String OPEN_BOOK_PATH = "/open-book";
    /**
     * Kept as Integer so Arrays.asList builds a list of boxed values that isValidStage can search.
     */
    private static final Integer[] VALID_STAGES = {1, 2, 3, 4, 5};

    public static String getAccessKey(Intent intent) {
        String accessKey = "";
        Uri data = intent.getData();
        if (data != null) {
            accessKey = data.getQueryParameter("accesskey");
        }
        return accessKey;
    }

    public static String getHost(Intent intent) {

        String host = "";
        Uri data = intent.getData();
        if (data != null && data.getHost() != null) {
            host = data.getHost();
        }
        return host;

    }

    public static String getBookId(Intent intent) {
        if (intent.getData() != null && intent.getData().getQueryParameter("bid") != null) {
            return intent.getData().getQueryParameter("bid");
        }
        return "";
    }

    /**
     * A missing bid and an empty bid both count as absent.
     */
    public static boolean hasBookId(Intent intent) {
        String bid = "";
        if (intent.getData() != null) {
            bid = intent.getData().getQueryParameter("bid");
        }
        return (bid != null && bid.length() != 0);
    }

    /**
     * Returns 0 when stage is absent or not a number. No range check happens here.
     */
    public static int getStage(Intent intent) {
        if (intent.getData() != null && intent.getData().getQueryParameter("stage") != null) {
            try {
                return Integer.parseInt(intent.getData().getQueryParameter("stage"));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public static String getCallback(Intent intent) {
        String callback = "";
        if (intent.getData() != null) {
            callback = intent.getData().getQueryParameter("callback");
        }
        return callback;
    }

    public static Uri buildOpenBookUri(String accessKey, String host) {
        String uri = "zalrolix://" + host + "/?accesskey=" + accessKey;
        return Uri.parse(uri);
    }

    public static boolean isValidStage(int stage) {
        // The int is autoboxed and compared by equals, so 1 to 5 pass, while 0, the fallback from
        // getStage, fails.
        return Arrays.asList(VALID_STAGES).contains(stage);
    }

    public static void handleOpenBookLink(
            final Context context,
            final Uri deepLinkUri,
            final Book book,
            final int targetStage) {
        // The path match ignores case. A null URI or any other path does nothing at all, not even
        // a message.
        if (deepLinkUri != null && OPEN_BOOK_PATH.equalsIgnoreCase(deepLinkUri.getPath())) {
            if (book != null) {
                // The Handler is bound to the calling thread's looper. The switch reads
                // book.status when it runs, 800 ms later.
                new Handler().postDelayed(() -> {
                    switch (book.status) {
                        case 4:
                            // Status 4 starts targetStage, with no range check here, unless
                            // ClientUtils.isPolyUser is true for the current User, in which case
                            // nothing is shown.
                            if (!ClientUtils.isPolyUser(User.get(context))) {
                                StageChooser.startStage(context, targetStage, book);
                            }
                            break;
                        case 7:
                            // Status 7 starts the book's download with the flag true.
                            BookshelfPrefs.downloadBook(context, book, true);
                            break;
                        case 11:
                            SimpleDialog.SimpleDialogLauncher.showMessageRes(context, R.string.alert_book_expired);
                            // falls through to the not-downloaded notice
                        default:
                            // Every status other than 4, 7 and 11 also ends here.
                            SimpleDialog.SimpleDialogLauncher.showMessageRes(context, R.string.alert_deeplink_book_not_downloaded);
                            break;
                    }
                }, 800);
            } else {
                SimpleDialog.SimpleDialogLauncher.showMessageRes(context, R.string.alert_deeplink_book_not_found);
            }
        }
    }
}
