/*
 * Helpers that put a test into a signed-in, book-ready state against the StandInServer and wait
 * for answers that arrive on other threads. signInMia makes one real HTTP sign-in, so the server
 * must already be running at AppConfig.gateUrl. After that call it writes the token, user id,
 * client id and User entries itself. downloaded copies a book's package from stubs/data into
 * content root 0 and records it with the CacheManager before it looks the book up in books.json,
 * so the Book it returns is linked to that record. await, received and freshLogStore do not depend
 * on each other or on the rest.
 */
package com.zalrolix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldaro.ContentRoot;
import com.taldaro.cache.CacheManager;
import com.taldaro.cache.CachedBookInfo;
import com.taldaro.prefs.PreferenceStore;
import com.zalrolix.readinglog.ReadingLogStore;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.User;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Set-up for the study tests: mia signed in through the stand-in server, and a downloaded book. */
public final class StudyFixture {

    private StudyFixture() {
    }

    /** Signs mia (client IPF) in with a real authenticate/general call and stores what sign-in stores. */
    public static void signInMia(Context context) throws Exception {
        // The password goes out as the SHA-512 digest of its UTF-8 bytes, written as two
        // upper-case hex digits per byte. The 64-byte digest therefore becomes a 128-character
        // string, and a byte 0x0A becomes "0A".
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-512").digest("reading1".getBytes(StandardCharsets.UTF_8))) {
            hash.append(String.format("%02X", b));
        }
        Request request = new Request.Builder().url(AppConfig.gateUrl + "authenticate/general")
                .post(new FormBody.Builder().add("userId", "mia").add("clientId", "IPF")
                        .add("password", hash.toString()).build()).build();
        // execute() blocks the test thread, and the try-with-resources closes the response once
        // the key has been read and stored.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Only accessKey is read from the answer. A body without it, or one that is not a JSON
            // object, throws here, so the test fails before anything is stored.
            String key = JsonParser.parseString(response.body().string()).getAsJsonObject().get("accessKey").getAsString();
            PreferenceStore.putString(context, "access_key", key);
        }
        // The user id 1001 and the User fields are set by hand to match this account; they are not
        // read from the server's answer.
        PreferenceStore.putCurrentUser(context, "1001");
        PreferenceStore.putString(context, "clientId", "IPF");
        User user = new User();
        user.id = 1001;
        user.name = "Mia Park";
        user.client_id = "IPF";
        user.set(context);
    }

    /** Lets the main looper run until the condition holds (network answers come on other threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds. Each round runs what has been posted to
        // the main looper, which is where callbacks from network threads land.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more after the loop, so a condition made true by the last
        // idle still passes.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Whether the server received a call starting with prefix, e.g. "POST mdr/B1001 ". */
    public static boolean received(List<String> calls, String prefix) {
        // Matching is by prefix over all recorded calls. A prefix ending in a space, as in the
        // example, keeps "POST mdr/B1001 " from also matching a call for B10010.
        for (String call : calls) {
            if (call.startsWith(prefix)) return true;
        }
        return false;
    }

    /** ReadingLogStore keeps the first context it is given; each test starts it on its own. */
    public static ReadingLogStore freshLogStore(Context context) throws Exception {
        // Clearing the static instance by reflection makes the next getInstance build a new store
        // around this test's context. The reset has to come first; a getInstance call before it
        // would return the earlier store.
        Field field = ReadingLogStore.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        return ReadingLogStore.getInstance(context);
    }

    /** Book bid as the server lists it, downloaded: its package in its folder and a status-4 record. */
    public static Book downloaded(Context context, String bid) throws Exception {
        // The folder is the content root's path with bid appended directly, the same form the
        // tests use when they check ContentRoot.getRoot(0) + bid.
        File folder = new File(ContentRoot.getRoot(0) + bid);
        FileUtils.copyDirectory(new File("stubs/data/books/" + bid), folder);
        CachedBookInfo info = new CachedBookInfo();
        info.bookId = bid;
        // Status 4 is the value the tests wait for once a download has finished.
        info.status = 4;
        info.baseDir = folder.getPath();
        // The record is stored before books.json is searched. An unknown bid therefore still
        // leaves the copied files and the record behind when the method throws.
        CacheManager.getInstance(context).put(info);

        String books = new String(Files.readAllBytes(new File("stubs/data/books.json").toPath()), StandardCharsets.UTF_8);
        for (JsonElement element : JsonParser.parseString(books).getAsJsonArray()) {
            JsonObject record = element.getAsJsonObject();
            if (record.get("bid").getAsString().equals(bid)) {
                // The first entry with a matching bid wins. Gson maps the whole entry to Book,
                // which is then linked to the cache record.
                Book book = new Gson().fromJson(record, Book.class);
                book.set(info);
                return book;
            }
        }
        throw new IllegalArgumentException("no book " + bid);
    }
}
