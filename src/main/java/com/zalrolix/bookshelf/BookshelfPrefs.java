/*
 * Holds bookshelf constants and persists view, sort, category and timestamp settings in the
 * "bookshelf" SharedPreferences file. Each getter and setter lazily caches the preferences object
 * in a static field, so every caller shares it after the first access. loadBookshelfData reads
 * those settings and the cached books and categories on a background thread, then posts the
 * resulting LibraryState through EventBus. downloadBook checks for download URLs, connectivity and
 * mobile data in that order before fetching game data and handing off to openBook.
 */
package com.zalrolix.bookshelf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.taldaro.cache.CacheManager;
import com.taldaro.cache.CachedBookInfo;
import com.taldaro.event.BookEvents;
import com.taldaro.event.EventBus;
import com.taldaro.kit.network.NetworkUtils;
import com.taldaro.zalrolix.R;
import com.zalrolix.api.auth.GamePrefs;
import com.zalrolix.dialogs.TextDialog;
import com.zalrolix.payload.BookModels;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.Category;
import com.zalrolix.rest.response.dao.Series;
import com.zalrolix.util.BookDownloadTask;

import java.util.ArrayList;

public class BookshelfPrefs {
	public static final int MILLIS_PER_SECOND = 1000;
	public static final int ONE_MINUTE_MILLIS = 60 * MILLIS_PER_SECOND;
	public static final int THREE_MINUTES_MILLIS = 3 * ONE_MINUTE_MILLIS;
	private static final int ONE_HOUR_MILLIS = 60 * ONE_MINUTE_MILLIS;
	/**
	 * 86,400,000, which still fits in an int.
	 */
	private static final int ONE_DAY_MILLIS = 24 * ONE_HOUR_MILLIS;

	public static final int NO_VALUE = -1;
	private static final String PREFS_NAME = "bookshelf";
	public static final int VIEW_TYPE_LIST = 1;
	public static final int VIEW_TYPE_GRID = 2;
	public static final int VIEW_TYPE_COMPACT = 3;
	public static final int SORT_BY_DIFFICULTY = 2;
	// filter
	public static final int FILTER_NOT_YET = 5;
	public static final int FILTER_DONE = 6;
	public static final int FILTER_ALL = 7;
	public static final int CATEGORY_ALL = 0;
	public static final int DOWNLOAD_STATE_NONE = 0;
	public static final int DOWNLOAD_STATE_QUEUED = 1;
	public static final int DOWNLOAD_STATE_RUNNING = 2;
	public static final int DOWNLOAD_STATE_PAUSED = 4;
	public static final int DOWNLOAD_STATE_DONE = 5;
	private static final String KEY_VIEW_TYPE = "view_type";
	private static final String KEY_SORT_OPTION = "sort_option";
	private static final String KEY_CATEGORY_OPTION = "category_option";
	private static final String KEY_CATEGORY_TYPE = "category_type";
	private static final String KEY_TIMESTAMP = "timestamp";
	public static final int MAX_BOOK_COUNT = 50;
	public static final int MAX_LEVEL_INDEX = 9999;
	/**
	 * Filled from whichever Context first calls an accessor; mode 0 is Context.MODE_PRIVATE.
	 */
	private static SharedPreferences prefs;

	public static boolean hasDownloadUrl(Context c, Book book) {
		return !TextUtils.isEmpty(book.content_zip_url)
				|| !TextUtils.isEmpty(book.download_xml_url);
	}

	public static String getIndentHtml() {
		return "&nbsp;&nbsp;&nbsp;";
	}

	/**
	 * Only counts above 1 get bookshelf_units; 1, 0 and negatives get bookshelf_unit.
	 */
	public static String getUnitLabel(Context c, int unit) {
		return unit > 1 ? c.getString(R.string.bookshelf_units) : c
				.getString(R.string.bookshelf_unit);
	}

	public static int getCategoryOption(Context c, int type) {
		if (prefs == null) {
			prefs = c.getSharedPreferences(PREFS_NAME, 0);
		}
		// The key carries the type suffix, so type 2 reads "category_option2"; an unset option
		// returns -2.
		return prefs.getInt(KEY_CATEGORY_OPTION + type, -2);
	}

	public static int getCategoryType(Context c) {
		if (prefs == null) {
			prefs = c.getSharedPreferences(PREFS_NAME, 0);
		}
		return prefs.getInt(KEY_CATEGORY_TYPE, Series.ID_ALL);
	}

	/**
	 * When nexus7 is true, the grid view is written back to preferences and returned, ignoring the
	 * stored choice.
	 */
	public static int resolveViewType(Context context, boolean nexus7) {
		if (nexus7) {
			setViewType(context, BookshelfPrefs.VIEW_TYPE_GRID);
			return BookshelfPrefs.VIEW_TYPE_GRID;
		}
		return getViewType(context);
	}

	/**
	 * Rounds up in days: 1.5 days ahead gives 2, and 1.5 days past gives -1; a small negative
	 * difference rounds to zero.
	 */
	public static int daysUntil(long timeMillis) {
		double days = timeMillis - System.currentTimeMillis();
		return (int) Math.ceil(days / ONE_DAY_MILLIS);
	}

	public static int getSortOption(Context c) {
		if (prefs == null) {
			prefs = c.getSharedPreferences(PREFS_NAME, 0);
		}
		// Defaults to FILTER_ALL when nothing has been stored.
		return prefs.getInt(KEY_SORT_OPTION, FILTER_ALL);
	}

	public static long getTimestamp(Context c) {
		if (prefs == null) {
			prefs = c.getSharedPreferences(PREFS_NAME, 0);
		}
		return prefs.getLong(KEY_TIMESTAMP, 0);
	}

