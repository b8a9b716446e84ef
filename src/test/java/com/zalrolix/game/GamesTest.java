package com.zalrolix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.taldaro.ContentRoot;
import com.taldaro.cache.CacheManager;
import com.taldaro.cache.CachedBookInfo;
import com.taldaro.database.GameAssetDatabase;
import com.taldaro.game.asset.T_GAME_ASSET;
import com.taldaro.view.ProgressDialog;
import com.taldaro.zalrolix.R;
import com.zalrolix.config.AppResources;
import com.zalrolix.api.auth.GamePrefs;
import com.zalrolix.auth.LoginActivity;
import com.zalrolix.bookshelf.BookshelfActivity;
import com.zalrolix.bookshelf.StageChooser;
import com.zalrolix.dialogs.MessageDialog;
import com.zalrolix.readinglog.ReadingLogStore;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.standin.StandInServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Game-asset updates from the shelf and the warm-up/wrap-up game. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Controllers in the order they were opened; closeTop takes from the end, so it always closes
     * the newest one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        forget(GamePrefs.class, "prefs"); // statics that would still hold the previous test's files
        forget(ReadingLogStore.class, "instance");
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        // Destroys every activity still listed, in opening order; those already closed with
        // closeTop were removed from the list.
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        server.stop();
    }

    /** The first check after sign-in asks, then installs what is missing or older and leaves current assets alone. */
    @Test
    public void firstCheckAfterSignInAsksThenInstallsNewerAndSkipsCurrent() throws Exception {
        install("engine", "e1", 0, "old.txt"); // older than the server's version 1
        install("theme", "t1", 1, "theme.json"); // current

        signIn();
        // Sign-in starts the first check; the supplier returns null until the latest dialog is an
        // AlertDialog, so await keeps polling.
        AlertDialog ask = await("the update is asked", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals(app.getString(R.string.alert_game_first_update),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the progress dialog appear before it is read as the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog); // it may already be closed on a slow machine

        // The progress dialog closing marks the end of the update.
        await("the update ends", () -> !progress.isShowing());
        // The row for e1 now holds version 1, up from the 0 installed above.
        assertEquals(1, GameAssetDatabase.getInstance(app).getEngineAssets("e1").get(0).version);
        assertTrue(asset("engine", "e1", "index.html").isFile());
        // old.txt from the older install is gone, so the engine folder is replaced rather than
        // merged.
        assertFalse(asset("engine", "e1", "old.txt").exists());
        assertTrue(asset("theme", "t1", "theme.json").isFile());
        // No request for the theme's zip shows the current theme was skipped, not fetched again.
        assertFalse(server.received().toString().contains("games/theme/t1.zip"));
        assertFalse(GamePrefs.isFirstGameUpdate(app));
    }

    /** A downloaded book's long-press update fetches all its games, after which its stages are ready. */
    @Test
    public void longPressUpdateMakesTheBookStagesReady() throws Exception {
        // Clearing the first-update flag and stamping the last check now keep sign-in from
        // starting its own update, so only the long press triggers one.
        GamePrefs.setFirstGameUpdate(app, false);
        GamePrefs.setLatestTimestamp(app, System.currentTimeMillis()); // no automatic check today
        downloaded("B1001");
        // Before any update the stage-1 game of the downloaded book is not ready.
        assertFalse(GameAssets.isStageReady(app, "B1001", 1));

        BookshelfActivity shelf = signIn();
        RecyclerView rows = shelf.findViewById(R.id.bookshelf);
        await("the shelf shows books", () -> rows.getChildCount() > 0);
        rows.getChildAt(0).performLongClick(); // the first row is B1001, the one downloaded book
        // The long press shows a list dialog; its item 1 must be the second entry of
        // book_delete_options before it is clicked.
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(app.getResources().getStringArray(R.array.book_delete_options)[1], options.getAdapter().getItem(1));
        options.performItemClick(options, 1, 1);

        // The update question is told apart from the options dialog by its null list view; null is
        // returned until it is showing.
        AlertDialog ask = await("the update is asked", () -> ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() == null ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals(app.getString(R.string.alert_game_user_update),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Both game stages, 1 and 5, must be ready before the content is checked.
        await("the games are installed", () -> GameAssets.isStageReady(app, "B1001", 1) && GameAssets.isStageReady(app, "B1001", 5));
        // The saved content names e1 as the wrap-up engine.
        assertEquals("e1", GameAssets.loadContent(app, "B1001").wrapup_engine_id);
        assertTrue(asset("content", "B1001", "content.json").isFile());
    }

    /** Stage 1 opens the game page with its start data; back asks; exit code 1 submits the stage passed. */
    @Test
    public void gameExitWithPassCodeSubmitsTheStagePassed() throws Exception {
        signIn();
        installGamesOf("B1001");
        // The application flags are read before the game opens, so the check after the page load
        // shows they were left unchanged.
        int flags = app.getApplicationInfo().flags;

        GameActivity game = openStage(1);
        WebView page = game.findViewById(R.id.game_view);
        String url = shadowOf(page).getLastLoadedUrl();
        // The page is the engine's index.html under content root 0, the same path asset builds.
        assertEquals("file://" + ContentRoot.getRoot(0) + "engine/e1/index.html", url);
        // Robolectric runs no page, so onPageFinished is called by hand; the client then loads a
        // javascript: fileLoad call whose data names B1001.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:fileLoad("));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("'bid':'B1001'"));
        assertEquals(flags, app.getApplicationInfo().flags);

        game.onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.game_confirm_exit), ((TextView) confirm.findViewById(AppResources.Ids.message)).getText().toString());
        confirm.findViewById(AppResources.Ids.buttonPrimary).performClick(); // No
        // After No the game stays open.
        assertFalse(game.isFinishing());

        // Exit with code 1 finishes the game; closeTop then destroys it before the wait for a POST
        // carrying stage=1.
        bridge(game, "exit", 1);
        assertTrue(game.isFinishing());
        closeTop();
        await("the stage is sent passed", () -> server.received().stream()
                .anyMatch(r -> r.startsWith("POST mdr/B1001 ") && r.contains("stage=1")));
    }

    /** The exit question is a MessageDialog, whose text can be changed once it is built. */
    @Test
    public void theExitQuestionTakesANewText() {
        MessageDialog confirm = new MessageDialog(app, R.string.game_confirm_exit);
        // The message is replaced after construction and read back from the message view, so
        // setMessage must update the built view.
        confirm.setMessage("Stop now?");
        assertEquals("Stop now?", ((TextView) confirm.findViewById(AppResources.Ids.message)).getText().toString());
    }

    /** Leaving by back, or by a file error (with its toast), submits the stage not passed. */
    @Test
    public void gameLeftByBackOrFileErrorIsNotPassed() throws Exception {
        signIn();
        installGamesOf("B1001");

        // Stage 5 is left twice, first by back and Yes, then by the page reporting a file error.
        GameActivity game = openStage(5);
        game.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(AppResources.Ids.buttonSecondary).performClick(); // Yes
        assertTrue(game.isFinishing());
        closeTop();

        game = openStage(5);
        // fileError must show the need-update toast and finish the game.
        bridge(game, "fileError");
        assertEquals(app.getString(R.string.alert_game_need_update), ShadowToast.getTextOfLatestToast());
        assertTrue(game.isFinishing());
        closeTop();

        // The half-second pause and idle give any submit time to reach the server before checking
        // that no stage POST arrived.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(server.received().toString().contains("POST mdr/B1001"));
    }

    /** The game page reads its own theme and content files beside it, but no other origin. */
    @Test
    public void gamePageReadsItsFilesButNoOtherOrigin() throws Exception {
        signIn();
        installGamesOf("B1001");

        WebView page = openStage(1).findViewById(R.id.game_view);
        // File URLs may read other files beside the page, while universal access stays off, so
        // other origins cannot be read.
        assertTrue(page.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(page.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    /** The books waiting for their games are read back right after they are saved, and none before. */
    @Test
    public void booksWaitingForGamesAreReadBackRightAfterSaving() {
        // With nothing saved, no book waits, so allBooksDownloaded is true.
        assertTrue("nothing saved, nothing waits", GameAssets.allBooksDownloaded(app));
        Book waiting = new Book();
        waiting.bid = "B1001";
        // Saving a one-book list must make the very next read report a book still waiting.
        GameAssets.GameUpdateCache.save(app, new ArrayList<>(List.of(waiting)));
        assertFalse("B1001 has no games yet", GameAssets.allBooksDownloaded(app));
    }

    // ----- helpers -----

    private static void forget(Class<?> type, String staticField) throws Exception {
        // Works only for static fields, since set is given a null receiver; setAccessible lets
        // private fields be cleared.
        Field field = type.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
    }

    private BookshelfActivity signIn() throws Exception {
        LoginActivity login = open(new Intent(app, LoginActivity.class));
        ((EditText) login.findViewById(R.id.auth_login_id)).setText("mia");
        ((EditText) login.findViewById(R.id.auth_client_id)).setText("IPF");
        ((EditText) login.findViewById(R.id.auth_login_password)).setText("reading1");
        login.findViewById(R.id.auth_login_submit).performClick();
        return open(await("the shelf is started", () -> shadowOf(login).getNextStartedActivity()));
    }

    /** Through the stage chooser of B1001, as the shelf opens it; returns the game it starts. */
    private GameActivity openStage(int stage) throws Exception {
        // The book is read from the first entry of stubs/data/books.json, a path relative to the
        // test's working directory.
        Book book = new Gson().fromJson(new FileReader("stubs/data/books.json"), Book[].class)[0];
        StageChooser chooser = open(new Intent(app, StageChooser.class).putExtra("book", book));
        // Stage 1 picks the shower icon and every other stage the brain icon; the started intent's
        // stage extra must then equal the one asked for.
        chooser.findViewById(stage == 1 ? R.id.ic_mdr_shower : R.id.ic_mdr_brain).performClick();
        chooser.findViewById(R.id.mdr_start_read).performClick();
        // The clock is moved 400 ms so any delayed start posted by the click has run before the
        // intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent next = shadowOf(chooser).getNextStartedActivity();
        assertNotNull("no game was started", next);
        assertEquals(stage, next.getIntExtra("stage", 0));
        return open(next);
    }

    /** Calls the page's bridge object as the page does: on a thread of the WebView's own, which has no looper. */
    private static void bridge(GameActivity game, String method, Object... args) throws Exception {
        // Fetches the object registered as tapas; every public method with the given name,
        // overloads included, is invoked in turn with the same args.
        Object tapas = shadowOf((WebView) game.findViewById(R.id.game_view)).getJavascriptInterface("tapas");
        for (java.lang.reflect.Method m : tapas.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                Throwable[] thrown = new Throwable[1];
                // Each call runs on a new thread without a looper that is joined before going on;
                // an exception's cause is rethrown as an AssertionError on the test thread.
                Thread page = new Thread(() -> {
                    try {
                        m.invoke(tapas, args);
                    } catch (Exception e) {
                        thrown[0] = e.getCause();
                    }
                });
                page.start();
                page.join();
                if (thrown[0] != null) throw new AssertionError("the bridge threw", thrown[0]);
            }
        }
        // Idling afterwards runs whatever the bridge posted to the main thread, such as finishing
        // the game.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine, theme and content of the book as an update leaves them. */
    private void installGamesOf(String bid) throws Exception {
        // The engine gets a row with no file written, then the stub index.html is copied in so the
        // page path exists.
        install("engine", "e1", 1, null);
        FileUtils.copyFile(new File("stubs/data/games/engine/e1/index.html"), asset("engine", "e1", "index.html"));
        install("theme", "t1", 1, "theme.json");
        // The content row's JSON names e1 and t1 as the engine and theme of both warm-up and
        // wrap-up.
        GameAssetDatabase.getInstance(app).saveAsset(new T_GAME_ASSET("content", bid, 1, null,
                "{\"warmup_engine_id\":\"e1\",\"warmup_theme_id\":\"t1\",\"wrapup_engine_id\":\"e1\",\"wrapup_theme_id\":\"t1\"}"));
    }

    private void install(String type, String id, int version, String file) throws Exception {
        GameAssetDatabase.getInstance(app).saveAsset(new T_GAME_ASSET(type, id, version, null, null));
        // A null file leaves only the database row; otherwise the file is written with an empty
        // JSON object as its body.
        if (file != null) FileUtils.writeStringToFile(asset(type, id, file), "{}", "UTF-8");
    }

    private static File asset(String type, String id, String file) {
        // For example asset("engine", "e1", "index.html") is root 0 followed by
        // engine/e1/index.html.
        return new File(ContentRoot.getRoot(0) + type + "/" + id + "/" + file);
    }

    private void downloaded(String bid) throws Exception {
        // Copies the stub book folder under content root 0, then caches an entry with status 4 and
        // that base dir for the same id.
        FileUtils.copyDirectory(new File("stubs/data/books/" + bid), new File(ContentRoot.getRoot(0) + bid));
        CachedBookInfo info = new CachedBookInfo();
        info.bookId = bid;
        info.status = 4;
        info.baseDir = ContentRoot.getRoot(0) + bid;
        CacheManager.getInstance(app).put(info);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) throws Exception {
        // The activity class comes from the intent's component, so the intent must name one; the
        // controller is kept for tearDown.
        ActivityController<T> controller = Robolectric.buildActivity(
                (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private void closeTop() {
        // Closes the most recently opened activity and removes it, so tearDown does not destroy it
        // twice.
        opened.remove(opened.size() - 1).pause().stop().destroy();
    }

    /** Runs the main looper until the value is there (not null, not false), for a few seconds at most. */
    private static <T> T await(String what, Supplier<T> value) throws InterruptedException {
        // 100 rounds of idle plus a 50 ms sleep give about five seconds before the timeout; a
        // Boolean false counts as not there, like null.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out: " + what);
    }
}
