/*
 * Follows study results from ReadingLogStore to StandInServer and back out of the store. Results
 * are written as logs while no network is active or when a request fails. They are then posted by
 * the bookshelf screen, by ReadingLogSender and ReadingLogUploader, or by StudyApi for the MDRLog
 * cache, and a log stays only if the server did not take it. Sending happens off the test thread,
 * so each test polls with await and then reads the requests the server recorded.
 */
package com.zalrolix.readinglog;

import static com.zalrolix.StudyFixture.await;
import static com.zalrolix.StudyFixture.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.taldaro.prefs.PreferenceStore;
import com.zalrolix.StudyFixture;
import com.zalrolix.api.auth.BookApi;
import com.zalrolix.api.auth.StudyApi;
import com.taldaro.storage.cache.ObjectCache;
import com.zalrolix.bookshelf.BookshelfActivity;
import com.zalrolix.rest.response.dao.MDRLog;
import com.zalrolix.standin.StandInServer;
import com.zalrolix.util2.ReadingLogSender;
import com.zalrolix.util2.ReadingLogUploader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.ArrayList;
import java.util.List;

/** Study results stored in the reading log, sent to the server, and deleted once it took them. */
@RunWith(RobolectricTestRunner.class)
public class ReadingLogSyncTest {

    private StandInServer server;
    private Context context;
    private ReadingLogStore store;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        // The assertions below count logs under the signed-in id 1001.
        StudyFixture.signInMia(context);
        store = StudyFixture.freshLogStore(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logsKeptOfflineAreSentAndDeletedWhenTheShelfOpensOnline() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(manager);
        // The active network is kept so it can be put back later to go online again.
        NetworkInfo online = manager.getActiveNetworkInfo();
        // With no active network, the three api calls below are expected to store their results as
        // logs instead of sending them.
        network.setActiveNetworkInfo(null);
        BookApi.submitBookStatus(context, "B1002", 3);
        StudyApi.submitStage(context, 0, "B1002", 3, true);
        BookApi.markScored(context, "B1002", 5);
        store.logSession("B1002", 3, 3, 60000L);
        store.logPageRead("B1002", 0, 2, 1500L, "2024-01-01T10:00:00.000Z");
        // Five logs: the status, stage and score from the api calls, plus the session and page
        // read written directly.
        assertEquals(5, store.getLogsOfUser("1001").size());

        network.setActiveNetworkInfo(online);
        // Opening the shelf while online is what sends the stored logs; setup runs the screen
        // through create, start and resume.
        Robolectric.buildActivity(BookshelfActivity.class).setup();

        // Polls until every log was deleted, which happens only after the server took it.
        await(() -> store.getLogsOfUser("1001").isEmpty());
        List<String> calls = server.received();
        // Each kind of log goes to its own endpoint: status to books/access, stage to mdr, score
        // to books/star, session to mdr/read, page read to mdr/read/page.
        assertTrue(received(calls, "POST books/access/B1002 {") && calls.toString().contains("stage=3"));
        assertTrue(received(calls, "POST mdr/B1002 "));
        assertTrue(received(calls, "POST books/star/B1002 ") && calls.toString().contains("score=5"));
        assertTrue(received(calls, "POST mdr/read/B1002 ") && calls.toString().contains("studytime=60000"));
        assertTrue(received(calls, "POST mdr/read/page/B1002 "));
    }

    @Test
    public void logsTheServerRefusesStayForTheNextRun() throws Exception {
        // An access key the server is expected to refuse, so the two logs below must survive the
        // upload.
        PreferenceStore.putString(context, "access_key", "stale-key");
        store.logStage("B1002", 1, 2, "2024-01-01T10:00:00.000Z");
        store.logPageRead("B1002", 0, 2, 1500L, "2024-01-01T10:01:00.000Z");

        // Between them these two post the stage log to mdr and the page read to mdr/read/page,
        // each on its own task.
        new ReadingLogSender(context, 0).execute();
        new ReadingLogUploader(context).execute();

        await(() -> received(server.received(), "POST mdr/B1002 ") && received(server.received(), "POST mdr/read/page/B1002 "));
        // Both requests reached the server, yet 2 of 2 logs remain for the next run.
        assertEquals(2, store.getLogsOfUser("1001").size());
    }

    @Test
    public void aStatusWhoseRequestFailsIsKeptInTheLog() throws Exception {
        // With the server down, the status request fails.
        server.stop();
        BookApi.submitBookStatus(context, "B1002", 3);

        // The failure is handled on another thread; afterwards the status is expected as the one
        // log of user 1001.
        await(() -> store.getLogsOfUser("1001").size() == 1);
    }

    @Test
    public void pendingStageLogsTheServerTookAreNotKept() throws Exception {
        // One pending stage log for user 1001 and book B1002. The save finishes later, so the next
        // line waits until the cache reads back non-null.
        MDRLog.cache(context, new ArrayList<>(List.of(new MDRLog("1001", "B1002", 2))));
        await(() -> MDRLog.cache(context) != null);

        // Uploads the cached list; once the server took the log, the cache must read back as an
        // empty list rather than null.
        StudyApi.uploadMdrLogs(context, MDRLog.cache(context));

        await(() -> received(server.received(), "POST mdr/B1002 "));
        await(() -> MDRLog.cache(context) != null && MDRLog.cache(context).isEmpty());
    }

    @Test
    public void twoStageLogsAddedInARowAreBothKept() throws Exception {
        synchronized (ObjectCache.class) { // a save on another thread waits meanwhile
            // Both adds happen before either save can write. The cache must still end with both
            // logs, not only the last one added.
            MDRLog.add(context, new MDRLog("1001", "B1001", 1));
            MDRLog.add(context, new MDRLog("1001", "B1002", 5));
        }

        await(() -> MDRLog.cache(context) != null && MDRLog.cache(context).size() == 2);
    }
}