	public static int getViewType(Context c) {
		if (prefs == null) {
			prefs = c.getSharedPreferences(PREFS_NAME, 0);
		}
		return prefs.getInt(KEY_VIEW_TYPE, VIEW_TYPE_GRID);
	}

	public static void resetTimestamp(Context c) {
		setTimestamp(c, 0);
	}

	public static boolean hasDownloadingBooks(Context c) {
		ArrayList<CachedBookInfo> downloadingBooks = CacheManager
				.getInstance(c).getCachedBookInfoByStatus(3);
		return downloadingBooks != null && downloadingBooks.size() > 0;
	}

	/**
	 * The preference values are copied into LibraryState as they are: view type to total, sort
	 * option to page, category type to limit, and category options 1, 2 and 3 to version, progress
	 * and status.
	 */
	public static void loadBookshelfData(final Context context,
										 final boolean online) {
		AsyncTask<Void, Void, BookModels.LibraryState> task = new AsyncTask<Void, Void, BookModels.LibraryState>() {
			@Override
			protected BookModels.LibraryState doInBackground(Void... params) {
				BookModels.LibraryState state = new BookModels.LibraryState();
				state.total = getViewType(context);
				state.page = getSortOption(context);
				state.limit = getCategoryType(context);

				state.version = getCategoryOption(context, 1);
				state.progress = getCategoryOption(context, 2);
				state.status = getCategoryOption(context, 3);

				ArrayList<Book> books = Book.cache(context, false);
				ArrayList<Category> categories = Category.cache(context);

				// Both books and categories must be non-empty; otherwise synced is false and the
				// books and categories fields are left unset.
				boolean synced = books != null && books.size() > 0 && categories != null && categories.size() > 0;
				state.synced = synced;
				state.loaded = online;
				if (synced) {
					state.books = BookListHelper.prepareBooksWithCache(
							context, books, true);
					state.categories = categories;
				}
				state.timestamp = getTimestamp(context);
				return state;
			}

			@Override
			protected void onPostExecute(BookModels.LibraryState state) {
				// AsyncTask runs onPostExecute on the main thread, so subscribers receive the
				// state there.
				EventBus.post(state);
			}
		};
		task.execute();
	}

	public static void setCategoryOption(Context c, int type, int option) {
		if (prefs == null) {
			prefs = c.getSharedPreferences(PREFS_NAME, 0);
		}
		prefs.edit().putInt(KEY_CATEGORY_OPTION + type, option).apply();
	}

	public static void setCategoryType(Context c, int option) {
		if (prefs == null) {
			prefs = c.getSharedPreferences(PREFS_NAME, 0);
		}
		prefs.edit().putInt(KEY_CATEGORY_TYPE, option).apply();
	}

	public static void setSortOption(Context c, int sortByOption) {
		if (prefs == null) {
			prefs = c.getSharedPreferences(PREFS_NAME, 0);
		}
		prefs.edit().putInt(KEY_SORT_OPTION, sortByOption).apply();
	}

	public static void setTimestamp(Context c, long timeMillis) {
		if (prefs == null) {
			prefs = c.getSharedPreferences(PREFS_NAME, 0);
		}
		prefs.edit().putLong(KEY_TIMESTAMP, timeMillis).apply();
	}

	public static void setViewType(Context c, int viewType) {
		if (prefs == null) {
			prefs = c.getSharedPreferences(PREFS_NAME, 0);
		}
		prefs.edit().putInt(KEY_VIEW_TYPE, viewType).apply();
	}

	/**
	 * With download true this only starts BookDownloadTask; otherwise it posts an event to open
	 * the book in the viewer.
	 */
	public static void openBook(Context context, Book book, boolean download) {
		if (download) {
			new BookDownloadTask(context, book).execute();
		} else {
			// Cached info is applied only when item is null; if the cache has no entry, the book
			// is passed on unchanged.
			book = book.item == null ? BookListHelper
					.applyCachedInfo(context, book) : book;
			EventBus.post(new BookEvents.Viewer.OpenBookEvent(book.item));

		}
	}

	/**
	 * Each failed check shows a message and returns before any fetch, so nothing is fetched
	 * without URLs or a connection.
	 */
	public static void downloadBook(final Context context, final Book book,
			final boolean download) {

		// empty download urls
		if (!BookshelfPrefs.hasDownloadUrl(context, book)) {
			Toast.makeText(context,
					R.string.alert_download_url_not_found,
					Toast.LENGTH_LONG).show();
			return;
		}

		// if network is disconnected, show dialog that the network is required
		if (!NetworkUtils.isConnected(context)) {
			TextDialog.TextDialogLauncher.showMessageRes(context,
					R.string.offline_download_require_network);
			return;
		}

		NetworkUtils.ConnectionType type = NetworkUtils
				.getConnectionType(context);
		// On mobile data the fetch and open wait for the user to confirm; cancelling just
		// dismisses the dialog. Any other connection type proceeds immediately.
		if (type == NetworkUtils.ConnectionType.MOBILE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					context);
			builder.setCancelable(true);
			builder.setMessage(R.string.recommend_wifi_connection);
			builder.setPositiveButton(R.string.download,
					(dialog, which) -> {
						GamePrefs
								.fetchUpToDateGames(book.bid, false,
										false);
						BookshelfPrefs.openBook(context, book,
								download);
					});
			builder.setNegativeButton(R.string.cancel,
					(dialog, which) -> dialog.dismiss());
			builder.show();

		} else {
			// not on a mobile connection
			GamePrefs.fetchUpToDateGames(book.bid, false, false);
			BookshelfPrefs.openBook(context, book, download);
		}

	}
}
