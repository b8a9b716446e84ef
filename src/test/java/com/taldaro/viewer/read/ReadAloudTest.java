/*
 * Drives the book reader under Robolectric on the main looper's virtual clock, checking which
 * sounds play, when pages turn, and what the quiz check, page objects and pen do. Each test calls
 * open(), which builds the stage chooser for the downloaded book, clicks a stage button and the
 * start button, then builds the reader from the intent the chooser started. Both controllers go
 * into opened so that tearDown can finish and destroy them. Sounds are observed through players,
 * which a ShadowMediaPlayer create listener fills, and are read back sorted by playing(). Taps go
 * to the decor view at fractions of its size, and click and touch let fixed time pass after each
 * action.
 */
package com.taldaro.viewer.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.taldaro.cache.CacheManager;
import com.taldaro.database.ReaderDbHelper;
import com.taldaro.storage.PageStore;
import com.taldaro.viewer.BookActivity;
import com.taldaro.viewer.R;
import com.taldaro.viewer.ViewerConfig;
import com.taldaro.viewer.page.ViewState;
import com.taldaro.viewer.widget.GameRuntimeActivity;
import com.taldaro.viewer.widget.WidgetActivity;
import com.zalrolix.StudyFixture;
import com.zalrolix.bookshelf.StageChooser;
import com.zalrolix.readinglog.ReadingLogStore;
import com.zalrolix.rest.response.dao.Book;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Read-aloud, listening mode, the quiz and its check, page objects and the pen, in B1003 (2.5 s narration a page). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppStart.Speaker.class)
public class ReadAloudTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The reader is inserted at index 0 and its chooser after it, so tests reach the reader with
     * get(0) and remove(0).
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Every shadow player created during the test, in creation order; AppStart.playing reads this
     * list to report the current sounds.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // The stores are singletons holding their first context; each test starts with its own.
        for (Class<?> store : new Class<?>[] {PageStore.class, CacheManager.class, ReadingLogStore.class}) {
            // Reflection reaches each store's private static instance field, and nulling it drops
            // the instance left behind by an earlier test.
            Field instance = store.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AppStart.installPlayer();
        // The create listener is static on ShadowMediaPlayer, so every player made from here on
        // lands in players, whatever code creates it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Clears the static book id so that a value set by an earlier test's reader cannot carry
        // over.
        ViewerConfig.sBookId = null;
        StudyFixture.signInMia(context);
    }

    @After
    public void tearDown() {
        // Each activity is marked finishing and then walked down to destroyed, so none of them
        // stays alive into the next test.
        for (ActivityController<?> controller : opened) {
            controller.get().finish();
            controller.pause().stop().destroy();
        }
        // The server is stopped last, after every activity that could still reach it has been
        // destroyed.
        server.stop();
    }

    // ---- the jobs

    @Test
    public void listeningReadsEachPageOverTheMusicAndTurnsThePageWhenItsNarrationEnds() throws Exception {
        Activity reader = open(R.id.ic_mdr_ear);
        assertEquals("nothing plays before the listening dialog is closed", List.of(), playing());
        // Listening mode opens a dialog over the reader, and its cancel button starts playback.
        ShadowDialog.getLatestDialog().findViewById(R.id.action_cancel).performClick();
        idle(100);
        assertEquals(List.of("bgm.wav", "p02_us.wav"), playing());

        // The narration lasts 2.5 s, so 2500 ms after the first 100 ms passes its end: the page
        // index reads 2 and only the music is left, and 1000 ms later page 3's narration joins it.
        idle(2500);
        assertEquals("its narration over, the page turns", 2, ViewState.getInstance(reader).getCurrentPage());
        assertEquals(List.of("bgm.wav"), playing());
        idle(1000);
        assertEquals("a second later the next page is read", List.of("bgm.wav", "p03_us.wav"), playing());

        // read_play toggles both the narration and the music; each click lets 500 ms pass, so the
        // state has settled before the check.
        click(reader, R.id.read_play);
        assertEquals("a pause stops the music too", List.of(), playing());
        click(reader, R.id.read_play);
        assertEquals(List.of("bgm.wav", "p03_us.wav"), playing());
    }

    @Test
    public void musicPausedWithTheNarrationStaysPausedWhenThePageTurns() throws Exception {
        Activity reader = open(R.id.ic_mdr_ear);
        ShadowDialog.getLatestDialog().findViewById(R.id.action_cancel).performClick();
        idle(100);
        click(reader, R.id.read_play);
        // While paused, a tap on the left tenth turns back to the intro page; nothing plays at
        // once, and after a further second its music and narration start together.
        touch(reader, 0.1f, 0.5f);
        assertEquals("the intro page's music waits for its narration", List.of(), playing());
        idle(1000);
        assertEquals(List.of("intro.wav", "p01_us.wav"), playing());
    }

    @Test
    public void theReadPanelChangesSpeedAndVoiceAndShowsTheTime() throws Exception {
        Activity reader = open(R.id.ic_mdr_eye);
        click(reader, R.id.main_button);
        click(reader, R.id.menu_read);
        // The menu's read entry starts the narration of the page shown, and 1000 ms lets it begin.
        idle(1000);
        assertEquals(List.of("p02_us.wav"), playing());
        // The 2.5 s narration shows as 00:02, so the half second is dropped from the total time.
        assertEquals("00:02", ((TextView) reader.findViewById(R.id.read_total_time)).getText().toString());

        click(reader, R.id.read_speed_up);
        // The playing list tags a sound played at another speed with its factor, here x1.5 after
        // one speed-up.
        assertEquals(List.of("p02_us.wav x1.5"), playing());
        // The voice button swaps the _us narration file for the _gb one, and the new player keeps
        // the 1.5 factor.
        click(reader, R.id.read_gb_button);
        idle(1000);
        assertEquals("the voice changes and the speed stays", List.of("p02_gb.wav x1.5"), playing());
    }

    @Test
    public void theQuizCheckShowsOnAQuizPageAndTogglesThere() throws Exception {
        Activity reader = open(R.id.ic_mdr_eye);
        TextView check = reader.findViewById(R.id.quiz_tool);
        idle(1000);
        // The check is hidden on the opening page, and a tap on the right tenth turns forward to
        // the quiz page.
        assertTrue(check.getVisibility() != View.VISIBLE);

        touch(reader, 0.9f, 0.5f);
        assertEquals(View.VISIBLE, check.getVisibility());
        assertEquals("Check answers", check.getText().toString());
        click(reader, R.id.quiz_tool);
        assertEquals("Try again", check.getText().toString());
        // Going forward and then back leaves the quiz page and returns to it, and its label has to
        // survive the round trip.
        touch(reader, 0.9f, 0.5f);
        touch(reader, 0.1f, 0.5f);
        assertEquals("the page keeps its state", "Try again", check.getText().toString());
        click(reader, R.id.quiz_tool);
        assertEquals("Check answers", check.getText().toString());
    }

    @Test
    public void theQuizCheckStaysWhenItsPageComesBackWhileItSlidesAway() throws Exception {
        Activity reader = open(R.id.ic_mdr_eye);
        idle(1000);
        touch(reader, 0.9f, 0.5f);
        // press lets no time pass, so the back turn starts and the forward turn follows while the
        // quiz page is still sliding away; the 500 ms afterwards lets both finish.
        press(reader, 0.1f, 0.5f);
        press(reader, 0.9f, 0.5f);
        idle(500);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.quiz_tool).getVisibility());
    }

    @Test
    public void chosenQuizAnswersAreMarkedRightOrWrongClearedByTryAgainAndKept() throws Exception {
        Activity reader = open(R.id.ic_mdr_eye);
        touch(reader, 0.9f, 0.5f);
        // A tapped choice is first marked as chosen, then marked right or wrong by the check, and
        // try again removes its background.
        choice(reader, "In a tree").performClick();
        assertEquals(context.getColor(R.color.quiz_chosen), mark(reader, "In a tree"));
        click(reader, R.id.quiz_tool);
        assertEquals(context.getColor(R.color.quiz_wrong), mark(reader, "In a tree"));
        click(reader, R.id.quiz_tool);
        assertEquals("try again clears the answer and its mark", 0, mark(reader, "In a tree"));
        choice(reader, "In the sea").performClick();
        click(reader, R.id.quiz_tool);
        assertEquals(context.getColor(R.color.quiz_right), mark(reader, "In the sea"));

        // remove(0) takes the reader, not the chooser, and destroys it, so the reopened reader has
        // to restore the answer and the label from what was stored.
        opened.remove(0).pause().stop().destroy();
        reader = open(R.id.ic_mdr_eye);
        assertEquals("reopened as it was left", context.getColor(R.color.quiz_right), mark(reader, "In the sea"));
        assertEquals("Try again", ((TextView) reader.findViewById(R.id.quiz_tool)).getText().toString());
    }

    @Test
    public void pageObjectsPlayOrOpenAndPenStrokesAreKeptPerPage() throws Exception {
        Activity reader = open(R.id.ic_mdr_eye);
        // The middle of the opening page holds an object that plays its own sound.
        touch(reader, 0.5f, 0.5f);
        assertEquals(List.of("turtle_us.wav"), playing());

        // On the next page the middle object starts WidgetActivity with the quiz folder under the
        // book's directory as its path.
        touch(reader, 0.9f, 0.5f);
        touch(reader, 0.5f, 0.5f);
        Intent widget = shadowOf(reader).getNextStartedActivity();
        assertEquals(WidgetActivity.class.getName(), widget.getComponent().getClassName());
        assertEquals(ViewerConfig.sBookDir + "/widgets/quiz/", widget.getStringExtra("path"));
        // Pausing the reader matches it going under the started activity; it must not finish.
        opened.get(0).pause();
        assertFalse("the reader stays open under it", reader.isFinishing());
        opened.get(0).resume();
        touch(reader, 0.9f, 0.5f);
        touch(reader, 0.5f, 0.5f);
        // The object one page further starts an activity that carries the book id as content_id.
        assertEquals("B1003", shadowOf(reader).getNextStartedActivity().getStringExtra("content_id"));

        click(reader, R.id.main_button);
        click(reader, R.id.menu_pen);
        // In pen mode, a tap after the two forward turns is stored as a page 3 stroke, both as a
        // file under the notes directory and as a row in the pen table.
        touch(reader, 0.2f, 0.3f);
        assertTrue(new File(ViewerConfig.getPageNotesDir(), "page_3.pen").isFile());
        // Try-with-resources closes the cursor; the query keeps only this book's rows.
        try (Cursor rows = ReaderDbHelper.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT page FROM pen WHERE bid = ?", new String[] {"B1003"})) {
            assertTrue(rows.moveToFirst());
            assertEquals(3, rows.getInt(0));
        }
    }

    @Test
    public void widgetAndGamePagesLoadWithoutReachingOtherFiles() throws Exception {
        Activity reader = open(R.id.ic_mdr_eye);
        touch(reader, 0.9f, 0.5f);
        touch(reader, 0.5f, 0.5f);
        Intent widget = shadowOf(reader).getNextStartedActivity();
        touch(reader, 0.9f, 0.5f);
        touch(reader, 0.5f, 0.5f);
        Intent game = shadowOf(reader).getNextStartedActivity();
        // The two captured intents are started as real activities, and tearDown destroys them
        // along with the rest.
        opened.add(Robolectric.buildActivity(WidgetActivity.class, widget).setup());
        opened.add(Robolectric.buildActivity(GameRuntimeActivity.class, game).setup());

        // The last two controllers are the widget and the game, because opened also holds the
        // chooser and the reader.
        for (ActivityController<?> page : opened.subList(opened.size() - 2, opened.size())) {
            WebView view = page.get().findViewById(R.id.widget_webview);
            assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("/index.html"));
            // Both pages must load their index.html with file-URL access to other files and to
            // other origins turned off.
            assertFalse("no other file", view.getSettings().getAllowFileAccessFromFileURLs());
            assertFalse("no other origin", view.getSettings().getAllowUniversalAccessFromFileURLs());
        }
    }

    // ---- helpers

    /** B1003 downloaded, opened from the stage chooser with that stage's button. */
    private Activity open(int stageButton) throws Exception {
        // The fixture supplies the book as downloaded, and it reaches the chooser as the book
        // extra.
        Book book = StudyFixture.downloaded(context, "B1003");
        ActivityController<StageChooser> chooser = Robolectric.buildActivity(StageChooser.class,
                new Intent(context, StageChooser.class).putExtra("book", book)).setup();
        opened.add(chooser);
        chooser.get().findViewById(stageButton).performClick();
        chooser.get().findViewById(R.id.mdr_start_read).performClick();
        // 400 ms lets the chooser's start action run, so its shadow holds the reader's intent.
        idle(400);
        ActivityController<BookActivity> reader = Robolectric.buildActivity(BookActivity.class,
                shadowOf(chooser.get()).getNextStartedActivity()).setup();
        opened.add(0, reader);
        // 500 ms lets the reader lay out and show its first page before the test acts.
        idle(500);
        return reader.get();
    }

    private static View choice(Activity reader, String text) {
        ViewGroup quiz = reader.findViewById(R.id.quiz_layer);
        // Only direct children of quiz_layer are scanned, and each is cast to TextView; a missing
        // text fails the test with that text in the message.
        for (int i = 0; i < quiz.getChildCount(); i++) {
            if (((TextView) quiz.getChildAt(i)).getText().toString().equals(text)) {
                return quiz.getChildAt(i);
            }
        }
        throw new AssertionError("no choice " + text);
    }

    /** The colour a choice is marked with, 0 when none. */
    private static int mark(Activity reader, String text) {
        Drawable background = choice(reader, text).getBackground();
        // A choice with no background counts as unmarked and gives 0; any other background is read
        // as a ColorDrawable.
        return background != null ? ((ColorDrawable) background).getColor() : 0;
    }

    private List<String> playing() {
        List<String> sounds = AppStart.playing(players);
        // Natural order makes the assertions independent of the order players were made in, e.g.
        // bgm.wav before p02_us.wav.
        sounds.sort(null);
        return sounds;
    }

    private static void idle(long ms) {
        // idleFor moves the main looper's clock forward and runs every task that falls due, so all
        // timings in these tests are virtual.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(500);
    }

    /** A tap on the screen at fractions of its width and height. */
    private static void touch(Activity activity, float fx, float fy) {
        press(activity, fx, fy);
        idle(100);
    }

    /** The tap alone, with no time let pass after it. */
    private static void press(Activity activity, float fx, float fy) {
        // Coordinates are fractions of the decor view's size, so on a 480 px wide view 0.9 lands
        // at x = 432.
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // DOWN and UP hit the same point with the same down time, and UP's event time is 40 ms
        // later, which makes a short tap rather than a long press.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, root.getWidth() * fx, root.getHeight() * fy, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, root.getWidth() * fx, root.getHeight() * fy, 0));
    }
}
