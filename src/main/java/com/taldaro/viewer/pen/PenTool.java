/*
 * Draws finger strokes in an overlay for the page shown when pen mode opens, and slides its two
 * controls in and out. set, driven by the menu state, opens the page on the first state 5 (loading
 * its stored strokes scaled to this view), swaps the controls between 5 and 6, and for any other
 * state slides both out and clears the page once the animation is over. onTouchEvent builds the
 * current stroke point by point; finishStroke moves it into strokes and paths and saves the whole
 * page. A size change saves at the old size and reloads at the new one.
 */
package com.taldaro.viewer.pen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.taldaro.common.util.AppUtils;
import com.taldaro.database.PenDatabase;
import com.taldaro.event.EventBus;
import com.taldaro.viewer.R;
import com.taldaro.viewer.ViewerConfig;
import com.taldaro.viewer.model.Strokes;
import com.taldaro.viewer.page.ViewState;

import java.util.ArrayList;

/**
 * Pen mode: an overlay over the page that takes the finger's strokes, with its two controls,
 * pen_close (leaves pen mode) and pen_open (brings pen_close back while drawing). States follow
 * MainMenu: 5 pen mode, 6 drawing (the first stroke posts {@link Strokes.Marker}, and the menu
 * answers with 6, which moves pen_close away), anything else closed. The strokes belong to the
 * page shown when pen mode opens and are saved after each stroke (the page-notes file, and its row
 * in PenDatabase).
 */
public class PenTool extends FrameLayout {
    public static final int ANIMATION_DURATION_MS = 320;
    private static final int MARKER_COLOR = 0xFFE53935;
    private static final int MARKER_WIDTH_DP = 4;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * strokes and paths run in parallel: each Path in paths is the drawable form of the Stroke at
     * the same index, and onDraw uses only paths.
     */
    private final ArrayList<Strokes.Stroke> strokes = new ArrayList<>();
    private final ArrayList<Path> paths = new ArrayList<>();
    private View closeButton;
    private View openButton;
    private CanvasStorage storage;
    private Path currentPath;
    /**
     * Points of the stroke under the finger; this list becomes the Stroke's point list in
     * finishStroke, and a fresh one starts on the next touch down.
     */
    private ArrayList<CanvasStorage.PathPoint> currentPoints;
    /**
     * Last state passed to set; it starts at 1, so touches are ignored and the controls stay
     * hidden until set(5).
     */
    private int mode = 1;
    /**
     * The page the strokes belong to; -1 while pen mode is closed.
     */
    private int page = -1;
    private float shownY;
    private float hiddenY;

