/*
 * Tests the app's My Words screens and the reader's word screens through Robolectric against a
 * StandInServer that is started fresh for each test, checking both what the screens show and which
 * calls the server recorded. signIn stores a signed-in user and access key and clears
 * ViewerConfig's static book fields before any screen is built. Every controller a test makes is
 * added to built so that stopServer can destroy it before the server stops. Answers arrive on
 * other threads, so tests poll with waitFor, which sleeps and then advances the paused main looper
 * until a condition holds. Screens are read as flat lists of visible text, and recorded calls are
 * matched by prefix.
 */
package com.zalrolix.words;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldaro.prefs.PreferenceStore;
import com.taldaro.viewer.BookActivity;
import com.taldaro.viewer.ViewerConfig;
import com.taldaro.zalrolix.R;
import com.zalrolix.bookshelf.BookshelfActivity;
import com.zalrolix.rest.response.dao.User;
import com.zalrolix.rest.response.dao.Word;
import com.zalrolix.standin.StandInServer;
import com.zalrolix.word.Entry;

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
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** My Words, the word search, the word detail and the reader's word parts, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WordScreensTest {

    /**
     * A new instance for every test, so calls one test recorded can never satisfy another test's
     * received check.
     */
    private StandInServer server;
    private Context app;
    /**
     * Holds every controller made in a test, whether through build or built by hand; stopServer
     * destroys each of them in the order it was added.
     */
    private final List<ActivityController<?>> built = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // the partner user "ava" has a key of her own in stubs/data, and the saved words friend and turtle
        User user = new User();
        // The user is stored through set(app) together with the access key below, before any
        // screen exists, because build runs each screen's start-up at once.
        user.id = 1003;
        user.name = "Ava Lee";
        user.client_id = "POLY";
        user.set(app);
        PreferenceStore.putString(app, "access_key", "partner-key-ava");
        // These fields are static and so outlive a test;
        // addingASearchedWordGoesToTheUsersOrTheBooksWords and
        // aWordAlreadySavedClosesTheDetailAndAFailedAddKeepsIt set them, and without this reset
        // their book id would reach later tests.
        ViewerConfig.sBookId = null;
        ViewerConfig.sTitle = null;
    }

    @After
    public void stopServer() {
        // the screens leave the bus, so no later test's answers reach them
        built.forEach(ActivityController::destroy);
        server.stop();
    }

    /**
     * setup() takes the activity through create, start, resume and visible in one go; a test that
     * must act between create and start builds its controller by hand and adds it to built itself.
     */
    private <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        built.add(controller);
        return controller.get();
    }

    /**
     * Sleeps in real time so background threads can finish their HTTP calls; an interrupt is
     * rethrown unchecked, so helpers and lambdas need no throws clause.
     */
    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks the condition before each wait, so a condition that already holds returns at once
     * without idling the looper; otherwise each round sleeps 20 ms of wall time and then runs 20
     * ms of main-looper time, letting posted results and delayed runnables run.
     */
    private static void waitFor(String what, BooleanSupplier done) {
        // The deadline is five seconds of wall time from the first check; for example, a condition
        // that first holds on the third check costs about 40 ms.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            pause(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so each started intent is
     * taken only once; polling loops use peekNextStartedActivity instead, so the intent is still
     * there for this call.
     */
    private static Intent started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        return next;
    }

    /** The texts of a RecyclerView's rows (and their children), in order. */
    private static List<String> texts(View view) {
        // Walks the tree depth-first in child order; a visible TextView with text adds that text
        // and stops there, so an EditText counts too; a hidden or empty TextView adds nothing,
        // while a ViewGroup is walked whatever its own visibility. For example, a row holding
        // "turtle" and an empty TextView gives ["turtle"].
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView, and
        // NullPointerException if the activity has no view with that id.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean received(String call) {
        // A match needs only the recorded entry to begin with the given text, such as "PUT
        // words/learn/6", so anything after that prefix is ignored.
        return server.received().stream().anyMatch(r -> r.startsWith(call));
    }

    private Activity myWords(Intent intent) {
        Activity words = build(WordActivity.class, intent);
        // "All (2)" means that both saved words have loaded, so every test that opens My Words
        // this way relies on the signed-in user having exactly two saved words.
        waitFor("the saved words", () -> text(words, R.id.word_select_all).equals("All (2)"));
        return words;
    }

    /** Opens the search box of My Words and looks the typed word up. */
    private void search(Activity words, String word) {
        pause(650);   // the add button takes one tap in 600 ms
        words.findViewById(R.id.word_add).performClick();
        // Runs 100 ms of looper time so the search box is added and laid out before it is looked
        // up and measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup wrapper = words.findViewById(R.id.word_wrapper);
        // The search box is expected as the last child of word_wrapper, that is, drawn on top of
        // the list.
        View searcher = wrapper.getChildAt(wrapper.getChildCount() - 1);
        assertTrue(searcher instanceof WordSearcher);
        // The box's bottom edge must fall inside the wrapper; for example, a y of 1500 and a
        // height of 200 in a wrapper 1600 high fails this check.
        assertTrue("the search box is off the screen", searcher.getY() + searcher.getHeight() <= wrapper.getHeight());
        ((EditText) searcher.findViewById(R.id.word_add_input)).setText(word);
        // Submitting only starts the lookup; each caller waits for the result in its own way.
        searcher.findViewById(R.id.word_add_submit).performClick();
    }

    // ----- jobs -----

    @Test
    public void myWordsFromTheShelfFiltersCountsAndSorts() {
        // Starting from the shelf makes the footer button's own intent the one that opens My
        // Words, since myWords is built from exactly what the shelf started.
        Activity shelf = build(BookshelfActivity.class, new Intent(app, BookshelfActivity.class));
        shelf.findViewById(R.id.footer_my_words).performClick();
        Activity words = myWords(started(shelf));
        RecyclerView list = words.findViewById(R.id.words);

        // One word in each state adds up to the "All (2)" that myWords waited for.
        assertEquals("Learning (1)", text(words, R.id.word_select_not_yet));
        assertEquals("Know it (1)", text(words, R.id.word_select_memorized));
        assertEquals(List.of("turtle", "friend"), texts(list));   // latest first
        words.findViewById(R.id.word_sort_name).performClick();
        // Runs the posted re-sort before the rows are read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("friend", "turtle"), texts(list));
        words.findViewById(R.id.word_select_memorized).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the filter only "friend" is left, so "friend" is the memorised word and "turtle"
        // is the one being learned.
        assertEquals(List.of("friend"), texts(list));
    }

    @Test
    public void searchOpensASavedWordOrTheDictionaryEntries() {
        Activity words = myWords(new Intent(app, WordActivity.class));
        // The capital letter checks that the typed word matches the saved "turtle" without regard
        // to case; the detail intent is read right after this with no wait, so a saved word opens
        // with no server answer.
        search(words, "Turtle");
        Intent saved = started(words);
        assertEquals(WordDetailActivity.class.getName(), saved.getComponent().getClassName());
        // The Word handed over is the saved one, id 6, the same id that savedTurtle uses.
        assertEquals(6, ((Word) saved.getParcelableExtra("word")).id);

        // "kite" is not a saved word, so it goes to a dictionary lookup on the server, and the
        // detail screen is started only once the answer arrives.
        search(words, "kite");
        waitFor("the dictionary entries", () -> shadowOf(words).peekNextStartedActivity() != null);
        Intent found = started(words);
        assertTrue(found.getBooleanExtra("searched", false));
        assertEquals("kite", found.getStringExtra("word"));
        // the detail screen reads the entries back as the Parcelable list they were put as
        Parcel parcel = Parcel.obtain();
        found.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts where writing began; without it,
        // createFromParcel would read from the end of the data.
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        // The screen is built from the intent that went through the parcel, so entries that don't
        // survive parceling would fail here and not pass unnoticed.
        Activity detail = build(WordDetailActivity.class, delivered);
        ArrayList<Entry> entries = delivered.getParcelableArrayListExtra("entries");
        assertEquals("kite", entries.get(0).head);
        shadowOf(Looper.getMainLooper()).idle();
        // The pronunciation shown comes from the parceled entries, which checks that the screen
        // reads them.
        assertTrue(texts(detail.findViewById(R.id.word_definition_view)).contains("/kaɪt/"));
    }

    @Test
    public void aWordTheDictionaryLacksShowsNotFound() {
        Activity words = myWords(new Intent(app, WordActivity.class));
        search(words, "zebra");
        // The latest toast stays null until some toast is shown, which is the signal that the
        // lookup has finished.
        waitFor("the not-found message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("We couldn't find what \"zebra\" means.", ShadowToast.getTextOfLatestToast());
        // A word with no entries starts no detail screen.
        assertNull(shadowOf(words).getNextStartedActivity());
    }

    @Test
    public void savedWordDetailShowsEntriesAndSentencesMemorisesAndDeletesAfterConfirming() {
        Activity detail = build(WordDetailActivity.class, savedTurtle());
        // The entries load without any tap; the sentences below load only once their tab is
        // chosen.
        waitFor("the entries", () -> texts(detail.findViewById(R.id.word_definition_view)).contains("/ˈtɜːrtl/"));
        detail.findViewById(R.id.word_examples).performClick();
        // Lets the tab switch run before waiting on the sentence list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor("the sentences", () -> texts(detail.findViewById(R.id.word_examples_view)).contains("Tiny Turtle is very slow."));

        // The memorise button toggles: the first click sends PUT and the second sends DELETE, both
        // on the learn path of word 6.
        detail.findViewById(R.id.word_memorize).performClick();
        waitFor("memorised", () -> received("PUT words/learn/6"));
        detail.findViewById(R.id.word_memorize).performClick();
        waitFor("not memorised", () -> received("DELETE words/learn/6"));

        detail.findViewById(R.id.word_detail_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Checked right after the click and without any wait, so the deletion cannot be sent
        // before the dialog is confirmed.
        assertFalse(received("DELETE words/6"));
        // button_secondary is the dialog's confirming button here; the screen finishes only after
        // the deletion call has been answered.
        confirm.findViewById(R.id.button_secondary).performClick();
        waitFor("deleted", detail::isFinishing);
        assertTrue(received("DELETE words/6"));
    }

    @Test
    public void aRecycledEntryRowShowsOnlyTheEntryBoundLast() {
        Activity detail = build(WordDetailActivity.class, savedTurtle());
        RecyclerView definitions = detail.findViewById(R.id.word_definition_view);
        waitFor("the entries", () -> definitions.getAdapter() != null);

        // View type 1 and position 1 give a body row; binding the same holder twice must replace
        // its text and not add to it, so a bind that appended rows would turn ["a"] into ["a",
        // "a"].
        RecyclerView.ViewHolder body = definitions.getAdapter().createViewHolder(definitions, 1);
        definitions.getAdapter().bindViewHolder(body, 1);
        List<String> once = texts(body.itemView);
        definitions.getAdapter().bindViewHolder(body, 1);
        assertEquals(once, texts(body.itemView));
    }

    /** The sentences tab chosen before the sentences come: once they come, they show without the empty text. */
    @Test
    public void sentencesChosenBeforeTheyComeShowWithoutTheEmptyText() {
        // create() alone makes the views but starts no loading, so choosing the tab at this point
        // has to show the empty text.
        ActivityController<WordDetailActivity> myWords = Robolectric.buildActivity(WordDetailActivity.class, savedTurtle()).create();
        built.add(myWords);
        myWords.get().findViewById(R.id.word_examples).performClick();
        assertEquals(View.VISIBLE, myWords.get().findViewById(R.id.word_examples_empty).getVisibility());
        // Starting and resuming the screen lets the sentences load; once they come, the list must
        // show and the empty text must go.
        myWords.start().resume().visible();
        waitFor("the sentences", () -> myWords.get().findViewById(R.id.word_examples_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, myWords.get().findViewById(R.id.word_examples_empty).getVisibility());

        // The reader's own detail screen, which has the same class name in another package, is
        // checked in the same way for a searched word.
        ActivityController<com.taldaro.viewer.word.WordDetailActivity> reader = Robolectric.buildActivity(
                com.taldaro.viewer.word.WordDetailActivity.class, new Intent(app, com.taldaro.viewer.word.WordDetailActivity.class)
                        .putExtra("searched", true).putExtra("word", "turtle")).create();
        built.add(reader);
        reader.get().findViewById(R.id.word_detail_sentence_tab).performClick();
        assertEquals(View.VISIBLE, reader.get().findViewById(R.id.word_detail_no_sentences).getVisibility());
        reader.start().resume().visible();
        waitFor("the book's sentences", () -> reader.get().findViewById(R.id.word_detail_sentences).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, reader.get().findViewById(R.id.word_detail_no_sentences).getVisibility());
    }

    @Test
    public void addingASearchedWordGoesToTheUsersOrTheBooksWords() {
        // a book read before leaves its id and title in ViewerConfig; My Words takes neither
        ViewerConfig.sBookId = "B1001";
        ViewerConfig.sTitle = "The Red Kite";
        Activity words = myWords(new Intent(app, WordActivity.class));
        search(words, "kite");
        waitFor("the dictionary entries", () -> shadowOf(words).peekNextStartedActivity() != null);
        // My Words' detail screen is built from the intent its search started, with the book
        // fields set above still in place.
        Activity myWordsDetail = build(WordDetailActivity.class, started(words));
        // Reads the whole window, so the book title must appear nowhere on the screen, not only in
        // one view.
        assertFalse(texts(myWordsDetail.getWindow().getDecorView()).toString().contains("Red Kite"));
        myWordsDetail.findViewById(R.id.word_detail_add).performClick();
        waitFor("added outside a book", myWordsDetail::isFinishing);
        // Outside a book the word is posted to "words/empty", not to the book id left in
        // ViewerConfig.
        assertTrue(received("POST words/empty"));
        assertFalse(received("POST words/B1001"));

        // In the reader, the add goes to the path of the book that ViewerConfig names, so the id
        // is changed first.
        ViewerConfig.sBookId = "B1003";
        Intent moon = new Intent(app, com.taldaro.viewer.word.WordDetailActivity.class).putExtra("searched", true).putExtra("word", "moon");
        Activity readerDetail = build(com.taldaro.viewer.word.WordDetailActivity.class, moon);
        readerDetail.findViewById(R.id.word_detail_add).performClick();
        waitFor("added to the book", readerDetail::isFinishing);
        assertTrue(received("POST words/B1003"));
    }

    @Test
    public void readerMenuOpensTheBooksWordsAndTheSearchBox() {
        // The path is relative to the working directory, and the trailing slash is part of the
        // value passed.
        Intent open = new Intent(app, BookActivity.class)
                .putExtra("book_base_dir", new File("stubs/data/books/B1001").getAbsolutePath() + "/")
                .putExtra("bid", "B1001");
        BookActivity reader = build(BookActivity.class, open);
        shadowOf(Looper.getMainLooper()).idle();

        reader.findViewById(R.id.menu_online).performClick();
        Intent listIntent = started(reader);
        Activity list = build(com.taldaro.viewer.word.WordActivity.class, listIntent);
        RecyclerView grid = list.findViewById(R.id.word_list);
        // The book's list shows only "friend", and it is loaded with a GET on that book's path.
        waitFor("the book's words", () -> texts(grid).equals(List.of("friend")));
        assertTrue(received("GET words/B1001"));

        // The action button closes the list and leaves the search box on top of the reader's
        // word_layer.
        list.findViewById(R.id.word_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isFinishing());
        ViewGroup layer = reader.findViewById(R.id.word_layer);
        View box = layer.getChildAt(layer.getChildCount() - 1);
        assertTrue(box instanceof com.taldaro.viewer.word.WordSearcher);
        ((EditText) box.findViewById(R.id.word_search_input)).setText("Friend");
        box.findViewById(R.id.word_search_button).performClick();
        assertEquals(5, ((Word) started(reader).getParcelableExtra("word")).id);

        // The menu's words button opens the same search box again as the top child of the layer.
        reader.findViewById(R.id.menu_words).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(layer.getChildAt(layer.getChildCount() - 1) instanceof com.taldaro.viewer.word.WordSearcher);
    }

    // ----- rules and error paths -----

    @Test
    public void aWordAlreadySavedClosesTheDetailAndAFailedAddKeepsIt() {
        ViewerConfig.sBookId = "B1003";
        // "Turtle" is already saved, yet the add still ends by closing the detail screen.
        Intent turtle = new Intent(app, com.taldaro.viewer.word.WordDetailActivity.class).putExtra("searched", true).putExtra("word", "Turtle");
        Activity again = build(com.taldaro.viewer.word.WordDetailActivity.class, turtle);
        again.findViewById(R.id.word_detail_add).performClick();
        waitFor("the already-added answer", again::isFinishing);

        // With the server stopped the add cannot succeed, and the screen must stay open after half
        // a second and an idled looper.
        server.stop();
        Intent moon = new Intent(app, com.taldaro.viewer.word.WordDetailActivity.class).putExtra("searched", true).putExtra("word", "moon");
        Activity offline = build(com.taldaro.viewer.word.WordDetailActivity.class, moon);
        offline.findViewById(R.id.word_detail_add).performClick();
        pause(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(offline.isFinishing());
    }

    /** My Words' detail screen for the saved word "turtle" (id 6). */
    private Intent savedTurtle() {
        // Only the id and the word are set; id 6 is the id in the learn and delete paths that
        // savedDetail tests expect.
        Word turtle = new Word();
        turtle.id = 6;
        turtle.word = "turtle";
        return new Intent(app, WordDetailActivity.class).putExtra("word", turtle);
    }
}
