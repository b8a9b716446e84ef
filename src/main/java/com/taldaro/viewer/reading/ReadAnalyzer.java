/*
 * Tracks how one user reads one book during a viewer session and reports the result. The
 * constructor picks stage 2 in blind mode and stage 3 otherwise. When the book's counter for that
 * stage is zero, it turns tracking on and loads the pages already read from shared preferences; it
 * then registers on the event bus. Each PageShown event adds the visible pages to that set, logs
 * per-page time in stage 3, and may open an upgrade or completion dialog. finishAnalysis saves the
 * set, submits pass or fail at 90 percent, and unregisters from the bus.
 */
package com.taldaro.viewer.reading;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.taldaro.event.EventBus;
import com.taldaro.prefs.PreferenceStore;
import com.taldaro.util.MathUtils;
import com.taldaro.viewer.ViewerConfig;
import com.taldaro.viewer.dialog.ReadCompletionDialog;
import com.taldaro.viewer.model.Signals;
import com.taldaro.viewer.model.States;
import com.zalrolix.api.auth.BookApi;
import com.zalrolix.api.auth.StudyApi;
import com.zalrolix.readinglog.ReadingLogStore;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.User;
import com.zalrolix.util2.ClientUtils;
import com.zalrolix.util2.DateUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import com.squareup.otto.Subscribe;

public class ReadAnalyzer {
	/**
	 * Per-page time must be strictly above this to be logged.
	 */
	private static final int MIN_READ_MILLIS = 1000;
	private static final int COMPLETE_PERCENT = 90;
	/**
	 * This is the identity hash of the Class object, so it can differ between process runs.
	 */
	private static final int CLASS_ID = ReadAnalyzer.class.hashCode();
	private static final String PREFS_NAME = "ReadAnalyzer";
	private static final String BOOK_COUNT_KEY = "ReadBookCount";
	private boolean tracking;
	private int analyzeMode;
	private int lastPageCount;
	/**
	 * lastPage -1 and lastPageCount 0 mean no page has been shown yet, so no time is reported.
	 */
	private int lastPage = -1;
	private long pageStart;
	private long sessionStart;
	/**
	 * Stays null unless tracking is true; every reader here checks tracking first.
	 */
	public HashSet<Integer> readPages;
	public Context context;
	public Book book;
	public String userKey;

	public ReadAnalyzer(Context context, Book book) {
		this.context = context;
		this.book = book;
		this.userKey = PreferenceStore.getUserId(context);
		// Stage 2 in blind mode, stage 3 otherwise.
		this.analyzeMode = ViewerConfig.sBlindMode ? 2 : 3;

		sessionStart = System.currentTimeMillis();
		pageStart = System.currentTimeMillis();
		// && binds tighter than ||, so this means (stage 2 and s2c is 0) or (stage 3 and s3c is
		// 0).
		if (2 == analyzeMode && 0 == book.s2c || 3 == analyzeMode && 0 == book.s3c) {
			tracking = true;
			readPages = loadPages(context, analyzeMode, this.book.bid, userKey);
		}
		EventBus.register(this);
	}

	/**
	 * Uses integer division over the inclusive page range and returns 0 when not tracking.
	 * Example: pages 1 to 20 with 18 read gives 18*100/20 = 90, which passes; 17 read gives 85.
	 */
	private int getReadPercent() {
		int percent = 0;
		if (tracking) {
			int pageCount = (book.end_page - book.start_page + 1);
			percent = readPages.size() * 100 / pageCount;
		}
		return percent;
	}

	/**
	 * Turns the numeric id into its decimal string and uses the string-key path.
	 */
	public static void removeSavedPagesFor(Context context, int stage, String bookId, long userId) {
		removeSavedPages(context, stage, bookId, String.valueOf(userId));
	}

