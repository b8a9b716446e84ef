/*
 * Exercises downloading, stopping, failing, deleting and re-downloading books from a signed-in
 * bookshelf, against a StandInServer that serves a per-test copy of stubs/data. Each test runs on
 * mobile data, so every tap on a book that is not downloaded first shows the
 * recommend_wifi_connection question, which confirm() answers. State is read from two places:
 * status() reads the shelf adapter's book model, record() reads the CacheManager's stored record,
 * and the tests check both. A recorder on the event bus collects the downloaded value of every
 * DownloadProgressEvent during the test.
 */
package com.zalrolix.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.otto.Subscribe;
import com.taldaro.ContentRoot;
import com.taldaro.cache.CacheManager;
import com.taldaro.cache.CachedBookInfo;
import com.taldaro.event.EventBus;
import com.taldaro.event.download.state.DownloadProgressEvent;
import com.taldaro.zalrolix.R;
import com.zalrolix.api.auth.GamePrefs;
import com.zalrolix.auth.LoginActivity;
import com.zalrolix.bookshelf.adapter.BookshelfAdapter;
import com.zalrolix.payload.BookModels;
import com.zalrolix.util.ReDownloadDialog;
import com.zalrolix.standin.StandInServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Book downloads from the shelf, their stop and failure, the long-press menus and deletion. */
@RunWith(RobolectricTestRunner.class)
public class BookDownloadTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * A per-test copy of stubs/data, so a test can rename served files without touching the shared
     * stubs.
     */
    private File data;
    private StandInServer server;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<Long> progress = new ArrayList<>();
    private final Object recorder = new Object() {
        @Subscribe
        public void onProgress(DownloadProgressEvent event) {
            progress.add(event.downloaded);
        }
    };
    private Activity shelf;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        data = temp.newFolder("data");
        FileUtils.copyDirectory(new File("stubs/data"), data);
        server = StandInServer.start(data);
        // Registered before any screen opens, so no progress event of the first download is
        // missed.
        EventBus.register(recorder);
        // on mobile data, so a download asks first
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shelf = signIn();
        list = shelf.findViewById(R.id.bookshelf);
        // The shelf lists three books. Waiting for B1003's row as well ensures the rows are laid
        // out, since row() returns null for a position that has no view holder.
        waitUntil(() -> adapter().getItemCount() == 3 && row("B1003") != null);
    }

    @After
    public void tearDown() {
        // Unregistered first, so nothing more is added to progress while the screens come down.
        EventBus.unregister(recorder);
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        server.stop();
    }

    // ----- jobs -----

    @Test
    public void tapDownloadsTheBookAfterAskingOnMobileDataThenOpensTheStageChooser() {
        download("B1001");

        // The package ends up unpacked in the book's folder with its .zip gone, and the row hides
        // its download wrapper once the download is done.
        String dir = ContentRoot.getRoot(0) + "B1001";
        assertTrue(new File(dir, "B1001.xml").isFile());
        assertTrue(new File(dir, "contents").isDirectory());
        assertFalse(new File(dir + ".zip").exists());
        assertFalse(progress.isEmpty());
        assertEquals(View.GONE, row("B1001").findViewById(R.id.bookshelf_download_wrapper).getVisibility());

        row("B1001").performClick();
        Intent next = shadowOf(shelf).getNextStartedActivity();
        assertEquals(StageChooser.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tapWhileDownloadingStopsItAndTheRedownloadMenuStartsOver() {
        synchronized (server) { // the server answers nothing meanwhile
            row("B1001").performClick();
            confirm();
            // Status 2 is reached while the server is held. The second tap therefore finds the
            // download still running and stops it at once, to status 6.
            waitUntil(() -> status("B1001") == 2);
            row("B1001").performClick();
            assertEquals(6, status("B1001"));
        }
        // 300 ms after the server is released, the stored record is still 6, so the held-back
        // answer did not resume the download.
        sleep(300);
        assertEquals(6, record("B1001").status);

        // long-press > "Delete this download" > OK: the book is not downloaded again
        row("B1001").performLongClick();
        chooseMenuItem(0);
        confirm();
        waitUntil(() -> status("B1001") == 7);
        assertNull(record("B1001"));
        // After the delete, the book downloads again from the start, with the usual question.
        download("B1001");
    }

    @Test
    public void aFailedDownloadLeavesTheBookDownloadable() throws Exception {
        // Moving the book's folder out of the served data makes the download fail, to status 5.
        // Moving it back and tapping again succeeds, to status 4.
        File book = new File(data, "books/B1002");
        File away = new File(data, "B1002-away");
        assertTrue(book.renameTo(away));
        row("B1002").performClick();
        confirm();
        waitUntil(() -> status("B1002") == 5);

        assertTrue(away.renameTo(book));
        row("B1002").performClick();
        confirm();
        waitUntil(() -> status("B1002") == 4);
        assertTrue(new File(ContentRoot.getRoot(0) + "B1002", "B1002.xml").isFile());
    }

    @Test
    public void deleteOneBookRemovesItsFilesRecordAndStores() {
        download("B1001");
        // A bookmark stored under the book's id must be removed along with the book.
        context().getSharedPreferences("bookmarks", 0).edit().putString("B1001", "3").commit();

        row("B1001").performLongClick();
        chooseMenuItem(0);
        confirm();
        waitUntil(() -> status("B1001") == 7);

        assertNull(record("B1001"));
        assertFalse(new File(ContentRoot.getRoot(0) + "B1001").exists());
        assertFalse(context().getSharedPreferences("bookmarks", 0).contains("B1001"));
    }

    @Test
    public void aDeletedBookGetsItsGameContentBackWhenDownloadedAgain() {
        GamePrefs.setFirstGameUpdate(context(), false); // games come without asking
        // Game content sits outside the book's folder. The delete has to remove it on its own, and
        // a new download must bring it back.
        File content = new File(ContentRoot.getRoot(0) + "content/B1001/content.json");
        download("B1001");
        waitUntil(content::isFile);

        row("B1001").performLongClick();
        chooseMenuItem(0);
        confirm();
        waitUntil(() -> status("B1001") == 7);
        assertFalse(content.exists());

        download("B1001");
        waitUntil(content::isFile);
    }

    @Test
    public void seriesDownloadAndSeriesDeleteTakeEveryBookOfTheSeries() {
        // long-press a book not downloaded > "Download this series" > Download
        row("B1001").performLongClick();
        // On a book that is not downloaded, menu item 1 downloads its series. On a downloaded
        // book, item 2 deletes the series.
        chooseMenuItem(1);
        ShadowAlertDialog ask = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The question names the number of books and the series. B1003 is outside that series and
        // stays at 7.
        assertTrue(ask.getMessage().toString().contains("2 books of First Steps"));
        confirm();
        waitUntil(() -> status("B1001") == 4 && status("B1002") == 4);
        assertEquals(7, status("B1003"));

        // long-press a downloaded book > "Delete this series" > OK
        row("B1002").performLongClick();
        // A long press on B1002 alone removes both books, their records and their folders.
        chooseMenuItem(2);
        confirm();
        waitUntil(() -> status("B1001") == 7 && status("B1002") == 7);
        assertNull(record("B1001"));
        assertNull(record("B1002"));
        assertFalse(new File(ContentRoot.getRoot(0) + "B1002").exists());
    }

    @Test
    public void aDownloadedBookStaysDownloadedAfterARestart() throws Exception {
        download("B1003");

        // a new process: nothing in memory, the shelf is built again from what was stored
        Field instance = CacheManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling CacheManager's static instance makes the next getInstance build a new manager.
        // The old shelf stays in screens and is destroyed at teardown.
        instance.set(null, null);
        ActivityController<BookshelfActivity> again = Robolectric.buildActivity(BookshelfActivity.class,
                new Intent(context(), BookshelfActivity.class));
        screens.add(again);
        shelf = again.setup().get();
        list = shelf.findViewById(R.id.bookshelf);
        waitUntil(() -> adapter().getItemCount() == 3 && row("B1003") != null);

        // Both the shelf's model and the stored record must show 4.
        assertEquals(4, status("B1003"));
        assertEquals(4, record("B1003").status);
    }

    @Test
    public void confirmingTheRedownloadQuestionAsksForOneRedownload() {
        List<String> asked = new ArrayList<>();
        Object redownloads = new Object() {
            @Subscribe
            public void onRedownload(BookModels.BookHolder event) {
                asked.add(event.book.bid);
            }
        };
        download("B1003");
        // Registered only now, so only events that follow the dialog's click are recorded. It is
        // unregistered in finally, so a failing click does not leave it on the static bus.
        EventBus.register(redownloads);
        try {
            new ReDownloadDialog(shelf, adapter().findBookById("B1003")).show();
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        } finally {
            EventBus.unregister(redownloads);
        }
        // Exactly one event, for B1003, so confirming must not post twice.
        assertEquals(List.of("B1003"), asked);
    }

    // ----- the screens -----

    private Activity signIn() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class);
        screens.add(login);
        Activity screen = login.setup().get();
        ((EditText) screen.findViewById(R.id.auth_login_id)).setText("mia");
        ((EditText) screen.findViewById(R.id.auth_client_id)).setText("IPF");
        ((EditText) screen.findViewById(R.id.auth_login_password)).setText("reading1");
        screen.findViewById(R.id.auth_login_submit).performClick();
        // A one-element array lets the lambda keep the intent it found. This wait looks for the
        // started intent, not for the login screen to finish.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        ActivityController<BookshelfActivity> controller = Robolectric.buildActivity(BookshelfActivity.class, next[0]);
        screens.add(controller);
        return controller.setup().get();
    }

    /** Taps a book not downloaded, confirms the mobile-data question, waits for status 4. */
    private void download(String bid) {
        row(bid).performClick();
        ShadowAlertDialog ask = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Confirms that the dialog is the mobile-data question before answering it.
        assertEquals(context().getString(R.string.recommend_wifi_connection), ask.getMessage().toString());
        confirm();
        // Also waits for the row, because row() is null while the list has no view holder at that
        // position.
        waitUntil(() -> status(bid) == 4 && row(bid) != null);
    }

    private static void confirm() {
        // Taps the positive button of the newest alert dialog and then runs 50 ms of main-looper
        // time for what the click posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void chooseMenuItem(int index) {
        androidx.appcompat.app.AlertDialog menu = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The index is passed as both the position and the id.
        menu.getListView().performItemClick(null, index, index);
        idle();
    }

    private BookshelfAdapter adapter() {
        return (BookshelfAdapter) list.getAdapter();
    }

    private View row(String bid) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and row()
        // passes that null on.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(adapter().indexOfBook(bid));
        return holder == null ? null : holder.itemView;
    }

    private int status(String bid) {
        return adapter().findBookById(bid).status;
    }

    private static CachedBookInfo record(String bid) {
        // null when the book has no stored record, which is what the delete tests assert.
        return CacheManager.getInstance(context()).getCachedBookInfo(bid);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        // Advances the main looper's clock by 50 ms and runs whatever falls due, so work posted
        // with a short delay also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void sleep(long ms) {
        try {
            // An interruption becomes an AssertionError, so the helpers need no throws clause.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void waitUntil(BooleanSupplier done) {
        // The condition is checked before sleeping, so one that already holds returns at once. 300
        // rounds of 50 ms allow about 15 seconds in all.
        for (int i = 0; i < 300; i++) {
            if (done.getAsBoolean()) return;
            sleep(50);
            idle();
        }
        throw new AssertionError("timed out");
    }
}
