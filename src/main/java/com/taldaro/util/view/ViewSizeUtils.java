/*
 * Sets a view's layout width and height through its LayoutParams, optionally keeping the measured
 * aspect ratio.
 */
package com.taldaro.util.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Changes a view's layout size.
 */
public class ViewSizeUtils {

    /**
     * Sets the width and scales the height by the same factor, keeping the view's proportions.
     * The view must already be measured.
     */
    public static void resize(View view, int width) {
        // Multiplying before dividing keeps precision: a 200x100 view resized to width 300 gets
        // height 100 * 300 / 200 = 150. An unmeasured view has width 0, and this division then
        // throws ArithmeticException.
        int height = view.getHeight() * width / view.getWidth();
        resize(view, width, height);
    }

    public static void resize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    /** Sets the layout width only; -1 is MATCH_PARENT. */
    public static void setLayoutSize(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Skipping setLayoutParams when the width is unchanged avoids a needless layout request.
        if (params.width != width) {
            params.width = width;
            view.setLayoutParams(params);
        }
    }
}
