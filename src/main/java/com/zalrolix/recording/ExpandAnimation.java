/*
 * Animates a view's width and height together from their current size to one square target size,
 * and computes a bar width from a microphone amplitude. The recording screen uses both parts: it
 * computes a width, then builds a new animation on each tick. The constructor takes the start size
 * from the view when the animation is built, so each new animation continues from wherever the
 * last one left the view.
 */
package com.zalrolix.recording;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animation Class부터의 상속
 * 음성이 입력되는 동안, 결과물을 시각화 하기 위해 voice wave를 커졌다가 작아졌다 하도록 animation돌린다.
 */
public class ExpandAnimation extends Animation {
    /**
     * Scales the amplitude against 16000 as a whole percent, adds that share of max to base, then
     * caps the result at three quarters of max. Example: base 100, max 400, amplitude 8000 gives
     * 8000*100/16000 = 50, then 100 + 400*50/100 = 300, and min(300, 300) = 300. Integer division
     * truncates the percent first, so the width moves in steps of about max/100.
     */
    public static int computeBarWidth(int base, int max, int amplitude) {
        int maxAmplitude = 16000;
        int toWidth = base + max * (amplitude * 100 / maxAmplitude) / 100;
        return Math.min((int) (max * 0.75f), toWidth);
    }

    private float startHeight;
    private float startWidth;
    private float targetHeight;
    private float targetWidth;

    private View view;

    /**
     * The single target is used for both dimensions, so the view always ends square.
     */
    public ExpandAnimation(View v, float target, int duration) {
        startHeight = v.getHeight();
        startWidth = v.getWidth();
        targetHeight = target;
        targetWidth = target;
        view = v;
        setInterpolator(new AccelerateInterpolator());

        setDuration(duration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // interpolatedTime runs from 0 to 1 after the accelerate interpolator, so each dimension
        // goes from its start to its target and the cast truncates to whole pixels.
        params.height = (int) ((targetHeight - startHeight) * interpolatedTime + startHeight);
        params.width = (int) ((targetWidth - startWidth) * interpolatedTime + startWidth);
        // Changing the layout params alone does not resize the view; requestLayout makes the new
        // size apply on the next layout pass.
        view.requestLayout();
    }


}
