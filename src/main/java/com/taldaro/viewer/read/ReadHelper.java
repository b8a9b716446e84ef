/*
 * Static helpers for read-aloud that look up narration in the book XML and keep the chosen
 * pronunciation in preferences. getPlaybackTarget finds the page element, splits its audio
 * children into main and repeat tracks and picks one of each with selectObject, which relies on
 * getRegion. Every method taking a context keeps its application context, so advance, called
 * without one, can ask ViewState about the page layout; before any such call it moves one page.
 */
package com.taldaro.viewer.read;

import android.content.Context;

import com.taldaro.event.EventBus;
import com.taldaro.prefs.PreferenceStore;
import com.taldaro.viewer.ViewerConfig;
import com.taldaro.viewer.model.Pages;
import com.taldaro.viewer.page.BookXml;
import com.taldaro.viewer.page.ViewState;

import java.util.ArrayList;
import java.util.Locale;

import lib.xmlparser.LObject;

/**
 * Read-aloud helpers. A page's narration is the {@code <audio>} children of its {@code <page>}
 * element in the book XML (the n-th {@code <page>} is page n): {@code src} is the file, relative to
 * the book folder; {@code region} ("US" or "GB") marks a pronunciation when the book has both;
 * {@code type="repeat"} marks the repeat track of view mode 2.
 */
public class ReadHelper {
    public static final String REGION_US = "US";
    public static final String REGION_GB = "GB";

    private static final String KEY_REGION = "read_region";
    private static final String TYPE_REPEAT = "repeat";
    /**
     * Smallest screen, in dp, on which the read panel still leaves room for the page.
     */
    private static final int MIN_WIDTH_DP = 320;
    private static final int MIN_HEIGHT_DP = 400;

    /**
     * Kept from the calls that pass a context, for advance, which gets none.
     */
    private static Context sContext;

    /**
     * Whether the read panel fits on a screen of w x h pixels.
     */
    public static boolean canFit(Context context, int w, int h) {
        remember(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Pixels are turned into dp by the density; e.g. 720x1280 at density 2 is 360x640 dp,
        // which fits.
        return w / density >= MIN_WIDTH_DP && h / density >= MIN_HEIGHT_DP;
    }

    /**
     * Of several versions of one sound, the one in the chosen pronunciation; failing that one
     * marked with no region, failing that the first. Null for an empty list.
     */
    public static LObject selectObject(Context context, ArrayList<LObject> objects) {
        if (objects == null || objects.isEmpty()) {
            return null;
        }
        String region = getRegion(context);
        LObject neutral = null;
        for (LObject object : objects) {
            String objectRegion = object.getValue("region");
            // equalsIgnoreCase with a null region is false, so unmarked elements fall through to
            // the neutral check.
            if (region.equalsIgnoreCase(objectRegion)) {
                return object;
            }
            if (neutral == null && objectRegion == null) {
                neutral = object;
            }
        }
        // E.g. region GB with elements marked US, none and GB returns the GB one; with only US and
        // none it returns the unmarked one; with only US it returns that.
        return neutral != null ? neutral : objects.get(0);
    }

    /**
     * Turns to the view after the one holding page, once its narration is over (blind reading).
     * Both view modes move one view on: one page, or two in two-page view. Nothing happens after
     * the book's last page; the page limit is the book container's to apply.
     */
    public static void advance(int mode, int page) {
        ViewState viewState = sContext != null ? ViewState.getInstance(sContext) : null;
        // In two-page view the next view starts after the right page of the pair, e.g. if page 4's
        // right page is 5, next is 6; otherwise next is simply page + 1.
        int next = viewState != null && !viewState.isSinglePage() ? viewState.getRightPage(page) + 1 : page + 1;
        // Nothing is posted once next reaches the total page count.
        if (next < ViewerConfig.sTotalPage) {
            EventBus.post(new Pages.PageRef(next));
        }
    }

    public static void setRegion(Context context, String region) {
        remember(context);
        PreferenceStore.putString(context, KEY_REGION, region);
    }

    /**
     * The stored pronunciation if the book has it, else the book's default, else the one the book
     * has.
     */
    public static String getRegion(Context context) {
        remember(context);
        String stored = PreferenceStore.getString(context, KEY_REGION);
        // A stored region is used only if this book offers it, so a choice made for another book
        // is passed over here without being erased.
        if (isAvailable(stored)) {
            return stored;
        }
        String bookDefault = ViewerConfig.sDefaultPronunciation;
        if (isAvailable(bookDefault)) {
            // The book default is returned in upper case, since isAvailable accepted it in any
            // case.
            return bookDefault.toUpperCase(Locale.US);
        }
        // With no usable stored or default region, US when the book is US English, else GB.
        return ViewerConfig.sEnglishUs ? REGION_US : REGION_GB;
    }

    /**
     * The narration of page in the given view mode; the repeat track only in mode 2. In two-page
     * view a left page without narration takes the right page's.
     */
    public static PlaybackTarget getPlaybackTarget(Context context, int mode, int page) {
        remember(context);
        LObject pageObject = getPage(page);
        // Only a page that exists but has no audio borrows; a missing page stays missing.
        if (pageObject != null && pageObject.getChildObjects("audio").isEmpty()) {
            ViewState viewState = ViewState.getInstance(context);
            // Borrowing applies only when page is the left page of its pair, so a right page never
            // takes the left page's narration.
            if (!viewState.isSinglePage() && viewState.getLeftPage(page) == page) {
                LObject right = getPage(viewState.getRightPage(page));
                if (right != null) {
                    pageObject = right;
                }
            }
        }
        if (pageObject == null) {
            return new PlaybackTarget(null, null);
        }
        ArrayList<LObject> mains = new ArrayList<>();
        ArrayList<LObject> repeats = new ArrayList<>();
        for (LObject audio : pageObject.getChildObjects("audio")) {
            // Any type other than repeat, including none, counts as a main track.
            if (TYPE_REPEAT.equals(audio.getValue("type"))) {
                repeats.add(audio);
            } else {
                mains.add(audio);
            }
        }
        String mainPath = pathOf(selectObject(context, mains));
        // Outside mode 2 the repeat tracks are not looked at.
        String repeatPath = mode == 2 ? pathOf(selectObject(context, repeats)) : null;
        return new PlaybackTarget(mainPath, repeatPath);
    }

    private static String pathOf(LObject audio) {
        return audio != null ? new AudioClip(audio).path : null;
    }

    private static LObject getPage(int page) {
        LObject root = BookXml.getRoot();
        // A negative page or no book XML gives no page element.
        if (root == null || page < 0) {
            return null;
        }
        ArrayList<LObject> pages = root.getChildObjects("page");
        // A page past the page limit is locked: it has no narration to play.
        return page < pages.size() && page < ViewerConfig.getPageLimit() ? pages.get(page) : null;
    }

    private static boolean isAvailable(String region) {
        return REGION_US.equalsIgnoreCase(region) && ViewerConfig.sEnglishUs
                || REGION_GB.equalsIgnoreCase(region) && ViewerConfig.sUsesGbPronunciation;
    }

    private static void remember(Context context) {
        sContext = context.getApplicationContext();
    }
}
