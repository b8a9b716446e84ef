/*
 * Drives the book reader end to end under Robolectric. Each test signs a user in, copies a book's
 * files into the content root with a cache record, opens the stage chooser, picks a stage and
 * starts the reader. It then taps, swipes and clicks while idling the main looper by hand. The
 * class subscribes to EventBus and records every Signals.PageShown, so page numbers and page
 * counts are read from those events, and network calls are read from the server's received list.
 * setUp resets singleton stores and ViewerConfig statics, and tearDown destroys whatever is still
 * open.
 */
package com.taldaro.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.taldaro.ContentRoot;
import com.taldaro.cache.CacheManager;
import com.taldaro.cache.CachedBookInfo;
import com.taldaro.database.ReaderDbHelper;
import com.taldaro.event.EventBus;
import com.taldaro.prefs.PreferenceStore;
import com.taldaro.storage.PageStore;
import com.taldaro.viewer.dialog.ReadCompletionDialog;
import com.taldaro.viewer.model.Signals;
import com.taldaro.viewer.word.WordActivity;
import com.zalrolix.bookshelf.StageChooser;
import com.zalrolix.dialogs.ChoiceDialog;
import com.zalrolix.readinglog.ReadingLogStore;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.User;
import com.zalrolix.standin.StandInServer;
import com.zalrolix.start.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The book reader, opened from the stage chooser as the app opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookReaderTest {
    /**
     * Opaque white in ARGB, the colour a locked page is drawn with.
     */
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Every PageShown event in arrival order; the last entry is the page now on screen.
     */
    private final List<Signals.PageShown> shown = new ArrayList<>();
    /**
     * open() appends the chooser and inserts the reader at index 0, so opened.get(0) is always the
     * reader opened most recently.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private StandInServer server;
    private Context context;

    /**
     * Reached through EventBus because setUp registers this instance.
     */
    @Subscribe
    public void onPageShown(Signals.PageShown cursor) {
        shown.add(cursor);
    }

    @Before
    public void setUp() throws Exception {
        // Started before anything can send a request and stopped last in tearDown.
        server = StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        // The stores are singletons holding their first context; each test starts with its own.
        for (Class<?> store : new Class<?>[] {PageStore.class, CacheManager.class, ReadingLogStore.class}) {
            Field instance = store.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Static viewer settings are reset so values from one test cannot carry into the next.
        ViewerConfig.sBookId = null;
        ViewerConfig.sMaxPageOverride = -1;
        EventBus.register(this);
    }

    @After
    public void tearDown() {
        // Activities already destroyed, by close() for instance, are skipped so none is destroyed
        // twice.
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        EventBus.unregister(this);
        server.stop();
    }

    // ---- the jobs

    @Test
    public void pagesTurnByTapAndTheLastPageIsKeptPerBookAndMode() {
        signIn(1001, "IPF", "mia-key");
        Book book = download("B1001", 3);

        BookActivity reader = open(book, R.id.ic_mdr_eye);
        // The book's start_page is 1, so the first event reports page 1.
        assertEquals("opens on the start page", 1, lastPage());
        assertEquals(0xFF3498DB, pagePixel(reader));
        // A tap at 90% of the width goes forward and one at 10% goes back: 1, then 2, back to 1
        // and forward to 2 again.
        tap(reader, 0.9f);
        assertEquals(2, lastPage());
        assertEquals(0xFF2ECC71, pagePixel(reader));
        tap(reader, 0.1f);
        tap(reader, 0.9f);
        assertEquals(2, lastPage());

        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        close(reader);

        // The first reader is destroyed before this one opens, so the page it restores is whatever
        // the first reader left.
        close(open(book, R.id.ic_mdr_eye));
        assertEquals("restored", 2, shown.get(shown.size() - 1).page);
        open(book, R.id.ic_mdr_ear);
        assertEquals("listening keeps its own page", 1, lastPage());
    }

    @Test
    public void aSwipeTurnsThePageWithAndWithoutTheAnimation() {
        signIn(1001, "IPF", "mia-key");
        // commit() writes synchronously, so the reader sees the setting before the next swipe.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("paging_animation", true).commit();
        BookActivity reader = open(download("B1001", 3), R.id.ic_mdr_eye);

        // A drag from 80% to 20% of the width goes forward; the reverse drag below goes back.
        swipe(reader, 0.8f, 0.2f);
        assertEquals("the pages slide, then turn", 2, lastPage());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("paging_animation", false).commit();
        swipe(reader, 0.2f, 0.8f);
        assertEquals(1, lastPage());
    }

    @Test
    public void theMenuOpensDimsWhenIdleAndItsButtonsWork() {
        signIn(1001, "IPF", "mia-key");
        BookActivity reader = open(download("B1001", 3), R.id.ic_mdr_eye);
        View menu = reader.findViewById(R.id.main_menu);

        click(reader, R.id.main_button);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.menu_online).getVisibility());
        reader.onBackPressed();
        assertFalse("back closes the open menu first", reader.isFinishing());
        click(reader, R.id.main_button);
        // After the back press closed the menu, these two presses leave it at full alpha.
        click(reader, R.id.main_button);
        assertEquals(1f, menu.getAlpha(), 0.01f);
        // Five seconds of main-looper time with no input lets the idle fade run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("idle, the menu dims", 0.25f, menu.getAlpha(), 0.01f);

        click(reader, R.id.main_button);
        click(reader, R.id.menu_pen);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.pen_close).getVisibility());
        reader.onBackPressed();
        click(reader, R.id.main_button);
        click(reader, R.id.menu_record);
        // The permission was never granted in this test, so Record asks for the microphone instead
        // of recording.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(reader).getLastRequestedPermission().requestedPermissions[0]);
        click(reader, R.id.main_button);
        click(reader, R.id.menu_dictionary);
        assertNotNull("the word search box opens over the book", reader.findViewById(R.id.word_search_input));

        click(reader, R.id.menu_online);
        assertEquals(WordActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
        // Pausing the reader stands for the word list covering it.
        opened.get(0).pause();
        assertFalse("the reader stays open under the word list", reader.isFinishing());
        opened.get(0).resume();
        click(reader, R.id.toggle_button);
        assertTrue("the toggle closes the stage", reader.isFinishing());
    }

    @Test
    @Config(shadows = AppStart.Microphone.class)
    public void recordTakesTheReadersVoiceForThePageUntilTappedAgainOrThePageTurns() {
        signIn(1001, "IPF", "mia-key");
        // Granted up front, so Record starts a take at once instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Book book = download("B1001", 3);
        BookActivity reader = open(book, R.id.ic_mdr_eye);

        // a take on page 1 ended by Record again, one on page 2 ended by turning back
        click(reader, R.id.main_button);
        click(reader, R.id.menu_record);
        click(reader, R.id.menu_record);
        click(reader, R.id.main_button);
        // The page turns to 2, Record starts a second take, and turning back to page 1 ends it.
        tap(reader, 0.9f);
        click(reader, R.id.menu_record);
        tap(reader, 0.1f);

        File takes = new File(ViewerConfig.getRecordingDir(book.getBaseDir()));
        List<String> listed = new ArrayList<>();
        // Ordered by page so the list compares in a fixed order.
        try (Cursor rows = ReaderDbHelper.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT page, data FROM recording WHERE bid = ? ORDER BY page", new String[] {"B1001"})) {
            while (rows.moveToNext()) {
                listed.add(rows.getInt(0) + " " + new File(rows.getString(1)).getName());
                assertEquals("in the folder Clear history empties", takes, new File(rows.getString(1)).getParentFile());
                // A non-empty file shows the take was written, not just named.
                assertTrue(new File(rows.getString(1)).length() > 0);
            }
        }
        assertEquals(List.of("1 page_1.m4a", "2 page_2.m4a"), listed);
    }

    @Test
    public void pastTheEndPageTheUpgradePromptShowsAndItsButtonsWork() {
        signIn(1001, "IPF", "mia-key");
        // end_page is 2 here, so page 3 lies past the limit.
        BookActivity reader = open(download("B1002", 2), R.id.ic_mdr_ear);

        // 1 to 2 to 3; the third page is drawn white.
        tap(reader, 0.9f);
        tap(reader, 0.9f);
        assertEquals(3, lastPage());
        assertEquals("the page past the limit is locked", WHITE, pagePixel(reader));
        tap(reader, 0.9f);
        assertEquals(3, lastPage());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof ChoiceDialog && prompt.isShowing());

        prompt.findViewById(R.id.button_primary).performClick();
        idle();
        assertEquals("not now goes back to the first page", 0, lastPage());
        // Three taps from page 0 lead back to the locked page and its prompt.
        for (int i = 0; i < 3; i++) {
            tap(reader, 0.9f);
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.button_secondary).performClick();
        assertTrue("upgrade closes the stage", reader.isFinishing());
    }

    @Test
    public void aPolyReaderWhoReadEveryPageRatesTheBookAndPassesTheStage() {
        signIn(1003, "POLY", "partner-key-ava");
        // With end_page 2, two taps move past the last page, which brings up the completion
        // dialog.
        BookActivity reader = open(download("B1001", 2), R.id.ic_mdr_eye);

        tap(reader, 0.9f);
        tap(reader, 0.9f);
        Dialog completion = ShadowDialog.getLatestDialog();
        assertTrue(completion instanceof ReadCompletionDialog && completion.isShowing());
        completion.findViewById(R.id.read_completion_confirm).performClick();
        assertTrue(reader.isFinishing());
        close(reader);

        // The calls go out after the reader closes, so the test waits for them instead of
        // asserting at once.
        waitFor(() -> received("POST mdr/B1001 ") != null);
        // The trailing space in the prefix ends the path, so the request matched is exactly
        // mdr/B1001 and not a longer path.
        assertTrue(received("POST mdr/B1001 ").contains("stage=3"));
        assertNotNull(received("POST books/star/B1001 "));
    }

    @Test
    public void aPolyReadersMenuPutsLookUpStraightAboveTheMenuButton() {
        signIn(1003, "POLY", "partner-key-ava");
        BookActivity reader = open(download("B1001", 2), R.id.ic_mdr_eye);

        click(reader, R.id.main_button);
        View lookUp = reader.findViewById(R.id.menu_dictionary);
        // Equal x within half a pixel and a smaller y mean the look-up button sits directly above
        // the menu button.
        assertEquals(reader.findViewById(R.id.main_button).getX(), lookUp.getX(), 0.5f);
        assertTrue(lookUp.getY() < reader.findViewById(R.id.main_button).getY());
        reader.finish();
    }

    // ---- the rules these rest on

    @Test
    public void timeIsLoggedPerPageAndSessionAndAStageNotReadThroughFails() {
        signIn(1003, "POLY", "partner-key-ava");
        BookActivity reader = open(download("B1003", 3), R.id.ic_mdr_eye);

        try {
            Thread.sleep(1200); // a page counts as read after more than a second on screen
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Real time is slept instead of idling the looper, so the second spent on page 1 is
        // measured on the clock.
        tap(reader, 0.9f);
        reader.onBackPressed();
        close(reader);

        // Both the session log and the page log must arrive before the body is checked.
        waitFor(() -> received("POST mdr/read/B1003 ") != null && received("POST mdr/read/page/B1003 ") != null);
        assertTrue(received("POST mdr/read/page/B1003 ").contains("\"page\":1"));
        assertEquals("a stage not read through is not passed", null, received("POST mdr/B1003 "));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void onATabletInLandscapeTwoPagesShowAndTheSpreadPastTheLimitIsLocked() {
        signIn(1001, "IPF", "mia-key");
        BookActivity reader = open(download("B1002", 2), R.id.ic_mdr_ear);

        // In landscape at this width each view holds two pages, and the first spread starts at
        // page 0.
        Signals.PageShown first = shown.get(shown.size() - 1);
        assertEquals(2, first.count);
        assertEquals(0, first.page);
        tap(reader, 0.9f);
        // One tap moves a whole spread, from 0 to 2, and the spread at 2 lies past end_page 2, so
        // the upgrade prompt appears.
        assertEquals(2, lastPage());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ChoiceDialog);
        tap(reader, 0.9f);
        assertEquals(2, lastPage());

        // The new qualifiers take effect on the configurationChange call that follows.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port");
        opened.get(0).configurationChange();
        idle();
        assertFalse("the reader lays itself out again, not recreated", reader.isDestroyed());
        assertEquals("one page to a view in portrait", 1, shown.get(shown.size() - 1).count);
    }

    // ---- helpers

    private void signIn(long id, String client, String key) {
        // client_id is what the tests vary to get IPF or POLY behaviour; the id also becomes the
        // current user.
        User user = new User();
        user.id = id;
        user.client_id = client;
        user.set(context);
        PreferenceStore.putCurrentUser(context, String.valueOf(id));
        PreferenceStore.putString(context, "access_key", key);
    }

    /** The book as the downloads leave it: its files under the content root and a finished record. */
    private Book download(String bid, int endPage) {
        // Copied from the stub tree under stubs/data/books into the content root, so every test
        // starts from the same files.
        Path from = new File("stubs/data/books/" + bid).toPath();
        Path to = new File(ContentRoot.getRoot(0) + bid).toPath();
        // Files.walk lists a directory before its contents, so each folder exists before files are
        // copied into it; REPLACE_EXISTING lets a book be copied again over an earlier copy.
        try (java.util.stream.Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        CachedBookInfo info = new CachedBookInfo();
        info.bookId = bid;
        info.status = 4;
        info.baseDir = to.toString();
        // The record names the copied folder as baseDir, which is where the reader and the
        // recordings folder look.
        CacheManager.getInstance(context).put(info);
        Book book = new Book();
        book.bid = bid;
        book.title = bid;
        book.mdr_support = 1;
        book.start_page = 1;
        // Pages past endPage are the ones the tests expect to be locked or to end the stage.
        book.end_page = endPage;
        return book;
    }

    private BookActivity open(Book book, int stageButton) {
        Intent intent = new Intent(context, StageChooser.class).putExtra("book", book);
        ActivityController<StageChooser> chooser = Robolectric.buildActivity(StageChooser.class, intent).setup();
        opened.add(chooser);
        // Picks the stage by its button, then presses start.
        chooser.get().findViewById(stageButton).performClick();
        chooser.get().findViewById(R.id.mdr_start_read).performClick();
        // 400 ms of looper time lets the chooser start the reader before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent start = shadowOf(chooser.get()).getNextStartedActivity();
        // The reader is built from the exact intent the chooser sent, so it sees the extras the
        // chooser chose.
        ActivityController<BookActivity> reader = Robolectric.buildActivity(BookActivity.class, start).setup();
        opened.add(0, reader);
        idle();
        return reader.get();
    }

    private void close(Activity reader) {
        for (ActivityController<?> controller : opened) {
            // Only the matching controller is destroyed; tearDown later skips it because it is
            // already destroyed.
            if (controller.get() == reader) {
                controller.pause().stop().destroy();
            }
        }
    }

    private int lastPage() {
        return shown.get(shown.size() - 1).page;
    }

    private static void idle() {
        // Advances 500 ms of main-looper time, so delayed posts due within that span run too, not
        // only tasks ready now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** A tap on the screen at a fraction of its width, through the whole view tree. */
    private static void tap(Activity activity, float fx) {
        View root = activity.getWindow().getDecorView();
        // Vertically centred; only the horizontal fraction decides which side of the page is hit.
        float x = root.getWidth() * fx;
        float y = root.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 40 ms apart at the same point, so it reads as a tap and not a drag.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void swipe(Activity activity, float fromX, float toX) {
        View root = activity.getWindow().getDecorView();
        float y = root.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, root.getWidth() * fromX, y, 0));
        // Ten moves 100 ms apart. From 0.8 to 0.2 the fifth move is at 0.8 + (0.2 - 0.8) * 5 / 10
        // = 0.5 of the width, and the up lands at 0.2 after 1100 ms.
        for (int i = 1; i <= 10; i++) {
            float x = root.getWidth() * (fromX + (toX - fromX) * i / 10f);
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, root.getWidth() * toX, y, 0));
        idle();
    }

    /** The colour in the middle of the first page on screen. */
    private static int pagePixel(Activity activity) {
        View container = activity.findViewById(R.id.book_container);
        Bitmap bitmap = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888);
        container.draw(new Canvas(bitmap));
        // Sampled at a quarter of the width, the middle of the left half, so a two-page spread is
        // read from its first page.
        return bitmap.getPixel(container.getWidth() / 4, container.getHeight() / 2);
    }

    private String received(String prefix) {
        // Returns the first call whose text starts with the prefix, or null when none matches.
        for (String call : server.received()) {
            if (call.startsWith(prefix)) {
                return call;
            }
        }
        return null;
    }

    private void waitFor(BooleanSupplier condition) {
        // Up to five seconds of real time, idling the main looper and sleeping 50 ms each round so
        // work on other threads can finish.
        long end = System.nanoTime() + 5_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // On failure the message lists every received call, which shows what did arrive.
        assertTrue(String.valueOf(server.received()), condition.getAsBoolean());
    }
}
