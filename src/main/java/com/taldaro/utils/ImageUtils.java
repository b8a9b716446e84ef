/*
 * Reads the EXIF rotation of an image file and turns a bitmap by a given angle; the value from
 * getOrientation can be passed to rotate to show a photo upright.
 */
package com.taldaro.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Image orientation helpers: the EXIF rotation of a photo and turning a bitmap upright.
 */
public class ImageUtils {

    /** Clockwise rotation in degrees stored in the file's EXIF data; 0 when there is none. */
    public static int getOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Mirrored and transposed orientations also land here and count as 0.
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /** The bitmap turned clockwise by degrees; the same bitmap for 0 or a null bitmap. */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        // The modulo also catches 360 and 720; negative angles that are not multiples of 360 still
        // rotate, counter-clockwise.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The original is recycled once a new bitmap exists, so callers must use only the returned
        // one afterwards; the check keeps the result itself from being recycled.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
