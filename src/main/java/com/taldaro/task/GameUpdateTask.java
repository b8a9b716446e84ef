/*
 * Installs game assets in the background: doInBackground walks the list and calls install, which
 * downloads a zip to a temp file, unpacks it into a staging folder and swaps that in for the
 * asset's folder, after which the asset is recorded in the database. Progress goes once per asset
 * to an optional dialog built on the UI thread in onPreExecute. onPostExecute dismisses the
 * dialog, may clear the first-update flag and posts the finish event; a cancelled run only
 * dismisses the dialog.
 */
package com.taldaro.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.taldaro.ContentRoot;
import com.taldaro.database.GameAssetDatabase;
import com.taldaro.event.EventBus;
import com.taldaro.event.GameUpdateEvent;
import com.taldaro.game.asset.T_GAME_ASSET;
import com.taldaro.utils.file.FileUtils;
import com.taldaro.view.ProgressDialog;
import com.zalrolix.api.auth.GamePrefs;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the given game assets one after the other from their signed URLs and unpacks each zip
 * into {@code ContentRoot.getRoot(0) + type + "/" + id + "/"} (engine/, theme/, content/), where
 * the game page and StageChooser look for them. Each installed asset is recorded in
 * GameAssetDatabase. A failed asset is skipped and the others still run; the
 * GameUpdateEvent.Finished posted at the end tells whether all of them were installed.
 */
public class GameUpdateTask extends AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "GameUpdateTask";
    /**
     * One static client serves every task, so connections are pooled; a read fails after 60
     * seconds without data.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    private final Context context;
    /**
     * The application context serves the database, preferences and cache folder, which outlive the
     * screen; the screen context is used only for the dialog.
     */
    private final Context appContext;
    private final ArrayList<T_GAME_ASSET> assets;
    private final String progressTitle;
    private final boolean showProgress;
    private final boolean autoUpdate;

    private ProgressDialog progressDialog;

    /**
     * @param showProgress shows a progress dialog (one step per asset) while the task runs
     * @param autoUpdate   the task installs the automatic sync of the downloaded books; its success
     *                     ends the first game update
     */
    public GameUpdateTask(Context context, ArrayList<T_GAME_ASSET> assets, String progressTitle,
                          boolean showProgress, boolean autoUpdate) {
        this.context = context;
        this.appContext = context.getApplicationContext();
        // Copying keeps the loop's list fixed even if the caller changes its own list while the
        // task runs.
        this.assets = new ArrayList<>(assets);
        this.progressTitle = progressTitle;
        this.showProgress = showProgress;
        this.autoUpdate = autoUpdate;
    }

    @Override
    protected void onPreExecute() {
        // Without a live Activity no dialog is made, progressDialog stays null, and the progress
        // and dismiss steps skip it.
        if (showProgress && context instanceof Activity && !((Activity) context).isFinishing()) {
            progressDialog = new ProgressDialog(context, progressTitle, assets.size());
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success = true;
        GameAssetDatabase database = GameAssetDatabase.getInstance(appContext);
        for (int i = 0; i < assets.size(); i++) {
            // Cancellation is checked only between assets, so an asset already downloading
            // finishes first; after a cancel AsyncTask calls onCancelled instead of onPostExecute.
            if (isCancelled()) {
                return false;
            }
            T_GAME_ASSET asset = assets.get(i);
            try {
                install(asset);
                // Reached only when install returned normally, so a failed asset is never
                // recorded.
                database.saveAsset(asset);
            } catch (IOException e) {
                Log.w(TAG, "Could not install " + asset.type + " " + asset.id, e);
                success = false;
            }
            // Failed assets count too, so with 3 assets the bar goes 1, 2, 3 and reaches its
            // maximum when the loop ends.
            publishProgress(i + 1);
        }
        return success;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (progressDialog != null) {
            progressDialog.setProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        dismissProgress();
        // Both must hold: every asset was installed and this run was the automatic one.
        if (success && autoUpdate) {
            GamePrefs.setFirstGameUpdate(appContext, false);
        }
        EventBus.post(new GameUpdateEvent.Finished(success));
    }

    @Override
    protected void onCancelled(Boolean result) {
        // Cancelled by a finishing screen: nobody waits for the event.
        dismissProgress();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Downloads the asset's zip and replaces its folder with the zip's files. The zip is unpacked
     * beside the folder first, so a failed download or unpack leaves the installed version alone.
     */
    private void install(T_GAME_ASSET asset) throws IOException {
        File typeDir = new File(ContentRoot.getRoot(0) + asset.type);
        File target = new File(typeDir, asset.id);
        File staging = new File(typeDir, asset.id + ".part");
        // A unique temp name in the cache folder keeps two tasks from writing to the same zip.
        File zip = File.createTempFile("game", ".zip", appContext.getCacheDir());
        try {
            download(asset.signedURL, zip);
            // A staging folder left from before is removed so the unpack starts from an empty
            // folder.
            FileUtils.delete(staging.getPath());
            unzip(zip, staging);
            // The installed folder is deleted only after download and unpack succeeded; for
            // example, asset id "t1" is unpacked to "t1.part" beside "t1", then renamed to "t1".
            FileUtils.delete(target.getPath());
            if (!staging.renameTo(target)) {
                throw new IOException("Could not move " + staging + " to " + target);
            }
        } finally {
            // After a successful rename the staging path no longer exists and this delete does
            // nothing; after a failure it removes the half-made folder.
            zip.delete();
            FileUtils.delete(staging.getPath());
        }
    }

    private static void download(String url, File file) throws IOException {
        Request request = new Request.Builder().url(url).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            // The body is streamed straight to the file rather than held in memory; the outer try
            // closes the response.
            try (InputStream in = response.body().byteStream();
                 OutputStream out = new FileOutputStream(file)) {
                IOUtils.copy(in, out);
            }
        }
    }

    private static void unzip(File zip, File dir) throws IOException {
        dir.mkdirs();
        // The trailing separator matters: without it a sibling such as "t1.partX" would also pass
        // the prefix test against "t1.part".
        String base = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(zip)))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                // An entry like "../x" would land outside the asset's folder.
                if (!out.getCanonicalPath().startsWith(base)) {
                    throw new IOException("Zip entry outside its folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // A zip may list files without entries for their folders, so the parents are
                    // made for each file.
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        // IOUtils.copy reads the zip stream only to the end of the current entry,
                        // and closing os leaves in open for the next getNextEntry.
                        IOUtils.copy(in, os);
                    }
                }
            }
        }
    }
}
