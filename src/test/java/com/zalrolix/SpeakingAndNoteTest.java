package com.zalrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.squareup.otto.Subscribe;
import com.taldaro.event.EventBus;
import com.taldaro.prefs.PreferenceStore;
import com.taldaro.zalrolix.R;
import com.zalrolix.api.ApiRetrofitFactory;
import com.zalrolix.api.AuthApi;
import com.zalrolix.api.auth.AuthService;
import com.zalrolix.api.auth.BookApi;
import com.zalrolix.api.auth.StudyApi;
import com.zalrolix.config.AppResources;
import com.zalrolix.dialogs.BookActionDialog;
import com.zalrolix.dialogs.ChoiceDialog;
import com.zalrolix.note.NoteActivity;
import com.zalrolix.note.RecordingAdapter;
import com.zalrolix.readinglog.ReadingLogStore;
import com.zalrolix.recording.RecordingActivity;
import com.zalrolix.recording.SentencePlayer;
import com.zalrolix.rest.delivery.AuthDTO;
import com.zalrolix.rest.delivery.BookDTO;
import com.zalrolix.rest.delivery.StudyDTO;
import com.zalrolix.rest.delivery.WordDTO;
import com.zalrolix.rest.response.LoginResponse;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.Sentence;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The speaking stage (stage 4) and the reading note, against the stand-in server, as leo (a CDI user). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.Microphone.class, AppStart.Switcher.class})
public class SpeakingAndNoteTest {

    private final Application app = RuntimeEnvironment.getApplication();
    // Every player created in a test, in creation order; playing() and the state checks read the
    // last one.
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private StandInServer server;

    @Before
    public void start() throws Exception {
        Field logStore = ReadingLogStore.class.getDeclaredField("instance"); // one per app run, not per test
        logStore.setAccessible(true);
        logStore.set(null, null);
        server = StandInServer.start();
        AppStart.installPlayer();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        LoginResponse login = ApiRetrofitFactory.createRetrofit().create(AuthApi.class)
                .loginExternal("leo", "reading2", "device", "and", "test", "CDI").execute().body();
        AuthService.saveLoginInfo(app, login, "leo", "reading2", "CDI");
        User user = new User();
        user.id = 1002;
        user.name = "Leo Kim";
        user.client_id = "CDI";
        user.set(app);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of a real 50 ms sleep followed by a looper idle, about five seconds in
        // all. Sleeping lets background requests progress, and idling runs the callbacks they
        // posted to the main thread. The final assertion fails a condition that never came true.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean received(String start) {
        // A prefix match, so "POST mdr/pronounce/B1001" matches that request whatever follows it
        // on the line.
        return server.received().stream().anyMatch(r -> r.startsWith(start));
    }

