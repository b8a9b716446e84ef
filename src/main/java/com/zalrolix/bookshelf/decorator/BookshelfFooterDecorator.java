/*
 * Slides a bottom-anchored view off screen while content scrolls down and brings it back when
 * content scrolls up, working as a CoordinatorLayout behavior for vertical nested scrolls.
 * onNestedPreScroll adds up the scroll distance in one direction and calls hide or show once a
 * threshold is passed. Each of those runs a 200 ms translation animation. The animator listeners
 * update the shared animState field, which canHide and canShow read to tell whether the view is
 * already gone, leaving or arriving, so repeated scroll events do not restart an animation.
 */
package com.zalrolix.bookshelf.decorator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

public class BookshelfFooterDecorator extends CoordinatorLayout.Behavior<View> {

    private static final int STATE_IDLE = 0;
    private static final int STATE_HIDING = 1;
    private static final int STATE_SHOWING = 2;

    private static final Interpolator interpolator = new FastOutSlowInInterpolator();

    private int animState = STATE_IDLE;
    private int scrollOffset;


    /**
     * The (Context, AttributeSet) constructor lets the behavior be named in layout XML, where
     * CoordinatorLayout creates it by reflection.
     */
    public BookshelfFooterDecorator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns true when the view is already leaving or gone: visible but mid-hide, or not visible
     * and not being shown. onNestedPreScroll hides only when this is false.
     */
    private boolean canHide(final View child) {
        return child.getVisibility() == View.VISIBLE
                ? animState == STATE_HIDING
                : animState != STATE_SHOWING;
    }

    /**
     * Returns true when the view is already arriving or present: not visible but mid-show, or
     * visible and not mid-hide. onNestedPreScroll shows only when this is false.
     */
    private boolean canShow(final View child) {
        return child.getVisibility() != View.VISIBLE
                ? animState == STATE_SHOWING
                : animState != STATE_HIDING;
    }

    private void hide(final View view) {
        // Cancelling first stops a running show, so the two animations never compete for
        // translationY.
        view.animate().cancel();
        view.animate()
                .translationY(view.getHeight())
                .setInterpolator(interpolator)
                .setDuration(200L)
                .setListener(new AnimatorListenerAdapter() {

                    // Set when this hide is interrupted. The end callback also runs after a
                    // cancel, and this flag stops an interrupted hide from making the view
                    // invisible.
                    private boolean cancelled = false;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        cancelled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animState = STATE_IDLE;
                        if (!cancelled) {
                            view.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        animState = STATE_HIDING;
                        cancelled = false;
                        // Forces visibility so the slide-out is drawn even if the view was not
                        // visible when the hide began.
                        view.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void show(final View view) {
        view.animate().cancel();
        view.animate()
                .translationY(0.0f)
                .setInterpolator(interpolator)
                .setDuration(200L)
                .setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animState = STATE_IDLE;
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        animState = STATE_SHOWING;
                        view.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed) {
        // Reset the accumulated offset when the scroll direction reverses
        if ((dy > 0 && scrollOffset < 0)
                || (dy < 0 && scrollOffset > 0)) {
            scrollOffset = 0;
        }
        // Example with a 56 px view: dy 30 and then 30 gives 60, which is above the height, so
        // hide runs. A following dy of -5 resets the offset to 0 and then makes it -5, which is
        // below zero, so show runs. consumed is never written, so the list still scrolls the full
        // dy.
        scrollOffset += dy;

        if (scrollOffset > child.getHeight() && !canHide(child)) {
            hide(child);
        } else if (scrollOffset < 0 && !canShow(child)) {
            show(child);
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {
        // Accepting only vertical scrolls means onNestedPreScroll is called only for them.
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }
}
