package com.zalrolix.preparation;

import static com.zalrolix.StudyFixture.await;
import static com.zalrolix.StudyFixture.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.BookActivity;
import com.taldaro.zalrolix.R;
import com.zalrolix.StudyFixture;
import com.zalrolix.api.auth.StudyApi;
import com.zalrolix.readinglog.ReadingLogStore;
import com.zalrolix.rest.delivery.MdrDTO;
import com.zalrolix.standin.StandInServer;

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

import java.time.Duration;

/** The partner launch: a deep link with ava's key opens one book's preparation screen. */
@RunWith(RobolectricTestRunner.class)
public class PreparationActivityTest {

    /**
     * The stage value is left open at the end; tests append 3, or x for a bad one.
     */
    private static final String LINK = "zalrolix://POLY/open-book?bid=B1001&accesskey=partner-key-ava&callback=partnerapp&stage=";

    private StandInServer server;
    private Context context;
    private ReadingLogStore store;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        StudyFixture.downloaded(context, "B1001");
        store = StudyFixture.freshLogStore(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivityController<PreparationActivity> launch(String uri) {
        Intent link = new Intent(context, PreparationActivity.class).setData(Uri.parse(uri));
        return Robolectric.buildActivity(PreparationActivity.class, link).setup();
    }

    private static void awaitBook(PreparationActivity screen) throws InterruptedException {
        // The title matches only once the book has loaded, so tests wait on it before pressing
        // anything.
        await(() -> "The Red Kite".equals(((TextView) screen.findViewById(R.id.preparation_title)).getText().toString()));
    }

    @Test
    public void theKeyIsCheckedTheBookStartedAndLeavingReturnsToThePartner() throws Exception {
        ActivityController<PreparationActivity> controller = launch(LINK + "3");
        PreparationActivity screen = controller.get();
        awaitBook(screen);

        screen.findViewById(R.id.preparation_start).performClick();
        // The clock is moved 400 ms so any delayed start from the click has run before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent reader = shadowOf(screen).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), reader.getComponent().getClassName());
        // The default passed is true, so false proves blind_mode was set off on the reader's
        // intent.
        assertFalse(reader.getBooleanExtra("blind_mode", true));
        await(() -> received(server.received(), "POST books/access/B1001 "));

        // the stage ends: its logs are sent, and a Poly user's screen closes on success
        controller.pause().stop();
        // Pausing and stopping first puts the screen in the background, as the reader would,
        // before the stage is submitted.
        StudyApi.submitStage(screen, 0, "B1001", 3, true);
        await(screen::isFinishing);
        controller.destroy();
        // The intent started on finishing must be a VIEW of the callback value with :// appended.
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, back.getAction());
        assertEquals("partnerapp://", back.getDataString());
        assertTrue(received(server.received(), "POST mdr/B1001 "));
    }

    @Test
    public void aFailedLogSendAsksAndJustReadDropsTheLogs() throws Exception {
        PreparationActivity screen = launch(LINK + "3").get();
        awaitBook(screen);
        // A stage log is stored, then a failed send is posted on the EventBus as if the upload had
        // failed.
        store.logStage("B1001", 1, 3, "2024-01-01T10:00:00.000Z");

        EventBus.post(new MdrDTO.SendReadingLog(false));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // The negative button must drop the logs: the store then holds none for user 1003 and the
        // screen finishes.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(store.getLogsOfUser("1003").isEmpty());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aBadStageOrAMissingKeyIsRefusedWithoutACrash() throws Exception {
        PreparationActivity badStage = launch(LINK + "x").get();
        // A stage that is not a number makes the screen finish with the invalid-bid toast.
        await(badStage::isFinishing);
        assertEquals(context.getString(R.string.preparation_invalid_bid), ShadowToast.getTextOfLatestToast());

        // The request count is taken first, so the next check shows the keyless link sent nothing
        // to the server and left the screen open.
        int calls = server.received().size();
        PreparationActivity noKey = launch("zalrolix://POLY/open-book?bid=B1001&stage=3").get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(calls, server.received().size());
        assertFalse(noKey.isFinishing());
    }
}