    /** Whether the last player made was given this file or URL. */
    private boolean playing(String source) {
        // Only the most recently created player is compared, through a DataSource built from the
        // same string.
        return DataSource.toDataSource(source).equals(players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void speakingStageRecordsEachSentenceUploadsItAndSubmitsTheStage() throws Exception {
        // Granting the permission up front means recording is not held back by a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A bare activity serves only as the screen to launch from; the intent it started then
        // builds the stage.
        Activity chooser = Robolectric.setupActivity(Activity.class);
        ActivityLauncher.openRecording(chooser, "B1001", "First Steps", new File("stubs/data/books/B1001").getAbsolutePath());
        ActivityController<RecordingActivity> controller =
                Robolectric.buildActivity(RecordingActivity.class, shadowOf(chooser).getNextStartedActivity()).setup();
        RecordingActivity stage = controller.get();
        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(intro instanceof BookActionDialog && intro.isShowing());
        TextView cursor = stage.findViewById(R.id.sentence_cursor);
        // The counter reads 1/2 once the stage has loaded its two sentences.
        await(() -> "1/2".contentEquals(cursor.getText()));
        TextSwitcher switcher = stage.findViewById(R.id.sentence_switcher);
        assertEquals("The red kite flies up.", ((TextView) switcher.getCurrentView()).getText().toString());

        // dismissing the intro plays the first sentence
        intro.findViewById(AppResources.Ids.actionClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first sentence streams from the server_url resource followed by the sentence file
        // path.
        assertTrue(playing(app.getString(R.string.server_url) + "files/sentences/B1001/s1.wav"));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());

        // record, stop: the take is MPEG-4 named .m4a and goes up as sentence 1
        stage.findViewById(R.id.record_status).performClick();
        stage.findViewById(R.id.record_status).performClick();
        await(() -> received("POST mdr/pronounce/B1001"));
        String upload = server.received().stream().filter(r -> r.startsWith("POST mdr/pronounce/B1001")).findFirst().get();
        assertTrue(upload, upload.contains("sidx=1") && upload.contains("duration=" + AppStart.CLIP_MS));
        // Exactly one take sits in the recording folder, its name starting with the book id and
        // sentence index.
        File[] takes = new File(app.getExternalFilesDir(null), "recording").listFiles();
        assertTrue(takes.length == 1 && takes[0].getName().startsWith("B1001_1") && takes[0].getName().endsWith(".m4a"));
        assertEquals(View.VISIBLE, stage.findViewById(R.id.recording_listen).getVisibility());

        // play the take back; when it ends, the progress loop ends too
        stage.findViewById(R.id.record_play).performClick();
        // CLIP_MS plus 300 ms lets playback run past its end, and a next scheduled task time of
        // zero means nothing is left queued, so the progress updates have stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppStart.CLIP_MS + 300));
        assertTrue(playing(takes[0].getAbsolutePath()));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        // next: the last sentence plays by itself, and done replaces next
        stage.findViewById(R.id.record_next).performClick();
        // 600 ms lets the switcher change text and the last sentence start by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("2/2", cursor.getText().toString());
        assertEquals("It flies over the town.", ((TextView) switcher.getCurrentView()).getText().toString());
        assertTrue(playing(app.getString(R.string.server_url) + "files/sentences/B1001/s2.wav"));
        assertEquals(View.GONE, stage.findViewById(R.id.record_next).getVisibility());

        // done: the subscribe dialog; its first choice closes the stage, which is submitted as completed
        stage.findViewById(R.id.record_done).performClick();
        Dialog subscribe = ShadowDialog.getLatestDialog();
        assertTrue(subscribe instanceof ChoiceDialog && subscribe.isShowing());
        subscribe.findViewById(AppResources.Ids.buttonSecondary).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stage.isFinishing());
        controller.pause().stop().destroy();
        // The completion is sent only after the stage has finished, so the test waits for that
        // POST once the activity is destroyed.
        await(() -> received("POST mdr/B1001"));
    }

    @Test
    public void readingNoteShowsTheBookKeywordsAndRecordingsAfterRenewingTheKey() throws Exception {
        // A temp file filled from the take.m4a resource is uploaded as sentence 2, so the note has
        // one recording to list and its bytes can be compared later.
        File take = File.createTempFile("take", ".m4a");
        try (InputStream tone = AppStart.class.getResourceAsStream("take.m4a")) {
            Files.copy(tone, take.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        StudyApi.uploadRecording(app, "B1001", 2, take);
        await(() -> received("POST mdr/pronounce/B1001"));
        // A stale key makes the note's first requests fail, so the key must be renewed before the
        // keywords appear.
        PreferenceStore.putString(app, "access_key", "stale-key");

        JsonElement shelfBook = null;
        // The shelf entry for B1001 is taken from the stub books.json and passed to the note as a
        // Book.
        for (JsonElement b : JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/data/books.json").toPath()))).getAsJsonArray()) {
            if (b.getAsJsonObject().get("bid").getAsString().equals("B1001")) shelfBook = b;
        }
        Activity chooser = Robolectric.setupActivity(Activity.class);
        ActivityLauncher.openNote(chooser, "B1001", new Gson().fromJson(shelfBook, Book.class));
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
        RecyclerView keywords = note.findViewById(R.id.note_keywords);
        await(() -> keywords.getAdapter() != null); // only after the key was renewed
        assertFalse("stale-key".equals(PreferenceStore.getString(app, "access_key")));
        // Once no dialog is showing anymore, loading has finished.
        await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        assertEquals("The Red Kite", ((TextView) note.findViewById(R.id.tv_title)).getText().toString());
        String extra = ((TextView) note.findViewById(R.id.tv_extra)).getText().toString();
        assertTrue(extra, extra.contains("32") && extra.contains("Pre A1"));
        assertEquals(7, keywords.getAdapter().getItemCount()); // 4 keywords under 3 word headers

        note.findViewById(R.id.note_tab_recordings).performClick();
        RecyclerView recordings = note.findViewById(R.id.note_recording);
        assertEquals(View.VISIBLE, recordings.getVisibility());
        // Measuring and laying out the list at 1000 by 1000 makes it create rows; without that,
        // getChildAt(0) has nothing to return.
        recordings.measure(0, 0);
        recordings.layout(0, 0, 1000, 1000);
        View row = recordings.getChildAt(0);
        assertEquals("It flies over the town.", ((TextView) row.findViewById(R.id.sentence)).getText().toString());
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected URL holds the renewed key as accessKey, e.g. server_url +
        // "mdr/pronounce/B1001/2.m4a?accessKey=" followed by the stored key.
        String url = app.getString(R.string.server_url) + "mdr/pronounce/B1001/2.m4a?accessKey=" + PreferenceStore.getString(app, "access_key");
        assertTrue(playing(url));
        // The same URL, fetched directly, must return the uploaded bytes unchanged.
        try (InputStream streamed = new URL(url).openStream()) {
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(take.toPath()), streamed.readAllBytes()));
        }
    }

    /** What the upload and the note's detail reported, in order. */
    public static class Replies {
        /**
         * Filled in arrival order, so the test can tell the three upload replies from the later
         * detail reply by position.
         */
        final List<Object> all = new ArrayList<>();
        @Subscribe public void on(StudyDTO.RecordUpload e) { all.add(e); }
        @Subscribe public void on(BookDTO.Detail e) { all.add(e); }
    }

    @Test
    public void theServerRefusesEmptyTakesOtherSentencesAndOtherBooksAndListsNone() throws Exception {
        Replies replies = new Replies();
        EventBus.register(replies);
        // createTempFile gives an empty file, while the second temp file gets three bytes.
        File empty = File.createTempFile("take", ".m4a");
        File take = File.createTempFile("take", ".m4a");
        Files.write(take.toPath(), new byte[]{1, 2, 3});
        StudyApi.uploadRecording(app, "B1001", 1, empty);   // nothing recorded
        StudyApi.uploadRecording(app, "B1001", 3, take);    // not a speaking sentence
        StudyApi.uploadRecording(app, "B1003", 1, take);    // an expired book of leo's
        // Each of the three uploads must be answered with a 400 that is marked unsuccessful.
        await(() -> replies.all.size() == 3);
        for (Object reply : replies.all) {
            assertEquals(400, ((StudyDTO.RecordUpload) reply).httpStatus);
            assertFalse(((StudyDTO.RecordUpload) reply).success);
        }
        BookApi.fetchBookDetail(app, 1, "B1001");
        await(() -> replies.all.size() == 4);
        // The fourth reply is the detail, and its sentence list is empty because none of the
        // uploads was accepted.
        assertTrue(((BookDTO.Detail) replies.all.get(3)).response.sentences.isEmpty());
        EventBus.unregister(replies);
    }

    @Test
    public void aSentencePlayerAnswersProgressAndStopWhilePreparingAndAfterItsClipEnded() throws Exception {
        String clip = new File("stubs/data/sentences/B1001/s1.wav").getAbsolutePath();
        SentencePlayer sentence = new SentencePlayer();
        // load creates a player, which becomes the last one in players.
        sentence.load(clip);
        // as on the phone, a released player throws
        players.get(players.size() - 1).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        assertEquals(0, sentence.getProgress()); // still preparing
        // Five seconds of looper time let the clip prepare, play and end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, sentence.getProgress()); // played to its end
        sentence.stop();
        // After a stop, loading again must still reach STARTED instead of failing on the released
        // player.
        sentence.load(clip); // the next clip
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.STARTED, players.get(players.size() - 1).getState());
    }

