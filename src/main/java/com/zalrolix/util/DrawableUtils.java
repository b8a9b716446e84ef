/*
 * Two thin wrappers that turn a resource id into a Drawable or a decoded Bitmap.
 */
package com.zalrolix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class DrawableUtils {

    /** A drawable or colour resource as a Drawable. */
    public static Drawable getDrawable(Context context, int resId) {
        // ContextCompat chooses the right framework call for the device's API level, applying the
        // context's theme.
        return ContextCompat.getDrawable(context, resId);
    }

    /** A bitmap resource decoded; null when the resource is not a bitmap. */
    public static Bitmap decodeResource(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
