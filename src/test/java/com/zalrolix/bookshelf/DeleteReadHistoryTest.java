package com.zalrolix.bookshelf;

import static com.zalrolix.StudyFixture.await;
import static com.zalrolix.StudyFixture.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.app.AlertDialog;

import com.taldaro.database.ReaderDbHelper;
import com.taldaro.storage.PageStore;
import com.taldaro.viewer.ViewerConfig;
import com.taldaro.zalrolix.R;
import com.zalrolix.StudyFixture;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Clearing a book's reading history from the stage chooser's button. */
@RunWith(RobolectricTestRunner.class)
public class DeleteReadHistoryTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void everythingChosenIsClearedAndTheServerToldToDropTheRecordings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StudyFixture.signInMia(context);
        Book book = StudyFixture.downloaded(context, "B1002");
        // Both the plain id and the BLIND-suffixed id get a saved page, so the checks below show
        // that both keys are cleared, not just the book id.
        PageStore.getInstance(context).putPage("B1002", 3);
        PageStore.getInstance(context).putPage("B1002BLIND", 2);
        // Only the parent of p1.png is created, which is the page-notes folder itself; the image
        // is never written, so the later check is on the folder.
        new File(ViewerConfig.getPageNotesDir(book.getBaseDir()), "p1.png").getParentFile().mkdirs();
        new File(ViewerConfig.getRecordingDir(book.getBaseDir())).mkdirs();
        SQLiteDatabase db = ReaderDbHelper.getInstance(context).getWritableDatabase();
        // One row per table for B1002 page 1, so each count below must fall from one to zero.
        for (String table : new String[] {"answer", "pen", "recording"}) {
            db.execSQL("INSERT INTO " + table + " (bid, page, data) VALUES ('B1002', 1, 'x')");
        }

        Intent intent = new Intent(context, StageChooser.class).putExtra("book", book);
        StageChooser chooser = Robolectric.buildActivity(StageChooser.class, intent).setup().get();
        chooser.findViewById(R.id.delete_read_history).performClick();
        // The chooser's click only records an intent under Robolectric, so the history screen is
        // built by hand from the next started one.
        DeleteReadHistory history = Robolectric.buildActivity(DeleteReadHistory.class,
                shadowOf(chooser).getNextStartedActivity()).setup().get();
        history.findViewById(R.id.bookshelf_delete_all).performClick();
        // Select all and submit; the line after presses the positive button of the confirmation
        // dialog that submit opened.
        history.findViewById(R.id.bookshelf_delete_submit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The local checks wait until the history screen is finishing, which happens once clearing
        // ends.
        await(history::isFinishing);
        assertEquals(0, PageStore.getInstance(context).getPage("B1002"));
        assertEquals(0, PageStore.getInstance(context).getPage("B1002BLIND"));
        assertFalse(new File(ViewerConfig.getPageNotesDir(book.getBaseDir())).exists());
        assertFalse(new File(ViewerConfig.getRecordingDir(book.getBaseDir())).exists());
        for (String table : new String[] {"answer", "pen", "recording"}) {
            assertEquals(0, DatabaseUtils.queryNumEntries(db, table));
        }
        // The server request can arrive after the local clearing, so a separate wait needs both
        // the DELETE line and the target=4 parameter.
        await(() -> received(server.received(), "DELETE mdr/B1002 ")
                && server.received().toString().contains("target=4"));
    }
}
