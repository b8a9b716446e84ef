/*
 * The single paging state for the process: it pairs pages into spreads and clamps the current
 * page. Almost every answer depends on getPagePerView, which depends on the stored screen size, so
 * the same page can snap differently after a rotation. The view mode is read from BookXml once,
 * when the instance is made, so the book XML must be loaded before the first getInstance, and
 * release is needed between books.
 */
package com.taldaro.viewer.page;

import android.content.Context;
import android.util.DisplayMetrics;

import com.taldaro.viewer.ViewerConfig;

import lib.xmlparser.LObject;

/**
 * The paging state of the open book, one per process: the current page (0-based, page 0 is the
 * cover), how many pages one view shows and which pages are on screen. In two-page view the pages
 * are paired as spreads (0,1), (2,3), ...; the current page is then the left page of its spread.
 */
public class ViewState {
    private static ViewState sInstance;

    private final Context context;
    private int currentPage;
    private int pagePerView;
    private boolean pagePerViewChanged;
    private int viewMode;
    private int screenWidth;
    private int screenHeight;

    private ViewState(Context context) {
        // Holds the application context, so the singleton does not keep the caller's activity.
        this.context = context.getApplicationContext();
        this.viewMode = readViewMode();
    }

    public static synchronized ViewState getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ViewState(context);
        }
        return sInstance;
    }

    /**
     * The book's reading mode from its XML (attribute {@code viewMode} of {@code spindlebook}):
     * 1 plays each page's narration, 2 also plays the page's repeat track. Defaults to 1.
     */
    private static int readViewMode() {
        LObject root = BookXml.getRoot();
        LObject book = root != null ? root.getChildObject("spindlebook") : null;
        return book != null && "2".equals(book.getValue("viewMode")) ? 2 : 1;
    }

    public int getViewMode() {
        return viewMode;
    }

    /**
     * The last page one can turn to: the book's last page or, when the page limit stops before it,
     * the first page past the limit, which is shown locked (without its art).
     */
    public static int getLastPage() {
        int limit = ViewerConfig.getPageLimit();
        // With a limit of 10 on a 30-page book the last page is 10, the locked page; with a limit
        // of 30 it is 29.
        return limit < ViewerConfig.sTotalPage ? limit : limit - 1;
    }

    /**
     * Clamped to the pages one can turn to; in two-page view moved to the left page of its spread.
     */
    public void setCurrentPage(int page) {
        // At least 0, so a book with no pages still clamps to page 0.
        int last = Math.max(0, getLastPage());
        page = Math.max(0, Math.min(page, last));
        // With two pages per view and a last page of 9, a request for 12 clamps to 9 and then
        // snaps to 8.
        currentPage = isSinglePage() ? page : getLeftPage(page);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Drops the instance; the next getInstance starts from a fresh state for the next book.
     */
    public void release() {
        synchronized (ViewState.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    public boolean isPagePerViewChanged() {
        return pagePerViewChanged;
    }

    /**
     * The first call sets the value; a later call with another value marks it as changed, so the
     * activity stores it on pause.
     */
    public void setPagePerView(int count) {
        // Any value other than 2 counts as 1.
        count = count == 2 ? 2 : 1;
        // 0 means not yet set, so the first call never marks a change.
        if (pagePerView != 0 && pagePerView != count) {
            pagePerViewChanged = true;
        }
        pagePerView = count;
        // Snaps the current page to the new spread layout.
        setCurrentPage(currentPage);
    }

    /**
     * Pages on screen: the chosen value in landscape, always 1 when the screen is taller than wide.
     */
    public int getPagePerView() {
        // A value that was never set (0) also gives 1.
        if (pagePerView == 0 || getScreenHeight() > getScreenWidth()) {
            return 1;
        }
        return pagePerView;
    }

    public boolean isSinglePage() {
        return getPagePerView() == 1;
    }

    /**
     * The right-hand page now on screen (the current page in single-page view).
     */
    public int getRightPage() {
        return getRightPage(currentPage);
    }

    /**
     * The right page of the spread holding page; the page itself in single-page view. It may be
     * past the last page when the book ends on a left page.
     */
    public int getRightPage(int page) {
        return isSinglePage() ? page : getLeftPage(page) + 1;
    }

    public int getLeftPage(int page) {
        // Page 7 gives 6; page 6 stays 6.
        return isSinglePage() ? page : page - (page % 2);
    }

    public boolean isShowing(int page) {
        if (isSinglePage()) {
            return page == currentPage;
        }
        // In two-page view both pages of the current spread count, including a right page past the
        // end of the book.
        return page == getLeftPage(currentPage) || page == getRightPage(currentPage);
    }

    /**
     * Set by the book container from its own size; until then the display's size.
     */
    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public int getScreenWidth() {
        // Until the container reports a size, the display's size is read again on every call.
        if (screenWidth > 0) {
            return screenWidth;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public int getScreenHeight() {
        if (screenHeight > 0) {
            return screenHeight;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }
}
