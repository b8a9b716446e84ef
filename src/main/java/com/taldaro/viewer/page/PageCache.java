/*
 * Decodes page images found through BookResources and keeps them in one LruCache keyed by page
 * number and sized in kilobytes. get first checks the book id from BookSession and empties the
 * cache if it has changed. It then either returns a cached image or decodes in two passes: first
 * the bounds only, then the image scaled down by a power of two.
 */
package com.taldaro.viewer.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decoded page images of the open book, kept within an eighth of the app's memory. Images are
 * decoded no larger than needed for the size they are drawn at.
 */
public class PageCache {
    private static PageCache sInstance;

    private final LruCache<Integer, Bitmap> cache;
    private String bookId;

    private PageCache() {
        // The budget is in kilobytes: a 256 MB heap limit gives 262144 / 8 = 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<Integer, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                // At least 1, so even a tiny bitmap counts against the budget.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public static synchronized PageCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PageCache();
        }
        return sInstance;
    }

    /**
     * The image of page, decoded for a reqWidth x reqHeight area; null when the book has no image
     * for the page or it cannot be decoded.
     */
    public Bitmap get(int page, int reqWidth, int reqHeight) {
        String current = BookSession.getBookId();
        // A null-safe comparison, so a change from null to an id, or back, also empties the cache.
        if (current == null ? bookId != null : !current.equals(bookId)) {
            cache.evictAll();
            bookId = current;
        }
        // The key is the page alone, so a cached image is returned whatever size is asked for; a
        // size change needs clear, as BookContainer.onSizeChanged does.
        Bitmap bitmap = cache.get(page);
        if (bitmap != null) {
            return bitmap;
        }
        File file = BookResources.getPageFile(page);
        if (file == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(file, options);
        int sample = 1;
        // The sample doubles while both sides stay at least the requested size. A 2000 x 3000
        // image asked for at 500 x 700 gives sample 4 and a 500 x 750 bitmap.
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        bitmap = decode(file, options);
        if (bitmap != null) {
            cache.put(page, bitmap);
        }
        return bitmap;
    }

    /**
     * Decoded from a stream the cache opens and closes itself.
     */
    private static Bitmap decode(File file, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    public void clear() {
        cache.evictAll();
    }
}
