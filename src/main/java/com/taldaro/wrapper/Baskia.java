/*
 * Both kinds of load go through start, which shows the placeholder and stores the source the view
 * wants. They then go through decodeInBackground, which decodes on a shared pool and hands the
 * bitmap back through the main looper. The wanted map is the shared state: each background task
 * carries the source it was started for, and it sets its bitmap only if that is still the view's
 * wanted source. File sources are keyed as "file:" plus the absolute path, so they stay apart from
 * URL keys.
 */
package com.taldaro.wrapper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.zalrolix.util.BitmapLoader;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into ImageViews. The placeholder shows at once; the picture is decoded on a
 * background thread and set on the main thread, unless the view has been given another source
 * in the meantime (recycled list rows). Files may carry any extension (e.g. ".ipf") as long as
 * BitmapFactory can decode them.
 */
public class Baskia {

    /**
     * At most three decodes run at once, and the daemon threads do not keep the process from
     * exiting.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "Baskia");
        thread.setDaemon(true);
        return thread;
    });

    /** The source each view is waiting for; touched on the main thread only. */
    private static final Map<ImageView, String> wanted = new WeakHashMap<>();

    /**
     * Lets the URL and file loads share one background routine.
     */
    private interface Decoder {
        Bitmap decode();
    }

    public static void loadImage(Context context, ImageView view, String url, int placeholderRes) {
        loadFromUrl(context, view, url, placeholderRes);
    }

    public static void loadImage(Context context, ImageView view, File file) {
        // Placeholder 0 means the view keeps whatever it shows now until the new bitmap arrives.
        loadFromFile(context, view, file, 0);
    }

    public static void loadFromFile(Context context, ImageView view, File file, final int placeholderRes) {
        // A missing file counts as no source, which cancels any pending load for the view.
        if (!start(view, file.exists() ? "file:" + file.getAbsolutePath() : null, placeholderRes)) {
            return;
        }
        final String path = file.getAbsolutePath();
        decodeInBackground(view, "file:" + path, () -> BitmapLoader.decodeFile(path, false));
    }

    public static void loadFromUrl(Context context, ImageView view, final String url, final int placeholderRes) {
        // A null or empty url is treated as no source.
        if (!start(view, TextUtils.isEmpty(url) ? null : url, placeholderRes)) {
            return;
        }
        // The background task captures only the application context, so it does not hold an
        // Activity.
        final Context appContext = context.getApplicationContext();
        decodeInBackground(view, url, () -> BitmapLoader.loadBitmapFromUrl(appContext, url, placeholderRes));
    }

    /**
     * Shows the placeholder and records the source the view now wants. False when there is no
     * source to load, so the placeholder stays.
     */
    private static boolean start(ImageView view, String source, int placeholderRes) {
        // 0 means no placeholder, and the current image is left as it is.
        if (placeholderRes != 0) {
            view.setImageResource(placeholderRes);
        }
        if (source == null) {
            // Removing the entry makes any decode still running for this view drop its result.
            wanted.remove(view);
            return false;
        }
        // A later call for the same view overwrites this entry: a recycled row bound to A and then
        // B keeps only B.
        wanted.put(view, source);
        return true;
    }

    private static void decodeInBackground(final ImageView view, final String source, final Decoder decoder) {
        executor.execute(() -> {
            final Bitmap bitmap = decoder.decode();
            // A failed decode posts nothing, so the placeholder stays.
            if (bitmap == null) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                // Checked on the main thread, where wanted is touched. If the view now wants B, a
                // late bitmap for A is discarded.
                if (source.equals(wanted.get(view))) {
                    // Once the bitmap is shown the entry is removed, so the map holds only views
                    // that are still waiting.
                    wanted.remove(view);
                    view.setImageBitmap(bitmap);
                }
            });
        });
    }
}
