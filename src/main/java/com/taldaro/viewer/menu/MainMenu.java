/*
 * Runs the viewer's floating menu as a six-state machine held in menuState. Each click, back
 * press, touch or bus event picks the next state and calls the matching MainMenuAnimator method,
 * which keeps its own copy of the same state number. onFinishInflate must run first, since it
 * builds the animator and the dim handler and wires the child buttons to onClick. AutoDimHandler
 * fades and shrinks the whole view after a quiet spell; states that hold the menu open cancel its
 * timer, and every click restores opacity and scale. Bus events arrive only between attach and
 * detach.
 */
package com.taldaro.viewer.menu;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import com.taldaro.event.EventBus;
import com.taldaro.event.PermissionResult;
import com.taldaro.common.util.AppUtils;
import com.taldaro.kit.network.NetworkUtils;
import com.taldaro.viewer.R;
import com.taldaro.viewer.ViewerConfig;
import com.taldaro.viewer.model.Downloads;
import com.taldaro.viewer.model.Signals;
import com.taldaro.viewer.model.States;
import com.taldaro.viewer.model.Strokes;
import com.taldaro.viewer.model.Wrappers;
import com.taldaro.viewer.dialog.WordDialogs;
import com.taldaro.viewer.page.ViewState;
import com.taldaro.viewer.read.ReadHelper;
import com.zalrolix.dialogs.MessageDialog;
import com.zalrolix.dialogs.TextDialog;
import com.zalrolix.util2.DebouncedClickListener;
import com.zalrolix.util2.PermissionUtils;
import com.zalrolix.payload.Codes;
import com.zalrolix.payload.Counts;
import com.zalrolix.payload.Words;

import java.lang.ref.WeakReference;

public class MainMenu extends FrameLayout implements View.OnClickListener {

    /**
     * Idle time in milliseconds before AutoDimHandler dims the menu; each restartTimer call counts
     * it again from zero.
     */
    private static final int HIDE_DELAY_MS = 4500;
    private static final int FADE_DURATION_MS = 480;
    /**
     * Alpha the menu fades to when dimmed; onClick animates it back to 1.
     */
    private static final float DIM_ALPHA = 0.25f;

    private MainMenuAnimator animator;
    private AutoDimHandler dimHandler;

    // 1 closed, 2 open, 3 read full, 4 read half, 5 pen, 6 drawing
    private int menuState = 1;
    /**
     * Y limit for touches that collapse full read mode: the layout bottom minus the
     * read_touch_limit dimension, set on the first layout or a changed one.
     */
    private int bottomLimitY;
    /**
     * Stays false until the first onLayout, so page events before then are ignored.
     */
    private boolean laidOut = false;
    /**
     * Portrait or landscape from the view's own size; the pen button checks it.
     */
    private int orientation;

