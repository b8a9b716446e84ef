/*
 * Draws a view of one or two pages from PageCache into the rectangle that computePageRect fits.
 * All turns take one path: gestures, clicks and bus requests end in turn, which either slides
 * through animateOffset and then commit, or commits at once. The slide lives in the shared
 * PagingState: drag and the animator write it, and onDraw reads it to place the neighbouring view
 * beside the current one. ViewState holds the current page, and only commit and the page requests
 * change it. notifyPageShown compares against the last announced pages, so repeated calls post
 * nothing new.
 */
package com.taldaro.viewer.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.squareup.otto.Subscribe;
import com.taldaro.event.EventBus;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.ViewerConfig;
import com.taldaro.viewer.events.DisplayEvent;
import com.taldaro.viewer.model.Pages;
import com.taldaro.viewer.model.Signals;
import com.taldaro.viewer.model.ViewerModels;
import com.taldaro.viewer.page.PageCache;
import com.taldaro.viewer.page.PageObjects;
import com.taldaro.viewer.page.PagingState;
import com.taldaro.viewer.page.ViewState;

/**
 * Shows the current page, or the current spread of two pages, fitted into the view, and turns
 * pages: by a swipe, a fling, a tap on the left or right quarter, or a {@link Pages.PageRef} on
 * the bus. With the paging animation on, the pages follow the finger and slide; off, they change
 * at once. Each time other pages come on screen it posts {@link Signals.PageShown} (count = pages on
 * screen, page = the first of them). Pages at or past ViewerConfig.getPageLimit() are never shown:
 * the first of them, if the book goes on, is turned to as a locked blank page
 * (ViewState.getLastPage), where the reading analysis puts up its prompt; a
 * {@link ViewerModels.Span} goes back to its start page.
 */
public class BookContainer extends FrameLayout {
    /**
     * Time for a slide of the full width; shorter slides take a proportional share of it in
     * animateOffset.
     */
    private static final long TURN_DURATION_MS = 300;
    /**
     * Share of the width at each side that counts as a tap zone. On a 1080 px view, taps left of
     * 270 go back and taps right of 810 go forward.
     */
    private static final float TAP_ZONE = 0.25f;

    private final Paint pagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint blankPaint = new Paint();
    private final Rect pageRect = new Rect();
    private final RectF drawRect = new RectF();
    private GestureDetector gestures;
    private ValueAnimator turnAnimator;
    /**
     * dragging marks a horizontal drag under way. flung marks that a fling already turned the
     * page, so the finger's lift must not settle the drag again.
     */
    private boolean dragging;
    private boolean flung;
    private int dragDirection;
    private float dragDistance;
    /**
     * Starts at -1 so the first notifyPageShown always posts, since no page shown is ever -1.
     */
    private int shownPage = -1;
    private int shownCount = -1;

    public BookContainer(Context context) {
        super(context);
        init(context);
    }