    private static Intent note(String bid) {
        // An intent carrying only the book id, with no shelf Book attached.
        return new Intent(RuntimeEnvironment.getApplication(), NoteActivity.class).putExtra("bid", bid);
    }

    @Test
    public void theNoteOpensWhenNoUserIsStored() throws Exception {
        // With the stored user removed, the note still has to load and show the book title.
        User.clear(app);
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, note("B1001")).setup().get();
        await(() -> "The Red Kite".contentEquals(((TextView) note.findViewById(R.id.tv_title)).getText()));
    }

    /** Whether the loading dialog still showed as each reply of the note came in. */
    public static class Loading {
        final List<Boolean> showing = new ArrayList<>();
        /**
         * Records, for each reply, whether the loading dialog was still showing when it arrived.
         */
        @Subscribe public void on(BookDTO.Detail e) { showing.add(ShadowDialog.getLatestDialog().isShowing()); }
        @Subscribe public void on(WordDTO.Words e) { showing.add(ShadowDialog.getLatestDialog().isShowing()); }
    }

    @Test
    public void aNoteRetriedAfterARenewalWaitsForBothRepliesAndClosingItReleasesItsPlayers() throws Exception {
        ActivityController<NoteActivity> controller = Robolectric.buildActivity(NoteActivity.class, note("B1001")).setup();
        await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)); // both replies in
        Loading loading = new Loading();
        EventBus.register(loading);
        // The renewal is posted with the hash code of the NoteActivity class; the note then
        // re-requests both the detail and the words.
        EventBus.post(new AuthDTO.AccessKeyRenewed(200, NoteActivity.class.hashCode(), true)); // a late renewal
        await(() -> loading.showing.size() == 2);
        EventBus.unregister(loading);
        // The dialog is still up at the first reply and has closed by the second, so it waits for
        // both.
        assertEquals(List.of(true, false), loading.showing);

        controller.pause().stop().destroy();
        assertEquals(2, players.size()); // one for each list of recordings shown
        for (ShadowMediaPlayer player : players) {
            // Destroying the note leaves every player it made in the END state.
            assertEquals(State.END, player.getState());
        }
    }

    @Test
    public void aRecordingRowPlaysOrStopsItsOwnSentenceWhenRowsAreReusedAndStopsWhenTheScreenDoes() throws Exception {
        Activity screen = Robolectric.setupActivity(Activity.class);
        ArrayList<Sentence> sentences = new ArrayList<>();
        for (int sidx = 1; sidx <= 2; sidx++) {
            Sentence sentence = new Sentence();
            sentence.sidx = sidx;
            sentence.sentence = "Sentence " + sidx;
            sentence.sound_url = app.getString(R.string.server_url) + "mdr/pronounce/B1001/" + sidx + ".m4a";
            sentences.add(sentence);
        }
        // Constructing the adapter creates its player, which is taken as the last one created.
        RecordingAdapter adapter = new RecordingAdapter(screen, new Book(), sentences);
        ShadowMediaPlayer player = players.get(players.size() - 1);
        FrameLayout list = new FrameLayout(screen);
        // Rows are created with a plain FrameLayout parent and bound by hand, so rebinding a
        // holder works like recycling a row.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0);
        row.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(playing(sentences.get(0).sound_url) && player.getState() == State.STARTED);

        // the playing row scrolls off and shows sentence 2: a tap there plays sentence 2
        adapter.onBindViewHolder(row, 1);
        row.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(playing(sentences.get(1).sound_url) && player.getState() == State.STARTED);

        // sentence 2 comes back on a fresh row: a tap there stops it
        RecyclerView.ViewHolder fresh = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(fresh, 1);
        fresh.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.IDLE, player.getState());

        // the screen stops: a clip whose row shows another sentence now stops
        fresh.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        adapter.onBindViewHolder(fresh, 0);
        adapter.stopPlayback();
        assertEquals(State.IDLE, player.getState());

        // ...and so does one still preparing
        fresh.itemView.performClick();
        adapter.stopPlayback();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.IDLE, player.getState());
    }
}