    public MainMenu(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Tries full read mode with the screen size held by ViewState. Only if ReadHelper.canFit
     * accepts that size does the state become 3, with the dim timer cancelled so the reading
     * controls keep full opacity. Otherwise a toast is shown and the state stays as it was.
     */
    private void startReadOrWarn() {
        final int width = ViewState.getInstance(getContext()).getScreenWidth();
        final int height = ViewState.getInstance(getContext()).getScreenHeight();
        if (ReadHelper.canFit(getContext(), width, height)) {
            menuState = 3;
            animator.enterReadFull();
            dimHandler.removeMessages(0);
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.read_mode_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True while the menu is open, in full read, pen or drawing (2, 3, 5, 6); false when closed or
     * in half read (1, 4).
     */
    public boolean isMenuBusy() {
        return menuState == 2 || menuState == 5
                || menuState == 6 || menuState == 3;
    }

    /**
     * Steps back one level: full read drops to half read, an open menu closes, and pen or drawing
     * closes the pen. Closed and half read are left unchanged.
     */
    public void handleBack() {
        switch (menuState) {
            case 3:
                menuState = 4;
                animator.enterReadHalf();
                break;
            case 2:
                menuState = 1;
                animator.close();
                break;
            case 5:
            case 6:
                menuState = 1;
                animator.closePen();
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow, so the subscriber methods get events
        // only while attached.
        EventBus.register(this);
    }

    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        // The main button toggles the menu. An open menu closes and restarts the dim timer;
        // otherwise tablets go straight to full read mode, and phones open the menu with dimming
        // cancelled.
        if (id == R.id.main_button) {                // mainButton
            if (menuState == 2) {
                menuState = 1;
                animator.close();
                dimHandler.restartTimer();
            } else {
                if (AppUtils.isTablet(getContext())) {
                    startReadOrWarn();
                } else {
                    menuState = 2;
                    animator.open();
                    dimHandler.removeMessages(0);
                }
            }
        } else if (id == R.id.menu_online) {         // network
            // The word dialog opens only with a connection; without one a text dialog reports the
            // network as unavailable.
            if (NetworkUtils.isConnected(getContext())) {
                WordDialogs.show(getContext(), null);
            } else {
                TextDialog.TextDialogLauncher.showMessageRes(getContext(), R.string.network_unavailable);
            }
        } else if (id == R.id.menu_dictionary) {     // dictionary
            // The pause event is posted before the dictionary opens.
            EventBus.post(new States.PausedOnPurpose());
            WordDialogs.showDictionary(getContext());
        } else if (id == R.id.menu_pen) {            // pen
            // Pen mode needs portrait; in landscape a message dialog shows and is dismissed after
            // 2700 ms.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                menuState = 5;
                animator.openPen();
            } else {
                final MessageDialog dialog = new MessageDialog(getContext(), R.drawable.portrait_only_icon, R.string.portrait_only);
                dialog.show();
                dialog.dismissAfter(2700L);
            }
        } else if (id == R.id.menu_record) {         // mic
            // The NamedCount (carrying 5000) is posted only on API 23+ with RECORD_AUDIO not
            // granted. Devices below API 23 always take the PermissionResult.Granted branch.
            if (!PermissionUtils.hasPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                EventBus.post(new Counts.NamedCount(Manifest.permission.RECORD_AUDIO, 5000));
            } else {
                EventBus.post(new PermissionResult.Granted());
            }
        } else if (id == R.id.pen_close) {           // pen_close
            // Closing the pen returns to state 1 and restarts the dim timer, while pen_open
            // re-enters state 5 and cancels it.
            menuState = 1;
            animator.closePen();
            dimHandler.restartTimer();
        } else if (id == R.id.pen_open) {            // pen_open
            menuState = 5;
            animator.openPen();
            dimHandler.removeMessages(0);
        } else if (id == R.id.menu_read) {           // book
            startReadOrWarn();
        } else if (id == R.id.read_close) {          // read_close
            // Leaving read mode and half read (4) both restart dimming, while full read (3)
            // cancels it.
            menuState = 1;
            animator.closeRead();
            dimHandler.restartTimer();
        } else if (id == R.id.read_half) {           // read_half
            menuState = 4;
            animator.enterReadHalf();
            dimHandler.restartTimer();
        } else if (id == R.id.read_full) {           // read_full
            menuState = 3;
            animator.enterReadFull();
            dimHandler.removeMessages(0);
        } else if (id == R.id.toggle_button) {       // toggle button
            EventBus.post(new Codes.Pending());
        }

        /*
         * Reset button back to full opacity and scale
         */
        if (dimHandler != null && dimHandler.getAnimator() != null) {
            dimHandler.getAnimator().cancel();
        }
        setScaleX(1.0f);
        setScaleY(1.0f);
        animate().alpha(1.0f).setInterpolator(new AccelerateInterpolator()).setDuration(FADE_DURATION_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.unregister(this);
    }

    @Subscribe
    public void onDrawingStart(final Strokes.Marker marker) {
        // Drawing start moves pen mode (5) to drawing (6); in any other state the marker is
        // ignored.
        if (menuState == 5) {
            menuState = 6;
            animator.markPenDone();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The animator looks up child views by id in its constructor, so it is created here after
        // inflation rather than in this view's constructor.
        animator = new MainMenuAnimator(this);
        dimHandler = new AutoDimHandler(this, getContext());

        findViewById(R.id.main_button).setOnClickListener(this);
        findViewById(R.id.menu_online).setOnClickListener(this);
        findViewById(R.id.menu_dictionary).setOnClickListener(this);
        findViewById(R.id.menu_record).setOnClickListener(this);

        findViewById(R.id.menu_pen).setOnClickListener(this);
        findViewById(R.id.pen_close).setOnClickListener(this);
        findViewById(R.id.pen_open).setOnClickListener(this);

        findViewById(R.id.menu_read).setOnClickListener(this);
        findViewById(R.id.read_close).setOnClickListener(this);
        findViewById(R.id.read_half).setOnClickListener(this);
        findViewById(R.id.read_full).setOnClickListener(this);

        findViewById(R.id.toggle_button).setOnClickListener(this);

        // Phones get text labels on the toggle and main buttons; tablets keep the inflated text.
        if (!AppUtils.isTablet(getContext())) {
            ((TextView) findViewById(R.id.toggle_button)).setText(getContext().getResources().getText(R.string.toggle_label));
            ((TextView) findViewById(R.id.main_button)).setText(getContext().getResources().getText(R.string.menu_label));
        }

        // Auto-Dim
        if (!ViewerConfig.sBlindMode) {
            dimHandler.restartTimer();
        }

        // The words button uses a debounced listener instead of onClick, so it is handled apart
        // from the id chain there.
        findViewById(R.id.menu_words).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(final View v) {
                if (v.getId() == R.id.menu_words) {
                    EventBus.post(new Words.WordHolder());
                }
            }
        });
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // On the first layout and on any size or position change, the buttons are laid out,
        // bottomLimitY is set and the pivot is placed at x 0 and y bottom, so the dim scale
        // shrinks toward that point.
        if (changed || !laidOut) {
            animator.layoutButtons(left, top, right, bottom);
            bottomLimitY = (int) (bottom - getResources().getDimension(R.dimen.read_touch_limit));
            laidOut = true;
            setPivotX(0);
            setPivotY(bottom);
        }
        // Checked on every layout: a width greater than the height counts as landscape, so 1920 by
        // 1080 is landscape, while a square view is portrait.
        orientation = right - left > bottom - top ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    @Subscribe
    public void onLayoutInitialized(final Downloads.LayoutInitialized initialized) {
        // In blind mode a finished layout forces full read, unless the menu is already in full or
        // half read.
        if (ViewerConfig.sBlindMode && 3 != menuState && 4 != menuState) {
            menuState = 3;
            animator.enterReadFull();
        }
    }

    @Subscribe
    public void onPageChanged(final Signals.PageShown cursor) {
        // Ignored before the first layout, because the animator's button and quiz positions come
        // from layoutButtons.
        if (laidOut) {
            animator.setPage(cursor.page);
        }
    }

    @Subscribe
    public void onPagePerViewChanged(final Downloads.PagesPerViewChanged perView) {
        animator.setPagesPerView(perView.count);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // A press in full read with y smaller than bottomLimitY drops to half read and restarts
        // dimming; the event still goes on to FrameLayout.
        if (event.getAction() == MotionEvent.ACTION_DOWN
                && menuState == 3
                && event.getY() < bottomLimitY) {
            menuState = 4;
            animator.enterReadHalf();
            dimHandler.restartTimer();
        }
        return super.onTouchEvent(event);
    }

    @Subscribe
    public void onWordSearching(final Wrappers.WordSearching checked) {
        // While a word search is on, the toggle button is disabled and not clickable; it is
        // enabled again when the event says the search is off.
        findViewById(R.id.toggle_button).setClickable(!checked.enabled);
        findViewById(R.id.toggle_button).setEnabled(!checked.enabled);
    }

    /**
     * Delayed-message timer for auto dimming: message 0 fires HIDE_DELAY_MS after the last
     * restartTimer and animates the menu to DIM_ALPHA and dimScale. Callers cancel it with
     * removeMessages(0). The menu is held through a WeakReference, so a pending message keeps only
     * a weak reference to the view.
     */
    private static class AutoDimHandler extends Handler {

        private WeakReference<MainMenu> scaleTarget;
        /**
         * The running dim animation, kept so onClick can cancel it; it is cleared when the
         * animation ends.
         */
        private ViewPropertyAnimator animatorRef;
        private float dimScale;

        public AutoDimHandler(final MainMenu target, final Context context) {
            this.scaleTarget = new WeakReference<>(target);
            // Scale factor from a resource percentage; for example, 80 gives 0.8.
            this.dimScale = (float) context.getResources().getInteger(R.integer.dim_scale_percent) / 100;
        }

        public ViewPropertyAnimator getAnimator() {
            return animatorRef;
        }

        /**
         * Removing before sending leaves at most one pending dim message, so repeated calls push
         * the dim later instead of stacking.
         */
        public void restartTimer() {
            removeMessages(0);
            sendEmptyMessageDelayed(0, HIDE_DELAY_MS);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Skips the dim when the view has already been collected.
            if (scaleTarget != null && scaleTarget.get() != null) {
                animatorRef = scaleTarget.get().animate();
                animatorRef.setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(final Animator animation) {}

                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        animatorRef = null;
                    }

                    @Override
                    public void onAnimationCancel(final Animator animation) {}

                    @Override
                    public void onAnimationRepeat(final Animator animation) {}
                });
                animatorRef.alpha(DIM_ALPHA)
                    .scaleX(dimScale)
                    .scaleY(dimScale)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(FADE_DURATION_MS);
            }
        }
    }
}