    public BookContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BookContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // FrameLayout skips onDraw by default, and the pages are drawn there, so drawing must be
        // switched on.
        setWillNotDraw(false);
        blankPaint.setColor(Color.WHITE);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch ends a running slide at once. end() runs the end listener, so a
                // pending turn still commits before the new gesture starts.
                if (turnAnimator != null) {
                    turnAnimator.end();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Without a start event the movement counts as zero.
                float dx = e1 != null ? e2.getX() - e1.getX() : 0;
                float dy = e1 != null ? e2.getY() - e1.getY() : 0;
                // A drag starts only when it is mostly horizontal; once it has started, vertical
                // movement no longer stops it.
                if (!dragging && Math.abs(dx) <= Math.abs(dy)) {
                    return false;
                }
                drag(dx);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                // The fling turns the page by itself; flung keeps onTouchEvent from also calling
                // settleDrag when the finger lifts.
                flung = true;
                dragging = false;
                turn(velocityX < 0 ? 1 : -1);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Page objects get the tap before the tap zones, so an object near an edge opens
                // instead of turning the page.
                if (openObject(e.getX(), e.getY())) {
                    return true;
                }
                if (e.getX() < getWidth() * TAP_ZONE) {
                    turn(-1);
                } else if (e.getX() > getWidth() * (1 - TAP_ZONE)) {
                    // The right quarter goes through performClick, the same path an accessibility
                    // click takes.
                    performClick();
                } else {
                    EventBus.post(new DisplayEvent.ImmersiveModeEnable());
                }
                return true;
            }
        });
    }

    /**
     * A click on the book (a tap on its right quarter, or a click from an accessibility service)
     * turns to the next view.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        turn(1);
        return true;
    }

    /**
     * ViewerConfig.PAGING_ANIMATION_ON or PAGING_ANIMATION_OFF.
     */
    public void setPagingAnimation(int animation) {
        ViewerConfig.setPagingMode(animation);
        // Turning the animation off in the middle of a slide drops the slide, so no half-moved
        // pages stay drawn.
        if (!ViewerConfig.isPagingAnimation()) {
            cancelTurn();
        }
    }

    /**
     * After a configuration or pages-per-view change: drops any turn, puts the current page back on
     * a spread boundary and lays the pages out again.
     */
    public void relayout() {
        cancelTurn();
        ViewState state = ViewState.getInstance(getContext());
        // Setting the page to itself snaps it to the left page of a spread under the new page
        // count.
        state.setCurrentPage(state.getCurrentPage());
        requestLayout();
        invalidate();
        // Deferred to a later turn of the UI thread rather than run inside relayout.
        post(this::notifyPageShown);
    }

    /**
     * A turn still under way is dropped, so the page saved on pause is the one on screen.
     */
    public void pause() {
        cancelTurn();
    }

    public void resume() {
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The turn is cancelled before unregistering, so no animator keeps updating a detached
        // view.
        cancelTurn();
        EventBus.unregister(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ViewState state = ViewState.getInstance(getContext());
        // The size is stored before the page is set again, because the page count, and so the
        // spread snapping, depends on whether the view is wider than tall.
        state.setScreenSize(w, h);
        state.setCurrentPage(state.getCurrentPage());
        // The cached bitmaps were decoded for the old page size, so they are dropped and decoded
        // again on the next draw.
        PageCache.getInstance(getContext()).clear();
        computePageRect(w, h, state.getPagePerView());
        int orientation = w > h ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        PageLayout.setDisplaySize(w, h);
        PageLayout.setLayoutMetrics(orientation, h, w, pageRect.left, pageRect.top, w);
        post(this::notifyPageShown);
    }

    /**
     * The first page's place: count pages of the book's proportions side by side, as large as fit,
     * centred.
     */
    private void computePageRect(int w, int h, int count) {
        // The book's page size comes from PageLayout when it is set; otherwise a page is taken to
        // fill its share of the view.
        int bookWidth = PageLayout.sScreenWidth > 0 ? PageLayout.sScreenWidth : Math.max(1, w / count);
        int bookHeight = PageLayout.sScreenHeight > 0 ? PageLayout.sScreenHeight : Math.max(1, h);
        // Example: a 768 x 1024 book page, a 2048 x 1536 view and two pages give scale =
        // min(2048/1536, 1536/1024) = 1.333. Each page is then 1024 x 1365, with left 0 and top
        // 85. pageRect holds only the first page; the next one sits one width to its right.
        float scale = Math.min((float) w / (bookWidth * count), (float) h / bookHeight);
        int pageWidth = Math.round(bookWidth * scale);
        int pageHeight = Math.round(bookHeight * scale);
        int left = (w - pageWidth * count) / 2;
        int top = (h - pageHeight) / 2;
        pageRect.set(left, top, left + pageWidth, top + pageHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first. The lift is handled here because the gesture
        // listener has no callback for the end of a scroll.
        boolean handled = gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // On lift, a drag that was not flung decides between a turn and a spring back.
            if (dragging && !flung) {
                settleDrag();
            }
            dragging = false;
            flung = false;
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = ViewState.getInstance(getContext()).getPagePerView();
        // The rectangle is worked out again each frame from the current page count, so it never
        // lags behind a change in ViewState.
        computePageRect(getWidth(), getHeight(), count);
        int first = getFirstShown();
        float offset = PagingState.getOffset();
        drawView(canvas, first, count, offset);
        // A negative offset means the view is moving left, so the next view is drawn one width to
        // its right. For example, offset -300 on a 1080 px view puts the next view at 780. A
        // positive offset draws the previous view at offset minus the width.
        if (offset < 0) {
            drawView(canvas, first + count, count, offset + getWidth());
        } else if (offset > 0) {
            drawView(canvas, first - count, count, offset - getWidth());
        }
    }

    private void drawView(Canvas canvas, int first, int count, float dx) {
        for (int i = 0; i < count; i++) {
            int page = first + i;
            // Pages before 0 or past the last page one can turn to are left undrawn.
            if (!isAvailable(page)) {
                continue;
            }
            drawRect.set(pageRect);
            drawRect.offset(dx + i * pageRect.width(), 0);
            // Pages at or past the limit get no image, so the locked page is drawn as plain white;
            // a missing or undecodable image is drawn the same way.
            Bitmap bitmap = page < ViewerConfig.getPageLimit()
                    ? PageCache.getInstance(getContext()).get(page, pageRect.width(), pageRect.height()) : null;
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, drawRect, pagePaint);
            } else {
                canvas.drawRect(drawRect, blankPaint);
            }
        }
    }

    /**
     * A tap on an object of a page on screen opens it (PageObjects) rather than turning the page;
     * a locked page has none.
     */
    private boolean openObject(float x, float y) {
        int count = ViewState.getInstance(getContext()).getPagePerView();
        computePageRect(getWidth(), getHeight(), count);
        // The index of the page under x. With pageRect.left 0 and a width of 1024, x = 1500 gives
        // index 1, the right page, at 0.46 of its width.
        int index = (int) Math.floor((x - pageRect.left) / pageRect.width());
        // Taps beyond the pages, above or below them, or past the page count open nothing.
        if (pageRect.isEmpty() || index < 0 || index >= count || y < pageRect.top || y > pageRect.bottom
                || getFirstShown() + index >= ViewerConfig.getPageLimit()) {
            return false;
        }
        return PageObjects.open(getContext(), getFirstShown() + index,
                (x - pageRect.left) / pageRect.width() - index, (y - pageRect.top) / pageRect.height());
    }

    private boolean isAvailable(int page) {
        return page >= 0 && page <= ViewState.getLastPage();
    }

    private int getFirstShown() {
        ViewState state = ViewState.getInstance(getContext());
        return state.getLeftPage(state.getCurrentPage());
    }

    private boolean canTurn(int direction) {
        int count = ViewState.getInstance(getContext()).getPagePerView();
        // A turn is possible when the first page of the target view exists; in two-page view, a
        // forward turn from page 4 checks page 6.
        return direction != 0 && isAvailable(getFirstShown() + direction * count);
    }

    private void drag(float dx) {
        dragging = true;
        dragDistance = dx;
        // Moving the finger left (dx < 0) drags towards the next view.
        dragDirection = dx < 0 ? 1 : -1;
        if (ViewerConfig.isPagingAnimation()) {
            // Towards a missing page the pages stay put.
            boolean possible = canTurn(dragDirection);
            PagingState.start(possible ? dragDirection : 0);
            // dx is measured from the gesture's first touch, so the offset equals the whole
            // distance the finger has moved.
            PagingState.setOffset(possible ? dx : 0);
            invalidate();
        }
    }

    /**
     * A drag over a quarter of the width turns the page; a shorter one springs back.
     */
    private void settleDrag() {
        // On a 1080 px view the threshold is 270 px.
        if (Math.abs(dragDistance) > getWidth() / 4f) {
            turn(dragDirection);
        } else {
            springBack();
        }
    }

    private void turn(int direction) {
        if (!canTurn(direction)) {
            springBack();
            return;
        }
        // With no width there is nothing to slide, so the turn commits at once.
        if (ViewerConfig.isPagingAnimation() && getWidth() > 0) {
            PagingState.start(direction);
            // A forward turn slides the pages a full width to the left; the view only changes when
            // the slide ends, in commit.
            animateOffset(-direction * getWidth(), () -> commit(direction));
        } else {
            commit(direction);
        }
    }

    private void springBack() {
        // An offset of 0 needs no animation; cancelTurn still clears the direction that drag may
        // have set.
        if (ViewerConfig.isPagingAnimation() && PagingState.getOffset() != 0) {
            animateOffset(0, this::cancelTurn);
        } else {
            cancelTurn();
        }
    }

    private void commit(int direction) {
        ViewState state = ViewState.getInstance(getContext());
        // The target is taken from the view still showing, before the state resets; ViewState
        // clamps it to the pages one can turn to.
        int target = getFirstShown() + direction * state.getPagePerView();
        // The finished animator is just dropped, so onDown and cancelTurn later find nothing to
        // end.
        turnAnimator = null;
        PagingState.reset();
        state.setCurrentPage(target);
        invalidate();
        notifyPageShown();
    }

    private void animateOffset(float to, final Runnable onEnd) {
        if (turnAnimator != null) {
            // Listeners are removed before cancel, because cancel runs onAnimationEnd, which would
            // otherwise commit or reset the slide being replaced.
            turnAnimator.removeAllListeners();
            turnAnimator.cancel();
        }
        float from = PagingState.getOffset();
        // Duration grows with distance: a 750 px slide on a 1000 px view takes 300 * 750 / 1000 =
        // 225 ms, and never less than 1 ms.
        long duration = Math.max(1, (long) (TURN_DURATION_MS * Math.abs(to - from) / Math.max(1, getWidth())));
        turnAnimator = ValueAnimator.ofFloat(from, to);
        turnAnimator.setDuration(duration);
        turnAnimator.addUpdateListener(animation -> {
            PagingState.setOffset((Float) animation.getAnimatedValue());
            invalidate();
        });
        turnAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onEnd.run();
            }
        });
        turnAnimator.start();
    }

    private void cancelTurn() {
        if (turnAnimator != null) {
            // The listeners are removed here too, so a cancelled turn never commits.
            turnAnimator.removeAllListeners();
            turnAnimator.cancel();
            turnAnimator = null;
        }
        PagingState.reset();
        invalidate();
    }

    /**
     * Goes straight to the view holding page; one view forward or back slides when the paging
     * animation is on.
     */
    @Subscribe
    public void onPageRequested(Pages.PageRef ref) {
        // Pages outside 0 to the last page one can turn to are ignored.
        if (!isAvailable(ref.page)) {
            return;
        }
        ViewState state = ViewState.getInstance(getContext());
        int first = getFirstShown();
        int target = state.getLeftPage(ref.page);
        int count = state.getPagePerView();
        // Neighbouring views slide through turn. With pages 4 and 5 showing, a request for page 7
        // gives target 6 and a forward turn, while page 11 jumps straight to 10.
        if (target == first + count || target == first - count) {
            turn(target > first ? 1 : -1);
        } else if (target != first) {
            cancelTurn();
            state.setCurrentPage(target);
            notifyPageShown();
        }
    }

    /**
     * Back to the view holding span.start (the prompts past the page limit post Span(0, -1)).
     */
    @Subscribe
    public void onSpanRequested(ViewerModels.Span span) {
        // Only start is used, so Span(0, -1) returns to the cover.
        onPageRequested(new Pages.PageRef(span.start));
    }

    /**
     * Posts PageShown when the pages on screen differ from the ones last announced.
     */
    private void notifyPageShown() {
        ViewState state = ViewState.getInstance(getContext());
        int first = getFirstShown();
        // Two pages are announced only when the right page exists, so a book that ends on a left
        // page has a last view with a count of 1.
        int count = !state.isSinglePage() && isAvailable(first + 1) ? 2 : 1;
        if (first != shownPage || count != shownCount) {
            shownPage = first;
            shownCount = count;
            EventBus.post(new Signals.PageShown(count, first));
        }
    }
}