	public static void removeSavedPages(Context context, int stage, String bookId, String userKey) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.remove(buildKey(stage, bookId, userKey));
		editor.apply();
	}

	private static HashSet<Integer> loadPages(Context context, int stage, String bookId, String userKey) {
		String pages = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(buildKey(stage, bookId, userKey), "");
		return parsePages(pages);
	}

	/**
	 * Example: stage 3, book "b7", user "42" gives "read_analyze_3_b7_42". Locale.US keeps the
	 * digits ASCII.
	 */
	private static String buildKey(int stage, String bookId, String userKey) {
		return String.format(Locale.US, "read_analyze_%d_%s_%s", stage, bookId, userKey);
	}

	private static void savePages(Context context, int stage, String bookId, String userKey, HashSet<Integer> pageSet) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(buildKey(stage, bookId, userKey), joinPages(pageSet));
		editor.apply();
	}

	/**
	 * Entries that fail to parse are printed and skipped. Example: "3,,4," splits to "3", "" and
	 * "4", because split drops trailing empties; the empty entry fails, giving {3, 4}.
	 */
	private static HashSet<Integer> parsePages(String pages) {
		HashSet<Integer> pageSet = new HashSet<>();
		if (!TextUtils.isEmpty(pages)) {
			String[] pageEntries = pages.split(",");
			for (String pageStr : pageEntries) {
				if (null == pageStr) {
					continue;
				}
				try {
					pageSet.add(Integer.parseInt(pageStr));
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		return pageSet;
	}

	/**
	 * Appends a comma after every page, so {3, 4} becomes "3,4,"; the order follows HashSet
	 * iteration. parsePages accepts the trailing comma.
	 */
	private static String joinPages(HashSet<Integer> pageSet) {
		Iterator<Integer> ite = pageSet.iterator();
		StringBuilder sb = new StringBuilder();
		while (null != ite && ite.hasNext()) {
			Integer page = ite.next();
			if (null != page) {
				sb.append(page).append(",");
			}
		}
		return sb.toString();
	}

	public void finishAnalysis() {
		if (tracking) {
			savePages(context, analyzeMode, book.bid, userKey, readPages);
		}
		// When not tracking, the percent is 0, so passed is false.
		boolean passed = getReadPercent() >= COMPLETE_PERCENT;
		if (ClientUtils.isPolyUser(User.get(context)) && 3 == analyzeMode && !BookApi.isScored(context)) {
			passed = false;
		}

		StudyApi.submitStage(context, CLASS_ID, book.bid, analyzeMode, passed);
		// The scored flag is cleared after every submission, whether or not it affected passed.
		BookApi.clearScored(context);
		EventBus.unregister(this);
	}

	public long getPageDuration() {
		return System.currentTimeMillis() - pageStart;
	}

	public long getSessionDuration() {
		return System.currentTimeMillis() - sessionStart;
	}

	/**
	 * event.count is the number of pages on screen (2 for a spread) and event.page is the first page
	 * shown.
	 */
	@Subscribe
	public void onPageChanged(Signals.PageShown event) {
		// Pages outside start_page..end_page are not counted.
		if (tracking) {
			if (MathUtils.isInRange(book.start_page, event.page, book.end_page)) {
				readPages.add(event.page);
			}
			// Also count the facing page of a two-page view.
			if (2 == event.count) {
				if (MathUtils.isInRange(book.start_page, event.page + 1, book.end_page)) {
					readPages.add((event.page + 1));
				}
			}
		}
		// Reports the time for the pages shown before this event, before lastPage is replaced, so
		// each time runs from one page change to the next.
		if (3 == analyzeMode && lastPageCount > 0 && lastPage >= 0) {
			reportPageTime(lastPageCount, lastPage);
		}

		lastPageCount = event.count;
		lastPage = event.page;
		pageStart = System.currentTimeMillis();
		// In blind mode the prompt always opens. Otherwise only Poly users get a dialog: the
		// completion dialog at 90 percent or more, else the upgrade prompt.
		if (ReadDialogs.isPageLocked(context, event.page, book.end_page)) {
			if (ViewerConfig.sBlindMode) {
				ReadDialogs.showUpgradePrompt(context, true);
			}
			else if (ClientUtils.isPolyUser(User.get(context))) {
				if (tracking && getReadPercent() >= COMPLETE_PERCENT) {
					new ReadCompletionDialog(context, book.bid).show();
				}
				else {
					ReadDialogs.showUpgradePrompt(context, ViewerConfig.sBlindMode);
				}
			}
		}
	}

	private void reportPageTime(int pageCount, int page) {
		// Splits the time evenly across the pages on screen. Example: 5000 ms over 2 pages logs
		// 2500 ms for page and page+1; 1800 ms gives 900 each, so nothing is logged.
		long duration = getPageDuration() / pageCount;
		if (duration > MIN_READ_MILLIS) {
			ReadingLogStore.getInstance(context).logPageRead(book.bid, 0, page, duration, DateUtils.formatIsoMillisUtc(System.currentTimeMillis()));
			if (2 == pageCount) {
				ReadingLogStore.getInstance(context).logPageRead(book.bid, 0, (page + 1), duration, DateUtils.formatIsoMillisUtc(System.currentTimeMillis()));
			}
		}
	}

	@Subscribe
	public void onViewerPaused(States.Paused event) {
		// lastPage is kept on pause. In stage 3, resume resets pageStart, so the paused interval
		// is left out of the next report.
		if (3 == analyzeMode && lastPageCount > 0 && lastPage >= 0) {
			reportPageTime(lastPageCount, lastPage);
		}
		ReadingLogStore.getInstance(context).logSession(book.bid,
				3,
				analyzeMode, getSessionDuration());
	}

	@Subscribe
	public void onViewerResume(States.Resumed event) {
		if (3 == analyzeMode) {
			pageStart = System.currentTimeMillis();
		}
		// Each logSession call covers only the time since the last resume or construction.
		sessionStart = System.currentTimeMillis();
	}
}
