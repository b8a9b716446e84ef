/*
 * Answers layout questions from the configuration's smallestScreenWidthDp, which is the same in
 * both orientations, so rotating never turns a tablet into a phone. All the phone-style checks
 * defer to isPhone and share its single threshold. Sizes come from the display's real metrics,
 * system bars included, or from the window's visible frame when an activity can be found behind
 * the context. The remaining helpers read the locale, the animator scale, the login token and a
 * PackageUtils check.
 */
package com.taldaro.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import com.taldaro.prefs.PreferenceStore;
import com.zalrolix.util2.PackageUtils;

import java.util.Locale;

/**
 * Device and display helpers. A tablet is a device whose smallest width is at least 600dp;
 * everything narrower is a phone and gets the compact layouts.
 */
public class AppUtils {

    /**
     * Compared with smallestScreenWidthDp, e.g. a device of 411dp by 731dp has 411 and counts as a
     * phone.
     */
    private static final int TABLET_MIN_WIDTH_DP = 600;

    /** Width of the read panel outside compact screens. */
    private static final int PANEL_WIDTH_DP = 480;

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    public static boolean isPhone(Context context) {
        return !isTablet(context);
    }

    public static boolean isPhoneLayout(Context context) {
        return isPhone(context);
    }

    public static boolean isCompactLayout(Context context) {
        return isPhone(context);
    }

    public static boolean isCompactScreen(Context context) {
        return isPhone(context);
    }

    public static boolean isSmallScreen(Context context) {
        return isPhone(context);
    }

    public static boolean isLargeScreen(Context context) {
        return isTablet(context);
    }

    /** Phones are held to the orientation each screen asks for. */
    public static boolean isOrientationLocked(Context context) {
        return isPhone(context);
    }

    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /** True when the current UI language is English. */
    public static boolean isEnglish(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Only the language is compared, so en-US and en-GB both count as English.
        return locale != null && "en".equals(locale.getLanguage());
    }

    /** The English UI uses the alternate (Latin) style. */
    public static boolean useAlternateStyle(Context context) {
        return isEnglish(context);
    }

    /** The reading note and history buttons are shown only in the host app. */
    public static boolean shouldHideButtons(Context context) {
        return !PackageUtils.isSpindleApp(context);
    }

    /** True when the user has switched animations off in the system settings. */
    public static boolean shouldSkipAnimation(Context context) {
        // The default of 1 applies when the setting was never written, so animations then count as
        // on.
        float scale = Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        // Only an exact 0 counts as off; a reduced scale such as 0.5 still animates.
        return scale == 0f;
    }

    public static boolean isNotLoggedIn(Context context) {
        // Only a missing token counts as logged out.
        return PreferenceStore.getLoginToken(context) == null;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel, e.g. 480dp at density 2.625 gives 1260px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** The read panel's width: a fixed width, but never wider than the screen. */
    public static int getPanelSize(Context context) {
        // E.g. on a screen 1080px wide at density 2.625, the 1260px panel is capped to 1080.
        return Math.min(dpToPx(context, PANEL_WIDTH_DP), getScreenWidth(context));
    }

    /** Full width of the display in pixels, system bars included. */
    public static int getScreenWidth(Context context) {
        return getRealMetrics(context).widthPixels;
    }

    /** Full height of the display in pixels, system bars included. */
    public static int getScreenHeight(Context context) {
        return getRealMetrics(context).heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    /**
     * Height of the part of the window not covered by system UI such as the soft keyboard.
     * Without an activity the full screen height is returned.
     */
    public static int getVisibleHeight(Context context) {
        Activity activity = findActivity(context);
        if (activity == null) {
            return getScreenHeight(context);
        }
        Rect rect = new Rect();
        // The visible frame excludes the areas covered by the status bar and the soft keyboard, so
        // it shrinks while the keyboard is up.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.height();
    }

    public static int getVisibleDisplayHeight(Context context) {
        return getVisibleHeight(context);
    }

    /** Hides the status and navigation bars; a swipe shows them for a moment. */
    public static void setImmersiveMode(Activity activity) {
        // The layout flags let content lie behind the hidden bars without shifting when they
        // reappear; the sticky flag hides the bars again after a swipe.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private static DisplayMetrics getRealMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics includes the system bar areas, unlike the display metrics from resources.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    private static int getSystemDimension(Context context, String name) {
        // Looks the dimension up by name in the platform's resources; a missing name gives 0
        // instead of throwing.
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    private static Activity findActivity(Context context) {
        // Unwraps wrapper contexts, e.g. a themed wrapper around an activity, until an activity is
        // found; reaching the application context ends the walk with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
