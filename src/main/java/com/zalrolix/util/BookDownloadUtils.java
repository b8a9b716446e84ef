package com.zalrolix.util;

import android.content.Context;

import com.taldaro.event.download.DownloadEvent;
import com.taldaro.event.EventBus;
import com.taldaro.zalrolix.R;
import com.taldaro.kit.network.NetworkUtils;
import com.zalrolix.api.auth.GamePrefs;
import com.zalrolix.bookshelf.BookshelfPrefs;
import com.zalrolix.dialogs.TextDialog;
import com.zalrolix.rest.response.dao.Book;

import java.util.ArrayList;

/**
 * Applies one of several integer action codes to the books related to a clicked book. The group is
 * its series, or its series and level when the series has 50 or more books. The actions are:
 * confirm a bulk download, start download tasks, post download-start events, refresh the
 * bookshelf, or delete. handleBookAction is the only public entry. It builds the group and
 * dispatches to private helpers that choose books by their numeric status. Actions 0, 1 and 4 need
 * a network connection and otherwise show the offline message.
 */
public class BookDownloadUtils {
    /**
     * Only books with status 1, 2, 4, 5 or 6 are deleted and the rest are skipped. The
     * DeleteBooksTask starts even when no book matches.
     */
    private static void deleteBooks(Context context, ArrayList<Book> books) {
        ArrayList<Book> deleteTargets = new ArrayList<>();

        for (Book book : books) {
            if (book.status == 1
                    || book.status == 2
                    || book.status == 4
                    || book.status == 5
                    || book.status == 6) {
                deleteTargets.add(book);
            }
        }

        new DeleteBooksTask(context, deleteTargets).execute();
    }

    private static ArrayList<Book> filterBySeries(ArrayList<Book> books, int seriesIndex) {
        ArrayList<Book> results = new ArrayList<>();

        if (books != null) {
            for (Book book : books) {
                if (book.ser_idx == seriesIndex) {
                    results.add(book);
                }
            }
        }

        return results;
    }

    private static ArrayList<Book> filterByLevel(ArrayList<Book> books, int levelIndex) {
        ArrayList<Book> results = new ArrayList<>();

        if (books != null) {
            for (Book book : books) {
                if (book.lev_idx == levelIndex) {
                    results.add(book);
                }
            }
        }

        return results;
    }

    /**
     * Keeps status-7 books in list order. The size is checked after each element, so the result
     * stops at exactly 50 entries once that many are found.
     */
    private static ArrayList<Book> filterCompleted(ArrayList<Book> books) {
        ArrayList<Book> results = new ArrayList<>();

        if (books != null) {
            for (Book book : books) {
                if (book.status == 7) {
                    results.add(book);
                }

                if (results.size() >= 50) {
                    break;
                }
            }
        }

        return results;
    }

    /**
     * Two passes post start events for every status 1 and 2 book before any status 3 book, so the
     * former are queued first.
     */
    private static void requestDownloads(Context context, ArrayList<Book> books) {
        for (Book book : books) {
            if (book.status == 1 || book.status == 2) {
                EventBus.post(new DownloadEvent.Start(book.bid));
            }
        }

        for (Book book : books) {
            if (book.status == 3) {
                EventBus.post(new DownloadEvent.Start(book.bid));
            }
        }
    }

    /**
     * Only status-7 books add to the count and the summed total_size. The total is rounded to the
     * nearest integer for the dialog. Connectivity is checked again here, and the offline message
     * replaces the dialog.
     */
    private static void showDownloadConfirm(Context context, ArrayList<Book> books, Book clickedBook, boolean byLevel) {
        String title = clickedBook.ser_title;
        int count = 0;
        float total = 0;
        for (Book book : books) {
            if (book.status == 7) {
                total += book.total_size;
                count += 1;
            }
        }

        if (!NetworkUtils.isConnected(context)) {
            TextDialog.TextDialogLauncher.showMessageRes(context, R.string.offline_download_require_network);
        } else {
            // The level title is appended after " , " only when the group was narrowed to the
            // clicked book's level.
            String detail = byLevel ? title + " , " + clickedBook.lev_title : title;
            new MultiDownloadDialog(context, clickedBook, detail, count, Math.round(total)).show();
        }
    }

    /**
     * Game records are synced for the whole list. After that, only books with status 1, 2, 5 or 6
     * are opened on the bookshelf, with the flag false.
     */
    private static void updateBookshelf(Context context, ArrayList<Book> books) {
        GamePrefs.syncGamesByStatus(context, books);

        for (Book book : books) {
            if (book.status == 1
                    || book.status == 2
                    || book.status == 5
                    || book.status == 6) {
                BookshelfPrefs.openBook(context, book, false);
            }
        }
    }

    /**
     * Games are synced for every book, but only status-7 books that BookshelfPrefs reports as
     * having a download URL reach BookDownloadTask.
     */
    private static void downloadCompletedBooks(Context context, ArrayList<Book> books) {
        GamePrefs.syncGamesByStatus(context, books);
        ArrayList<Book> completedBooks = new ArrayList<>();

        for (Book book : books) {
            if (book.status == 7 && BookshelfPrefs.hasDownloadUrl(context, book)) {
                completedBooks.add(book);
            }
        }

        new BookDownloadTask(context, completedBooks).execute();
    }

    public static void handleBookAction(Context context, int action, ArrayList<Book> books, Book clickedBook) {
        // A null clicked book or list returns without any message or event.
        if (clickedBook == null || books == null) {
            return;
        }

        final int seriesIndex = clickedBook.ser_idx;
        final int levelIndex = clickedBook.lev_idx;
        boolean filterByLevel = false;

        ArrayList<Book> selectedBooks = filterBySeries(books, seriesIndex);
        // Example: a 30-book series stays whole and filterByLevel stays false. A 120-book series
        // is narrowed to the clicked book's level. If that level still holds 50 or more books, the
        // capped target list applies below.
        if (selectedBooks.size() >= 50) {
            selectedBooks = filterByLevel(selectedBooks, levelIndex);
            filterByLevel = true;
        }

        // large selections are limited to the first 50 completed books
        ArrayList<Book> targets = selectedBooks;
        if (selectedBooks.size() >= 50) {
            targets = filterCompleted(selectedBooks);
        }

        // Codes other than 0, 1, 2, 4 and 5, including 3, do nothing.
        switch (action) {
            case 0:
                if (NetworkUtils.isConnected(context)) {
                    showDownloadConfirm(context, targets, clickedBook, filterByLevel);
                } else {
                    TextDialog.TextDialogLauncher.showMessageRes(context, R.string.offline_download_require_network);
                }
                break;
            case 1:
                if (NetworkUtils.isConnected(context)) {
                    downloadCompletedBooks(context, targets);
                } else {
                    TextDialog.TextDialogLauncher.showMessageRes(context, R.string.offline_download_require_network);
                }
                break;
            case 2:
                // Codes 2, 4 and 5 use selectedBooks, not the capped list, so they act on every book in the
                // series or level.
                requestDownloads(context, selectedBooks);
                break;
            case 4:
                if (NetworkUtils.isConnected(context)) {
                    updateBookshelf(context, selectedBooks);
                } else {
                    TextDialog.TextDialogLauncher.showMessageRes(context, R.string.offline_download_require_network);
                }
                break;
            case 5:
                deleteBooks(context, selectedBooks);
                break;
            default:
                break;
        }
    }
}
