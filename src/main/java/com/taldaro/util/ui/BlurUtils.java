/*
 * Blurs a bitmap by copying its pixels into an int array, running three horizontal-then-vertical
 * box passes over it with running sums, and writing the result into a new ARGB_8888 bitmap; the
 * input bitmap is only read.
 */
package com.taldaro.util.ui;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blur in plain Java: three box-blur passes in each direction, which comes close to a Gaussian
 * blur of the given radius.
 */
public class BlurUtils {

    private static final int PASSES = 3;

    /** A blurred copy of bitmap; null for a null bitmap. The radius is in pixels. */
    public static Bitmap blur(Context context, Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // A radius of 0 or less skips the passes and returns an unblurred copy.
        if (radius > 0) {
            // Each pass gets a third of the radius so the three together spread about as far.
            int passRadius = Math.max(1, radius / PASSES);
            int[] buffer = new int[pixels.length];
            for (int i = 0; i < PASSES; i++) {
                boxBlur(pixels, buffer, width, height, passRadius, true);
                // The horizontal pass writes into buffer and the vertical pass writes back, so
                // after each round the latest result is in pixels again.
                boxBlur(buffer, pixels, width, height, passRadius, false);
            }
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * One box-blur pass along rows (horizontal) or columns, from src into dst, with a running sum
     * per channel. Edge pixels are repeated past the border.
     */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int window = radius * 2 + 1;

        for (int line = 0; line < lines; line++) {
            // A row starts at line * width and moves by 1; a column starts at line itself and
            // moves by width.
            int start = horizontal ? line * width : line;
            int a = 0, r = 0, g = 0, b = 0;
            // The first window is centred on index 0 with negative indexes clamped to the first
            // pixel, so the edge pixel counts radius + 1 times.
            for (int k = -radius; k <= radius; k++) {
                int p = src[start + clampIndex(k, length) * step];
                // The unsigned shift keeps alpha in 0..255; a signed shift would make alpha above
                // 127 negative.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Each channel sum is at most 255 times the window, so it fits an int; the
                // division truncates.
                dst[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

                // The window slides by dropping the pixel at i - radius and adding the one at i +
                // radius + 1, so the sums cover the window of the next pixel, clamped at the far
                // end just as at the start.
                int out = src[start + clampIndex(i - radius, length) * step];
                int in = src[start + clampIndex(i + radius + 1, length) * step];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clampIndex(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
