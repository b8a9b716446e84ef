package com.zalrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.taldaro.prefs.PreferenceStore;
import com.taldaro.zalrolix.R;
import com.zalrolix.auth.LoginActivity;
import com.zalrolix.bookshelf.BookshelfActivity;
import com.zalrolix.preparation.PreparationActivity;
import com.zalrolix.rest.response.dao.User;
import com.zalrolix.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The launch routing of the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class BootstrapActivityTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Intent nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Fails with a clear message when nothing was started, instead of handing null to the
        // caller's getComponent call.
        assertNotNull("nothing was started", next);
        return next;
    }

    @Test
    public void withNoDataTheSplashShowsThenLoginAfterTwoSeconds() {
        Activity splash = Robolectric.buildActivity(BootstrapActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();

        assertNotNull(shadowOf(splash).getContentView());
        assertFalse(splash.isFinishing());
        // Two seconds of virtual time reach the splash's delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void leavingTheSplashBeforeTwoSecondsOpensNoLogin() {
        ActivityController<BootstrapActivity> splash = Robolectric.buildActivity(BootstrapActivity.class, new Intent(Intent.ACTION_MAIN)).setup();

        // The splash is left and destroyed before the two seconds pass, so once they have passed
        // no login intent may be queued.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void withAStoredTokenAndUserTheBookshelfOpens() {
        User user = new User();
        user.id = 1001;
        user.name = "Mia Park";
        user.client_id = "IPF";
        // Stores the user; together with the access key on the next line, this is the stored login
        // data the launcher routes on.
        user.set(RuntimeEnvironment.getApplication());
        PreferenceStore.putString(RuntimeEnvironment.getApplication(), "access_key", "stored-key");

        Activity bootstrap = Robolectric.buildActivity(BootstrapActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent next = nextStarted(bootstrap);
        assertEquals(BookshelfActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<BookshelfActivity> shelf = Robolectric.buildActivity(BookshelfActivity.class, next).setup();
        // Runs the bookshelf's posted work before checking that it stays open with its shelf view.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shelf.get().isFinishing());
        assertNotNull(shelf.get().findViewById(R.id.bookshelf));
        shelf.pause().stop().destroy();
    }

    @Test
    public void aPartnerLinkWithABookIdOpensThePreparationScreen() {
        // The link carries bid, stage and accesskey query parameters, and no user is stored in
        // this test.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zalrolix://POLY/open-book?bid=B1001&stage=3&accesskey=partner-key-ava"));

        Activity bootstrap = Robolectric.buildActivity(BootstrapActivity.class, link).setup().get();
        Intent next = nextStarted(bootstrap);
        assertEquals(PreparationActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<PreparationActivity> preparation = Robolectric.buildActivity(PreparationActivity.class, next).setup();
        assertNotNull(preparation.get().findViewById(R.id.preparation_layout));
        preparation.pause().stop().destroy();
    }
}
