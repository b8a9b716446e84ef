/*
 * Decodes image files into bitmaps whose sides fit a size cap, optionally rotated through
 * ImageUtils, and fetches bitmaps over HTTP with a drawable resource as fallback. decodeFile
 * passes a cap of 2000 pixels to decodeScaledFile. decodeScaledFile first reads only the image
 * bounds, picks a power-of-two sample size from them with calculateInSampleSize, and then decodes
 * the pixels.
 */
package com.zalrolix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

import com.taldaro.utils.ImageUtils;

public class BitmapLoader {

    private static final int DEFAULT_MAX_SIZE = 2000;

    public static Bitmap decodeFile(String filepath, boolean rotated) {
        return decodeScaledFile(filepath, rotated, DEFAULT_MAX_SIZE);
    }

    public static Bitmap decodeScaledFile(String filepath, boolean rotated, int maxSize) {
        Bitmap bitmap;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass fills outWidth and outHeight without allocating pixels, and
        // calculateInSampleSize reads those two fields, so it must run first.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, options);

        options.inSampleSize = calculateInSampleSize(options, maxSize);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        bitmap = BitmapFactory.decodeFile(filepath, options);

        if (rotated) {
            int orientation = ImageUtils.getOrientation(filepath);
            bitmap = ImageUtils.rotate(bitmap, orientation);
        }

        return bitmap;
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int maxSize) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Keeps doubling until both sides, after integer division, fit the cap. Example with a
        // 5000x3000 image and a cap of 2000: 1 gives 5000 and 2 gives 2500, both too large, so the
        // loop stops at 4, which gives 1250x750.
        while (height / inSampleSize > maxSize || width / inSampleSize > maxSize) {
            inSampleSize *= 2;
        }

        return inSampleSize;
    }

    /**
     * An empty or null url, an IOException, or a body that decodes to null all fall through to
     * DrawableUtils.decodeResource with fallbackResId.
     */
    public static Bitmap loadBitmapFromUrl(Context context, String url, int fallbackResId) {
        Bitmap result = null;

        if (!TextUtils.isEmpty(url)) {
            HttpURLConnection connection = null;
            InputStream input = null;

            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(true);
                connection.setDoInput(true);
                connection.connect();

                input = connection.getInputStream();
                result = BitmapFactory.decodeStream(input);

            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                // Runs in finally, so the connection and the stream are closed whether the decode
                // succeeded or threw.
                IOUtils.close(connection);
                IOUtils.closeQuietly(input);
            }
        }

        return (result != null) ? result : DrawableUtils.decodeResource(context, fallbackResId);
    }
}
