package com.zalrolix.bookshelf;

import static com.zalrolix.StudyFixture.await;
import static com.zalrolix.StudyFixture.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;

import com.taldaro.viewer.BookActivity;
import com.taldaro.zalrolix.R;
import com.zalrolix.StudyFixture;
import com.zalrolix.api.auth.StudyApi;
import com.zalrolix.note.NoteActivity;
import com.zalrolix.readinglog.ReadingLogStore;
import com.zalrolix.recording.RecordingActivity;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The stage chooser of a downloaded book: availability, Start, and the badge on completion. */
@RunWith(RobolectricTestRunner.class)
public class StageChooserTest {

    private StandInServer server;
    private Context context;
    private Book book;

    @Before
    public void setUp() throws Exception {
        // Started here and stopped in tearDown, so every test has its own server for the requests
        // it asserts.
        server = StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        StudyFixture.signInMia(context);
        book = StudyFixture.downloaded(context, "B1002");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private StageChooser open() {
        // The caller extra names BookshelfActivity, as when the shelf opens the chooser.
        Intent intent = new Intent(context, StageChooser.class)
                .putExtra("book", book).putExtra("caller", BookshelfActivity.class.getName());
        return Robolectric.buildActivity(StageChooser.class, intent).setup().get();
    }

    private Intent start(StageChooser chooser) {
        chooser.findViewById(R.id.mdr_start_read).performClick();
        // The main looper's clock is moved 400 ms so any delayed launch posted by the click has
        // run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return shadowOf(chooser).getNextStartedActivity();
    }

    @Test
    public void startRecordsTheAccessAndOpensTheChosenStage() throws Exception {
        StageChooser chooser = open();
        // B1002 has no game zips: warm-up and wrap-up are unavailable, so it opens on stage 2
        assertFalse(chooser.findViewById(R.id.ic_mdr_shower).isActivated());
        assertFalse(chooser.findViewById(R.id.ic_mdr_brain).isActivated());
        assertTrue(((RadioButton) chooser.findViewById(R.id.ic_mdr_ear)).isChecked());

        Intent reader = start(chooser);
        assertEquals(BookActivity.class.getName(), reader.getComponent().getClassName());
        // The default passed is false, so true proves the chooser set blind_mode on the reader's
        // intent.
        assertTrue(reader.getBooleanExtra("blind_mode", false));
        assertEquals(book.getBaseDir(), reader.getStringExtra("book_base_dir"));
        await(() -> received(server.received(), "POST books/access/B1002 "));

        // Choosing the mouth stage and starting again must open the recording screen instead of
        // the reader.
        chooser.findViewById(R.id.ic_mdr_mouth).performClick();
        assertEquals(RecordingActivity.class.getName(), start(chooser).getComponent().getClassName());

        chooser.findViewById(R.id.mdr_read_note).performClick();
        // The note button's intent is read straight after the click, with no 400 ms idle as Start
        // gets.
        assertEquals(NoteActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSubmittedStageIsSentAndTheBadgeShowsWhenTheBookIsDone() throws Exception {
        ReadingLogStore store = StudyFixture.freshLogStore(context);
        // Both fields are set on the book before open, so the chooser already has them when it is
        // built.
        book.s2c = 1;
        book.s3c = 1;
        StageChooser chooser = open();
        chooser.findViewById(R.id.ic_mdr_mouth).performClick();
        // Alpha 0 means the completion badge is hidden before the submit.
        assertEquals(0f, chooser.findViewById(R.id.book_mdr_complete_badge).getAlpha(), 0f);

        StudyApi.submitStage(chooser, 0, "B1002", 4, true);

        // The wait needs both the POST for the stage and an empty log list for user 1001 in the
        // fresh store.
        await(() -> received(server.received(), "POST mdr/B1002 ") && store.getLogsOfUser("1001").isEmpty());
        // Moves the looper two seconds so any delayed or animated change to the badge has run
        // before its alpha is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1f, chooser.findViewById(R.id.book_mdr_complete_badge).getAlpha(), 0f);
    }
}