    public PenTool(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setColor(MARKER_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The marker width is converted from dp to pixels, so the line looks the same on screens
        // of different density.
        paint.setStrokeWidth(AppUtils.dpToPx(context, MARKER_WIDTH_DP));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        closeButton = findViewById(R.id.pen_close);
        openButton = findViewById(R.id.pen_open);
        // Invisible rather than gone, so the controls are measured before they are first shown.
        closeButton.setVisibility(INVISIBLE);
        openButton.setVisibility(INVISIBLE);
        setVisibility(INVISIBLE);
    }

    /**
     * Controls rest menu_margin above the bottom edge b and hide below it.
     */
    public void positionViews(int l, int t, int r, int b) {
        // Both controls share the close button's height for one shown and one hidden position;
        // e.g. b = 1000, menu_margin 16 and height 48 give shownY 936 and hiddenY 1048.
        shownY = b - getResources().getDimension(R.dimen.menu_margin) - closeButton.getHeight();
        hiddenY = b + closeButton.getHeight();

        // The controls are placed directly, with no animation, where the current mode puts them.
        closeButton.setY(mode == 5 ? shownY : hiddenY);
        openButton.setY(mode == 6 ? shownY : hiddenY);
    }

    public void set(int state) {
        mode = state;
        switch (state) {
            case 5:
                // Only the first 5 opens: coming back to 5 from 6 keeps the same page and its
                // strokes, since page stays set until close.
                if (page < 0) {
                    open();
                }
                slideIn(closeButton);
                slideOut(openButton);
                break;

            case 6:
                slideOut(closeButton);
                slideIn(openButton);
                break;

            default:
                slideOut(closeButton);
                slideOut(openButton);
                // close runs after the slide-out and checks mode again, so reopening pen mode in
                // the meantime keeps the page.
                postDelayed(() -> close(), ANIMATION_DURATION_MS);
        }
    }

    private void open() {
        // The page is fixed here; turning pages while in pen mode does not change which page's
        // file the strokes go to.
        page = ViewState.getInstance(getContext()).getCurrentPage();
        storage = new CanvasStorage(ViewerConfig.getPageNotesDir());
        // Loads at the current view size; loadStrokes reads nothing while either dimension is 0.
        loadStrokes(getWidth(), getHeight());
        setVisibility(VISIBLE);
    }

    /**
     * Skipped if pen mode was opened again during the slide-out.
     */
    private void close() {
        if (mode == 5 || mode == 6) {
            return;
        }
        setVisibility(INVISIBLE);
        strokes.clear();
        paths.clear();
        currentPath = null;
        page = -1;
    }

    private void slideIn(View control) {
        control.setVisibility(VISIBLE);
        control.animate().y(shownY).setDuration(ANIMATION_DURATION_MS);
    }

    private void slideOut(View control) {
        control.animate().y(hiddenY).setDuration(ANIMATION_DURATION_MS);
        // The control is hidden only if it ended at hiddenY; if a slideIn moved it back in the
        // meantime, it stays visible.
        control.postDelayed(() -> {
            if (control.getY() == hiddenY) {
                control.setVisibility(INVISIBLE);
            }
        }, ANIMATION_DURATION_MS);
    }

    private void loadStrokes(int width, int height) {
        strokes.clear();
        paths.clear();
        // A zero size would make the load scale zero, so nothing is read until the view has a
        // size.
        if (width > 0 && height > 0) {
            strokes.addAll(storage.load(page, width, height));
            for (Strokes.Stroke stroke : strokes) {
                paths.add(toPath(stroke.points));
            }
        }
        invalidate();
    }

    /**
     * Strokes drawn at the old size are stored and read back at the new one.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Saving first stores the strokes with the size they were drawn at, so load can rescale
        // them; e.g. a point at x 600 on a 1200-wide view reads back at 300 when the view becomes
        // 600 wide.
        if (page >= 0 && oldw > 0 && oldh > 0) {
            storage.save(page, strokes, oldw, oldh);
            loadStrokes(w, h);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while closed lets touches reach the views under the overlay.
        if (page < 0 || (mode != 5 && mode != 6)) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a stroke started in mode 5 posts the marker; once the menu answers with 6,
                // later strokes post nothing.
                if (mode == 5) {
                    EventBus.post(new Strokes.Marker());
                }
                currentPoints = new ArrayList<>();
                currentPoints.add(new CanvasStorage.PathPoint(x, y));
                currentPath = toPath(currentPoints);
                break;

            case MotionEvent.ACTION_MOVE:
                if (currentPath != null) {
                    // The samples batched into this move are added first, in order, so a fast
                    // stroke keeps its shape instead of jumping from one move event to the next.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    addPoint(x, y);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel finishes and saves the stroke like a lift, rather than dropping it.
                if (currentPath != null) {
                    addPoint(x, y);
                    finishStroke();
                }
                break;

            default:
        }
        invalidate();
        return true;
    }

    private void addPoint(float x, float y) {
        currentPoints.add(new CanvasStorage.PathPoint(x, y));
        currentPath.lineTo(x, y);
    }

    private void finishStroke() {
        // The box starts inverted so the first point sets all four edges; the edges are then
        // floored and ceiled outward so the int box holds every point, e.g. x from 10.4 to 20.2
        // gives left 10 and right 21.
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (CanvasStorage.PathPoint point : currentPoints) {
            left = Math.min(left, point.x);
            top = Math.min(top, point.y);
            right = Math.max(right, point.x);
            bottom = Math.max(bottom, point.y);
        }
        strokes.add(new Strokes.Stroke((int) Math.floor(left), (int) Math.floor(top),
                (int) Math.ceil(right), (int) Math.ceil(bottom), currentPoints));
        paths.add(currentPath);
        currentPath = null;
        // The whole page is rewritten after each stroke at the current view size, and the file's
        // path is recorded for this book and page.
        storage.save(page, strokes, getWidth(), getHeight());
        PenDatabase.getInstance(getContext()).save(ViewerConfig.sBookId, page, storage.getFile(page).getPath());
    }

    /**
     * A single point gives a zero-length line, which the round cap draws as a dot.
     */
    private static Path toPath(ArrayList<CanvasStorage.PathPoint> points) {
        Path path = new Path();
        if (!points.isEmpty()) {
            path.moveTo(points.get(0).x, points.get(0).y);
            for (CanvasStorage.PathPoint point : points) {
                path.lineTo(point.x, point.y);
            }
        }
        return path;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Path path : paths) {
            canvas.drawPath(path, paint);
        }
        // The stroke in progress is drawn on top of the finished ones.
        if (currentPath != null) {
            canvas.drawPath(currentPath, paint);
        }
    }
}
