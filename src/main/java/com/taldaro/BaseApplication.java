/*
 * Runs book downloads for the app. prepareDownload writes a CachedBookInfo record and stores the
 * zip and XML URLs in private preferences. startDownload registers a Job in the jobs map and hands
 * it to a single-thread executor, where run fetches, unpacks and finishes the book. Every status
 * write from the worker goes through update or updateSize, which lock the Job and refuse once
 * stopDownload has set its cancelled flag, so a stopped job never overwrites the stop status.
 * onCreate must run before any download, because it sets the content roots and resets records left
 * mid-download.
 */
package com.taldaro;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.squareup.otto.Subscribe;
import com.taldaro.cache.CacheManager;
import com.taldaro.cache.CachedBookInfo;
import com.taldaro.event.BookEvents;
import com.taldaro.event.EventBus;
import com.taldaro.event.download.DownloadEvent;
import com.taldaro.event.download.state.DownloadProgressEvent;
import com.taldaro.event.download.state.DownloadStatusEvent;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Hosts the book download manager. A book is first prepared ({@link #prepareDownload}): its
 * record is made in CacheManager and its package URLs are kept. {@link #startDownload} then
 * queues it; one book downloads at a time, on a background thread. The content zip is fetched
 * next to the book's folder and unpacked into it, the download XML is saved in the folder under
 * its URL's file name. Every change of state is written to the book's record before the
 * DownloadStatusEvent about it is posted.
 *
 * <p>Statuses (those of Book.status): 1 prepared, 2 queued, 3 downloading, 9 unpacking,
 * 4 downloaded, 5 failed, 6 stopped, 10 unpacking interrupted, 7 not downloaded (no record).
 * 5, 6 and 10 resume where they were left, 1 and 2 start.
 *
 * <p>Otto finds only the subscriber methods a registered class declares itself, so the
 * subclass that registers on the bus declares the command handlers.
 */
public class BaseApplication extends Application {

    /**
     * These codes are compared with records saved by earlier runs, so changing a value changes
     * what old records mean.
     */
    private static final int STATUS_PREPARED = 1;
    private static final int STATUS_QUEUED = 2;
    private static final int STATUS_DOWNLOADING = 3;
    private static final int STATUS_DOWNLOADED = 4;
    private static final int STATUS_FAILED = 5;
    private static final int STATUS_STOPPED = 6;
    private static final int STATUS_UNPACKING = 9;
    private static final int STATUS_UNPACK_STOPPED = 10;

    /** Preferences file holding the package URLs of the prepared books. */
    private static final String SOURCES = "download_sources";
    /**
     * Suffixes added to the book id to form the preference keys, e.g. book "b1" uses "b1.zip_url"
     * and "b1.xml_url"; startDownload takes the zip key's presence as proof the book was prepared.
     */
    private static final String ZIP_URL = ".zip_url";
    private static final String XML_URL = ".xml_url";

    /**
     * Minimum gap between progress posts during a fetch; the final count is posted regardless.
     */
    private static final long PROGRESS_INTERVAL_MS = 200;

    /**
     * Shared by all fetches; the read timeout bounds each wait for data, not a whole download.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
    /**
     * A single thread, so queued books run strictly one after another, in start order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** The queued and running downloads by book id. */
    private final HashMap<String, Job> jobs = new HashMap<>();

    /** One book's download. Its fields are guarded by the Job itself. */
    private static final class Job {
        final String bookId;
        /**
         * The HTTP call in flight, stored by fetch so that stopDownload can cancel it from another
         * thread.
         */
        Call call;
        /**
         * Set once by stopDownload and never cleared; every later status or progress write by the
         * worker sees it and gives up.
         */
        boolean cancelled;

        Job(String bookId) {
            this.bookId = bookId;
        }
    }

    /** Resumes the book an OpenBookEvent asks for. */
    private final class OpenBookListener {
        /**
         * A null item is ignored; otherwise the usual start rules apply, so opening a book already
         * queued or never prepared does nothing here.
         */
        @Subscribe
        public void onOpenBook(BookEvents.Viewer.OpenBookEvent event) {
            if (event.item != null) {
                startDownload(event.item.bookId);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before any prepareDownload, whose folder path is built from
        // ContentRoot.getRoot(0).
        ContentRoot.init(this);

        // Nothing runs after the process ends: downloads left running become stopped ones.
        CacheManager cache = CacheManager.getInstance(this);
        // The loop iterates over a copied map, so calling put inside it does not disturb the
        // iteration.
        for (CachedBookInfo info : cache.getAllCachedBookInfo().values()) {
            if (info.status == STATUS_QUEUED || info.status == STATUS_DOWNLOADING) {
                info.status = STATUS_STOPPED;
                cache.put(info);
            } else if (info.status == STATUS_UNPACKING) {
                info.status = STATUS_UNPACK_STOPPED;
                cache.put(info);
            }
        }

        EventBus.register(new OpenBookListener());
    }

    public void onStartDownload(DownloadEvent.Start e) {
        startDownload(e.item);
    }

    public void onCancelDownload(DownloadEvent.Cancel e) {
        stopDownload(e.item);
    }

    /**
     * Remove only stops the download here; it drops neither the record nor the files.
     */
    public void onRemoveDownload(DownloadEvent.Remove e) {
        stopDownload(e.item);
    }

    /**
     * Records the book (status 1, in the folder {@code ContentRoot.getRoot(0) + bookId}) and keeps
     * its package URLs, either of which may be empty. A record left by an earlier download keeps
     * its folder and byte counts. Posts the status; call it off the main thread.
     */
    public static void prepareDownload(Context context, String bookId, String zipUrl,
            String xmlUrl) {
        // A null URL is stored as "", which run's isEmpty check skips. apply updates the in-memory
        // preferences at once, so a startDownload that follows already sees the keys.
        context.getSharedPreferences(SOURCES, MODE_PRIVATE).edit()
                .putString(bookId + ZIP_URL, zipUrl != null ? zipUrl : "")
                .putString(bookId + XML_URL, xmlUrl != null ? xmlUrl : "")
                .apply();

        CacheManager cache = CacheManager.getInstance(context);
        CachedBookInfo info = cache.getCachedBookInfo(bookId);
        // Only a new record gets storage 0 and a folder; an existing record keeps its folder and
        // storage.
        if (info == null) {
            info = new CachedBookInfo();
            info.bookId = bookId;
            info.storage = 0;
            info.baseDir = ContentRoot.getRoot(0) + bookId;
        }
        // Even a downloaded or failed record is reset to prepared, so the next start runs the
        // whole download again.
        info.status = STATUS_PREPARED;
        cache.put(info);
        EventBus.post(new DownloadStatusEvent(bookId, STATUS_PREPARED));
    }

    /**
     * Queues the download of a prepared book (status 2). A book already queued or running, or
     * never prepared, is left alone.
     */
    public void startDownload(String bookId) {
        // Both checks read stored state only, so a book prepared in an earlier process can still
        // be started after a restart.
        CachedBookInfo info = CacheManager.getInstance(this).getCachedBookInfo(bookId);
        SharedPreferences sources = getSharedPreferences(SOURCES, MODE_PRIVATE);
        if (info == null || !sources.contains(bookId + ZIP_URL)) {
            return;
        }
        // The Job is made before the lock and dropped if one already exists, so the check and the
        // insert stay atomic under the map lock.
        final Job job = new Job(bookId);
        synchronized (jobs) {
            if (jobs.containsKey(bookId)) {
                return;
            }
            jobs.put(bookId, job);
        }
        // Status 2 is written before the task is submitted, so it can never overwrite a status the
        // worker has already written.
        update(job, STATUS_QUEUED);
        // The task holds this exact Job; run compares it with the map entry to know whether it
        // still owns that entry.
        worker.execute(() -> run(job));
    }

    /**
     * Cancels the book's download and marks it stopped (6, or 10 while unpacking). The files
     * received so far stay, so a later start resumes.
     */
    public void stopDownload(String bookId) {
        Job job;
        synchronized (jobs) {
            // Removing the entry first lets a stopped book be started again at once with a fresh
            // Job while the old one winds down.
            job = jobs.remove(bookId);
        }
        if (job == null) {
            return;
        }
        Call call;
        // Setting cancelled and reading call under the Job lock pairs with fetch, which checks
        // cancelled and stores call under the same lock. Either fetch sees the flag, or this code
        // sees the call.
        synchronized (job) {
            job.cancelled = true;
            call = job.call;
        }
        if (call != null) {
            // Cancelling makes the blocked execute or body read in fetch fail with an IOException.
            // run's catch then writes nothing, because update refuses after cancellation.
            call.cancel();
        }
        CacheManager cache = CacheManager.getInstance(this);
        CachedBookInfo info = cache.getCachedBookInfo(bookId);
        if (info != null) {
            // A record read as 9 becomes 10; any other status, e.g. 2 or 3, becomes 6.
            info.status = info.status == STATUS_UNPACKING ? STATUS_UNPACK_STOPPED : STATUS_STOPPED;
            cache.put(info);
            EventBus.post(new DownloadStatusEvent(bookId, info.status));
        }
    }

    /**
     * Steps run in order: zip fetch, XML fetch, unpack, then status 4. Each step ends quietly once
     * the job is cancelled, and the URLs are read once, when the job starts.
     */
    private void run(Job job) {
        String bookId = job.bookId;
        SharedPreferences sources = getSharedPreferences(SOURCES, MODE_PRIVATE);
        String zipUrl = sources.getString(bookId + ZIP_URL, null);
        String xmlUrl = sources.getString(bookId + XML_URL, null);
        CachedBookInfo info = CacheManager.getInstance(this).getCachedBookInfo(bookId);
        try {
            // A job stopped while still queued ends here without touching the record, which
            // stopDownload has already set.
            if (info == null || isCancelled(job)) {
                return;
            }
            File dir = new File(info.baseDir);
            // The zip sits beside the folder, not inside it, e.g. folder /x/contents/b1 downloads
            // to /x/contents/b1.zip, so unpacking into the folder never touches the archive.
            File zip = new File(info.baseDir + ".zip");
            dir.mkdirs();

            // done carries the zip's byte count into the XML fetch, so the progress and total
            // counts cover both files.
            long done = 0;
            if (!isEmpty(zipUrl)) {
                done = fetch(job, zipUrl, zip, done);
            }
            if (!isEmpty(xmlUrl)) {
                fetch(job, xmlUrl, new File(dir, fileName(xmlUrl)), done);
            }
            if (!isEmpty(zipUrl)) {
                // A false result means a stop arrived between fetching and unpacking; returning
                // here leaves the zip in place for the next run.
                if (!update(job, STATUS_UNPACKING)) {
                    return;
                }
                unzip(job, zip, dir);
                // The zip is deleted only after a full unpack. An interrupted unpack keeps it, and
                // a resumed run sends a Range from its full length.
                zip.delete();
            }
            if (update(job, STATUS_DOWNLOADED)) {
                // The sources are removed only when status 4 was actually written, so a book
                // stopped at the last moment can still resume.
                sources.edit().remove(bookId + ZIP_URL).remove(bookId + XML_URL).apply();
            }
        } catch (IOException | IllegalArgumentException e) {
            // After a stop the record is already set; otherwise the download (or a malformed URL)
            // failed.
            update(job, STATUS_FAILED);
        } finally {
            // The entry is removed only if it is still this Job; after a stop and restart, the map
            // holds a newer Job that must stay.
            synchronized (jobs) {
                if (jobs.get(bookId) == job) {
                    jobs.remove(bookId);
                }
            }
        }
    }

    /**
     * Downloads url into file, continuing a partial file with a Range request (a server that
     * ignores it sends the whole file again). done is what the earlier parts counted; returns it
     * plus this part's size.
     */
    private long fetch(Job job, String url, File file, long done) throws IOException {
        // The existing length is the resume point; a missing file has length 0, so no Range is
        // sent for it.
        long have = file.length();
        Request.Builder builder = new Request.Builder().url(url);
        if (have > 0) {
            builder.header("Range", "bytes=" + have + "-");
        }
        Call call = client.newCall(builder.build());
        // The check and the store happen under the Job lock, so a stop between creating the call
        // and storing it still prevents the call from running.
        synchronized (job) {
            if (job.cancelled) {
                throw new IOException("Canceled");
            }
            job.call = call;
        }
        try (Response response = call.execute()) {
            if (response.code() == 416) {
                // Nothing is left after the bytes held: the file is complete.
                return done + have;
            }
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            // 206 means the server honoured the Range. Any other 2xx sends the whole file, which
            // is then rewritten from the start, with the count restarting at 0.
            boolean append = response.code() == 206;
            if (!append) {
                have = 0;
            }
            ResponseBody body = response.body();
            long length = body.contentLength();
            // The total is the earlier parts plus the bytes held plus this body, e.g. done 0, have
            // 1000 and a body of 4000 give 5000. An unknown length (-1) keeps the record's total.
            // This call also writes status 3 and fails if the job was stopped.
            if (!updateSize(job, length >= 0 ? done + have + length : -1)) {
                throw new IOException("Canceled");
            }
            long last = 0;
            try (InputStream in = body.byteStream();
                 OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    have += n;
                    long now = SystemClock.uptimeMillis();
                    // Posts at most once per 200 ms; last starts at 0, so the first chunk always
                    // posts.
                    if (now - last >= PROGRESS_INTERVAL_MS) {
                        last = now;
                        progress(job, done + have);
                    }
                }
            }
            // Posts the final count even when the last chunk fell inside the interval. progress
            // throws if the job was stopped, so a stop after the last read still ends the fetch
            // with an exception.
            progress(job, done + have);
            return done + have;
        }
    }

    private void unzip(Job job, File zip, File dir) throws IOException {
        // A stop is checked before each entry, so it takes effect between entries. Each entry's
        // file is truncated on open, so a partly written file is rewritten in full on the next
        // run.
        try (ZipInputStream in = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(zip)))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (isCancelled(job)) {
                    throw new IOException("Canceled");
                }
                File target = new File(dir, entry.getName());
                // Directory entries only create folders. File entries also create their parent
                // folder, since an archive need not list folders first.
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    // Copies only the current entry, because reads from ZipInputStream end at the
                    // entry's end.
                    IOUtils.copy(in, out);
                }
            }
        }
    }

    /**
     * Sets the status in the record and posts it, unless the job was stopped or the record
     * removed meanwhile; returns whether it did.
     */
    private boolean update(Job job, int status) {
        // The record is read and written under the Job lock that stopDownload takes to set
        // cancelled, so once cancelled is true, no status from this job is written.
        synchronized (job) {
            CacheManager cache = CacheManager.getInstance(this);
            CachedBookInfo info = cache.getCachedBookInfo(job.bookId);
            if (job.cancelled || info == null) {
                return false;
            }
            info.status = status;
            cache.put(info);
            EventBus.post(new DownloadStatusEvent(job.bookId, status));
            return true;
        }
    }

    /** Status 3 with the total now known (-1: unknown, the record keeps its total). */
    private boolean updateSize(Job job, long totalSize) {
        synchronized (job) {
            CachedBookInfo info = CacheManager.getInstance(this).getCachedBookInfo(job.bookId);
            if (job.cancelled || info == null) {
                return false;
            }
            if (totalSize >= 0) {
                info.totalSize = totalSize;
            }
        }
        return update(job, STATUS_DOWNLOADING);
    }

    /** The byte count is kept in the record in memory; the next status change writes it. */
    private void progress(Job job, long downloaded) throws IOException {
        // Throwing on a stop ends fetch's read loop promptly, even before the cancelled call fails
        // the stream.
        synchronized (job) {
            CachedBookInfo info = CacheManager.getInstance(this).getCachedBookInfo(job.bookId);
            if (job.cancelled || info == null) {
                throw new IOException("Canceled");
            }
            info.downloaded = downloaded;
            EventBus.post(new DownloadProgressEvent(job.bookId, downloaded));
        }
    }

    private static boolean isCancelled(Job job) {
        // Locked because cancelled is written from another thread; the lock makes that write
        // visible here.
        synchronized (job) {
            return job.cancelled;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** The last path segment of the URL. */
    private static String fileName(String url) {
        // HttpUrl.get throws IllegalArgumentException on a malformed URL, which run catches and
        // records as a failure.
        HttpUrl parsed = HttpUrl.get(url);
        List<String> segments = parsed.pathSegments();
        return segments.get(segments.size() - 1);
    }
}
