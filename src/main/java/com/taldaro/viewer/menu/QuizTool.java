/*
 * A button that shows the quiz check state of the current page and slides between a shown and a
 * hidden y above the layout bottom. MainMenuAnimator drives it: scheduleShow sets the positions,
 * selectPage switches pages, and slideIn or slideOut move it with the menu state number as
 * slideMode. Per-page states live in checkStates, and the state last applied is kept in the view
 * tag as a fallback; clicks and bus events update both.
 */
package com.taldaro.viewer.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.AppCompatButton;

import com.squareup.otto.Subscribe;

import com.taldaro.event.EventBus;
import com.taldaro.common.util.AppUtils;
import com.taldaro.viewer.R;
import com.taldaro.viewer.ViewerConfig;
import com.taldaro.viewer.model.Commands;
import com.taldaro.viewer.page.PageUtils;
import com.taldaro.viewer.page.ViewState;
import com.zalrolix.util2.SoundPlayer;

public class QuizTool extends AppCompatButton implements View.OnClickListener {

    private static final int SLIDE_DURATION_MS = 280;

    private ViewState pageState;
    /**
     * Check state for each page index, filled by clicks and by the Checkable and CheckState
     * events.
     */
    private SparseArray<Integer> checkStates;
    /**
     * Menu state passed by the last slideIn or slideOut; selectPage slides on its own only in 1 or
     * 4.
     */
    private int slideMode = 1;
    private int currentPage = 0;
    /**
     * Whether the button should be showing. hide and showAt read it to settle races with the 280
     * ms animations.
     */
    private boolean visible;
    /**
     * False until showAt first runs; before that, slideIn keeps the view INVISIBLE because its y
     * has not been computed yet.
     */
    private boolean positioned;
    private float shownY;
    private float hiddenY;

    public QuizTool(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        pageState = ViewState.getInstance(context);
        checkStates = new SparseArray<>();
    }

    /**
     * The page's stored value comes first, then an Integer tag. Returns -1 when neither exists.
     */
    private int getCheckState(final int page) {
        final Object tag = getTag();
        if (checkStates != null && checkStates.get(page) != null) {
            return checkStates.get(page);
        } else {
            return tag != null && tag instanceof Integer ? (int) tag : -1;
        }
    }

    /**
     * Delayed end of slideOut; a slideIn in between sets visible and so keeps the view.
     */
    private void hide() {
        if (!visible) {
            setVisibility(View.GONE);
        }
    }

    private void applyPosition() {
        setY(visible ? shownY : hiddenY);
    }

    /**
     * Example: anchor 2000, height 100, margin 16 and 8 dp as 24 px give hiddenY 1860 and shownY
     * 1730, or 1760 in blind mode. If an earlier slideIn left the view INVISIBLE, it is made
     * VISIBLE here and its y is applied again after 120 ms.
     */
    private void showAt(int anchorY) {
        positioned = true;
        hiddenY = anchorY - getHeight()
                - getResources().getDimension(R.dimen.menu_margin)
                - AppUtils.dpToPx(getContext(), 8);

        shownY = hiddenY - (ViewerConfig.sBlindMode ? getHeight() : getHeight() * 1.3f);
        setY(visible ? shownY : hiddenY);
        if (getVisibility() == View.INVISIBLE && visible) {
            setVisibility(View.VISIBLE);
            postInvalidate();
            postDelayed(() -> applyPosition(), 120);
        }
    }

    private void saveCheckState(final int page, final int state) {
        if (checkStates != null) {
            checkStates.put(page, state);
        }
    }

    /**
     * States 2 and 3 show the uncheck look and 1 the check look. Any other value, such as -1,
     * leaves the look alone but is still stored in the tag.
     */
    private void setCheckState(final int state) {
        switch (state) {
            case 2:
            case 3:
                setBackgroundResource(R.drawable.quiz_uncheck_background);
                setText(R.string.quiz_uncheck);
                break;
            case 1:
                setBackgroundResource(R.drawable.quiz_check_background);
                setText(R.string.quiz_check);
                break;
        }
        setTag(state);
    }

    /**
     * The view becomes GONE after the 280 ms slide, unless a slideIn came in the meantime. Before
     * that it stays VISIBLE while moving to hiddenY.
     */
    public void slideOut(final int animationType) {
        slideMode = animationType;
        visible = false;
        animate()
                .y(hiddenY)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(SLIDE_DURATION_MS);
        postDelayed(() -> hide(), SLIDE_DURATION_MS);
    }

    public boolean hasContent(final int page) {
        if (pageState.isSinglePage()) {
            // The page number passed on is page + 1. In spread view, a check on either the left or
            // the right page counts.
            return PageUtils.isChecked(page + 1);
        } else {
            final int left = pageState.getLeftPage(page);
            final int right = pageState.getRightPage(page + 1);
            return PageUtils.isChecked(left + 1) || PageUtils.isChecked(right + 1);
        }
    }

    public void scheduleShow(final int left, final int top, final int right, final int bottom) {
        // Only bottom is used, and the positions are computed 720 ms later.
        postDelayed(() -> showAt(bottom), 720);
    }

    public void selectPage(final int page) {
        currentPage = page;
        // Slides happen on their own only when the menu is closed (1) or in half read (4); in
        // other modes the button stays where it is. The page's stored look is applied in every
        // mode.
        if (slideMode == 1 || slideMode == 4) {
            if (hasContent(page)) {
                slideIn(slideMode);
            } else {
                slideOut(slideMode);
            }
        }
        setCheckState(getCheckState(page));
    }

    public void slideIn(final int animationType) {
        slideMode = animationType;
        visible = true;
        setVisibility(positioned ? View.VISIBLE : View.INVISIBLE);
        animate()
                .y(shownY)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(SLIDE_DURATION_MS);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.register(this);
    }

    @Override
    public void onClick(final View view) {
        // Clicking flips the state: 1 goes to 2 with a sound and QuizChecked, and 2 or 3 goes to 1
        // with TryAgain. Any other value, including -1, does nothing.
        switch (getCheckState(currentPage)) {
            case 1:
                setCheckState(2);
                saveCheckState(currentPage, 2);
                SoundPlayer.playSound(getContext(), R.raw.check_sound);
                EventBus.post(new Commands.QuizChecked());
                break;
            case 2:
            case 3:
                setCheckState(1);
                saveCheckState(currentPage, 1);
                EventBus.post(new Commands.TryAgain());
                break;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.unregister(this);
    }

    @Subscribe
    public void onSetCheckable(final Commands.Checkable checkable) {
        // Marks the current page checkable, stored and shown as state 1.
        saveCheckState(currentPage, 1);
        setCheckState(1);
    }

    @Subscribe
    public void onUpdateCheckState(final Commands.CheckState state) {
        // Stores end as the state of page start; the look changes only if that page is on screen.
        saveCheckState(state.start, state.end);
        if (pageState != null && pageState.isShowing(state.start)) {
            setCheckState(state.end);
        }
    }
}
