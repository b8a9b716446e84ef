/*
 * The setters clamp their value and request a redraw. onSizeChanged computes square, centred
 * bounds, and onDraw draws the layers in order. While spinning, onDraw advances the angle by the
 * time elapsed and schedules the next frame.
 */
package com.zalrolix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress view. Progress and secondary progress are angles from 0 to 360, drawn
 * clockwise from the top over a faint full rim. While spinning, a short arc turns around the rim
 * until stopSpinning is called.
 */
public class ProgressWheel extends View {

    /**
     * ARGB colours; the 0x33 alpha gives the rim its faint look.
     */
    private static final int RIM_COLOR = 0x33000000;
    private static final int BAR_COLOR = 0xFFFF9800;
    private static final int SECONDARY_COLOR = 0xFFBDBDBD;
    /**
     * Converted to pixels in init: a density of 2 gives 6 px.
     */
    private static final float BAR_WIDTH_DP = 3f;
    /**
     * The spinning arc covers a quarter of the circle.
     */
    private static final float SPIN_ARC = 90f;
    /**
     * 0.36 degrees per millisecond is one full turn per second.
     */
    private static final float SPIN_DEGREES_PER_MS = 0.36f;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    private int progress;
    private int secondaryProgress;
    private boolean spinning;
    private float spinAngle;
    private long lastSpinTime;

    public ProgressWheel(Context context) {
        super(context);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // All three paints share one stroke width, so the arcs overlap exactly.
        float barWidth = BAR_WIDTH_DP * getResources().getDisplayMetrics().density;
        setupPaint(rimPaint, RIM_COLOR, barWidth);
        setupPaint(barPaint, BAR_COLOR, barWidth);
        setupPaint(secondaryPaint, SECONDARY_COLOR, barWidth);
    }

    private static void setupPaint(Paint paint, int color, float width) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        // BUTT caps end each stroke exactly at its arc's angles.
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    private static int clampAngle(int angle) {
        // Example: 400 becomes 360 and -5 becomes 0.
        return Math.max(0, Math.min(360, angle));
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = clampAngle(progress);
        // postInvalidate lets the setter be called off the main thread.
        postInvalidate();
    }

    public void setSecondaryProgress(int secondaryProgress) {
        this.secondaryProgress = clampAngle(secondaryProgress);
        postInvalidate();
    }

    public void startSpinning() {
        // The guard keeps a repeated call from resetting the timer mid-spin.
        if (!spinning) {
            spinning = true;
            // Starting the clock now keeps the first frame from jumping by the time since the last
            // spin.
            lastSpinTime = SystemClock.uptimeMillis();
            postInvalidate();
        }
    }

    public void stopSpinning() {
        // The next draw skips the arc and stops requesting frames.
        spinning = false;
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Insetting by half the stroke width keeps the stroke's outer edge inside the view.
        float inset = rimPaint.getStrokeWidth() / 2f;
        float left = getPaddingLeft() + inset;
        float top = getPaddingTop() + inset;
        float right = w - getPaddingRight() - inset;
        float bottom = h - getPaddingBottom() - inset;
        // Keep the circle round and centred when the view is not square.
        float size = Math.min(right - left, bottom - top);
        // Example: 200×100 with no padding and a 6 px stroke gives left 3, right 197, top 3 and
        // bottom 97. That makes size 94 and bounds from 53 to 147 horizontally and 3 to 97
        // vertically.
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        bounds.set(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn first, so the secondary progress and the progress paint over it.
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        if (secondaryProgress > 0) {
            // -90 starts at twelve o'clock, since 0 degrees is three o'clock for drawArc.
            canvas.drawArc(bounds, -90, secondaryProgress, false, secondaryPaint);
        }
        if (progress > 0) {
            canvas.drawArc(bounds, -90, progress, false, barPaint);
        }
        if (spinning) {
            long now = SystemClock.uptimeMillis();
            // Advances by elapsed time, so the speed holds at any frame rate: a 16 ms frame moves
            // 5.76 degrees.
            spinAngle = (spinAngle + (now - lastSpinTime) * SPIN_DEGREES_PER_MS) % 360f;
            lastSpinTime = now;
            canvas.drawArc(bounds, spinAngle - 90, SPIN_ARC, false, barPaint);
            // Requests the next frame; the loop ends once spinning is false.
            postInvalidateOnAnimation();
        }
    }
}
