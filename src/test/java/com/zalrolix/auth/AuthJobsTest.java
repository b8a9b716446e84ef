/*
 * Drives sign-in, deep links, logout, the profile photo and token expiry by building real
 * activities with Robolectric and waiting for the StandInServer's answers. Each test starts a
 * fresh server, and every activity it opens is kept in opened so the teardown can destroy whatever
 * is still alive before the server stops. waitUntil runs the main looper and, once its condition
 * holds, destroys screens that have finished, so a screen a flow closed leaves the bus before the
 * next step. Assertions read the requests the server recorded, the stored preferences and
 * Robolectric's shadows of toasts, dialogs and started activities.
 */
package com.zalrolix.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.taldaro.cache.CacheManager;
import com.taldaro.cache.CachedBookInfo;
import com.taldaro.prefs.PreferenceStore;
import com.taldaro.zalrolix.R;
import com.zalrolix.api.auth.AuthService;
import com.zalrolix.bookshelf.BookshelfActivity;
import com.zalrolix.dialogs.SimpleDialog;
import com.zalrolix.dialogs.TextDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Sign-in, session and profile through the screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest {

    private StandInServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of every activity the test opened and has not yet destroyed; closeFinished
     * removes finished ones and stopServer destroys the rest.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        server.stop();
    }

    /** As the system does, a screen that finished is destroyed (and leaves the bus). */
    private void closeFinished() {
        // destroy() returns the controller and never null, so the predicate is true exactly for
        // finishing screens. Because && stops early, only those screens are destroyed as they are
        // removed.
        opened.removeIf(c -> c.get().isFinishing() && c.pause().stop().destroy() != null);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // The controller is listed before setup() takes the activity from create through resume,
        // so the teardown still reaches it if setup throws.
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        opened.add(c);
        return c.setup().get();
    }

    /**
     * About five seconds at most. A timeout fails as an assertion carrying the name of the awaited
     * step, and a success also destroys any screens that finished meanwhile.
     */
    private void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, done.getAsBoolean());
        closeFinished();
    }

    private boolean received(String request) {
        // Matches by prefix against every request the server has recorded so far, in any order.
        return server.received().stream().anyMatch(r -> r.startsWith(request));
    }

    private LoginActivity loginScreen(Uri data) {
        return open(LoginActivity.class, new Intent(app, LoginActivity.class).setData(data));
    }

    private static void submit(LoginActivity login, String id, String client, String password) {
        ((EditText) login.findViewById(R.id.auth_login_id)).setText(id);
        ((EditText) login.findViewById(R.id.auth_client_id)).setText(client);
        ((EditText) login.findViewById(R.id.auth_login_password)).setText(password);
        // All three fields are filled before the click, so the screen's checks see the whole form.
        // submit does not wait for any answer.
        login.findViewById(R.id.auth_login_submit).performClick();
    }

    /** Signs in through the login screen and opens the bookshelf it starts. */
    private BookshelfActivity signIn(String id, String client, String password) throws InterruptedException {
        // No deep-link data, so the screen shows the form.
        LoginActivity login = loginScreen(null);
        submit(login, id, client, password);
        // The login screen finishes on success. Robolectric does not start the next activity by
        // itself, so the bookshelf is launched here from the intent the login screen recorded.
        waitUntil("the bookshelf opens", login::isFinishing);
        return open(BookshelfActivity.class, shadowOf(login).getNextStartedActivity());
    }

    private static void clickPositive(Dialog dialog) {
        // The dialog may be either the androidx or the platform AlertDialog, and each type has its
        // own getButton.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Runs what the click posted to the main looper before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void generalClientSignsInWithTheHashedPasswordAndOpensTheBookshelf() throws Exception {
        // The client id is typed in lower case. The checks cover the request, the token and the
        // user, not how the client id is stored.
        BookshelfActivity shelf = signIn("mia", "ipf", "reading1");

        assertTrue(received("POST authenticate/general"));
        // The recorded request must contain the password's hex digest as AuthService.sha512Hex
        // forms it.
        assertTrue(server.received().stream().anyMatch(r -> r.contains(AuthService.sha512Hex("reading1"))));
        assertNotNull(PreferenceStore.getLoginToken(app));
        assertEquals("1001", PreferenceStore.getUserId(app));
        assertEquals("Mia Park", User.get(app).name);
        assertTrue(!shelf.isFinishing());
    }

    @Test
    public void externalClientIsRefusedOnAWrongPasswordOrAnotherBrandThenSignsIn() throws Exception {
        // One login screen takes three attempts in turn, so each wait looks at the newest toast or
        // dialog.
        LoginActivity login = loginScreen(null);

        submit(login, "leo", "CDI", "wrong");
        waitUntil("the refusal shows", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.alert_login_failed), ShadowToast.getTextOfLatestToast());

        // The general client's account with its right password, but under the CDI client, brings
        // up the market dialog, a platform AlertDialog, instead of signing in.
        submit(login, "mia", "CDI", "reading1");
        waitUntil("the market dialog shows", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);

        submit(login, "leo", "CDI", "reading2");
        waitUntil("the bookshelf opens", login::isFinishing);
        assertEquals(BookshelfActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // A CDI sign-in is checked through jwt, member_id and the stored password rather than
        // through the access key.
        assertNotNull(PreferenceStore.getString(app, "jwt"));
        assertEquals("1002", PreferenceStore.getString(app, "member_id"));
        assertEquals("reading2", PreferenceStore.getString(app, "password"));
    }

    @Test
    public void emptyOrUnknownFieldsAndOfflineAreRefusedWithoutAServerCall() throws Exception {
        LoginActivity login = loginScreen(null);

        // The id is filled while the client and password are empty, and only the two empty fields
        // get the auth_empty error.
        submit(login, "mia", "", "");
        String empty = app.getString(R.string.auth_empty);
        assertEquals(empty, ((TextView) login.findViewById(R.id.auth_client_id)).getError().toString());
        assertEquals(empty, ((TextView) login.findViewById(R.id.auth_login_password)).getError().toString());
        assertNull(((TextView) login.findViewById(R.id.auth_login_id)).getError());

        submit(login, "mia", "XYZ", "reading1");
        // The unknown client is refused within one second of main-looper time; the test does not
        // wait on the server here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(app.getString(R.string.alert_login_failed), ShadowToast.getTextOfLatestToast());

        // With no active network, the third attempt shows a TextDialog at once. The empty received
        // list then shows that none of the three attempts reached the server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        submit(login, "mia", "IPF", "reading1");
        assertTrue(ShadowDialog.getLatestDialog() instanceof TextDialog);
        assertTrue(server.received().isEmpty());
    }

    @Test
    public void partnerDeepLinkSignsInAndStoreLinkFillsTheClient() throws Exception {
        // A link with only a host fills the client field in upper case (cdi gives CDI) and does
        // not sign in.
        LoginActivity store = loginScreen(Uri.parse("zalrolix://cdi"));
        assertEquals("CDI", ((EditText) store.findViewById(R.id.auth_client_id)).getText().toString());

        // A link that carries accesskey signs in without the form: that key becomes the login
        // token, the user is 1003 and the client is POLY.
        LoginActivity login = loginScreen(Uri.parse("zalrolix://POLY?accesskey=partner-key-ava"));
        waitUntil("the bookshelf opens", login::isFinishing);

        assertEquals(BookshelfActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("partner-key-ava", PreferenceStore.getLoginToken(app));
        assertEquals("1003", PreferenceStore.getUserId(app));
        assertEquals("POLY", PreferenceStore.getString(app, "clientId"));
    }

    @Test
    public void logOutFromTheProfileIsRefusedWhileDownloadingThenClearsTheSession() throws Exception {
        BookshelfActivity shelf = signIn("mia", "IPF", "reading1");
        ProfileActivity profile = open(ProfileActivity.class, new Intent(app, ProfileActivity.class));

        // With a record at status 3, the logout click shows a SimpleDialog and starts no activity.
        CachedBookInfo downloading = new CachedBookInfo();
        downloading.bookId = "B1001";
        downloading.status = 3;
        CacheManager.getInstance(app).put(downloading);
        profile.findViewById(R.id.profile_logout).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SimpleDialog);
        assertNull(shadowOf(profile).getNextStartedActivity());

        // Once that record is removed, the next click starts LogoutActivity, which the test
        // launches from the recorded intent.
        CacheManager.getInstance(app).removeBook("B1001", false);
        profile.findViewById(R.id.profile_logout).performClick();
        LogoutActivity logout = open(LogoutActivity.class, shadowOf(profile).getNextStartedActivity());
        logout.findViewById(R.id.dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The cleared token and user, and the two finished screens, are only checked after the
        // server has the logout call. The shelf is the screen that starts the login screen again.
        waitUntil("the server is told", () -> received("POST auth/logout"));
        assertNull(PreferenceStore.getLoginToken(app));
        assertNull(User.get(app));
        assertTrue(profile.isFinishing());
        assertTrue(shelf.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profilePhotoFromTheCameraIsUploadedServedAndDeleted() throws Exception {
        signIn("leo", "CDI", "reading2");
        // The storage permission is granted up front, so the camera choice is not held up by a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ProfileActivity.getStoragePermission());
        ProfileActivity profile = open(ProfileActivity.class, new Intent(app, ProfileActivity.class));
        assertEquals("Leo Kim", ((TextView) profile.findViewById(R.id.profile_user_name)).getText().toString());

        // In the edit-image menu, item 0 takes a photo and item 2, used further down, removes it.
        profile.findViewById(R.id.profile_edit_image).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        byte[] photo = "a small photo".getBytes(StandardCharsets.UTF_8);
        // The test writes the photo into the file the camera intent names, then hands the screen
        // the camera's OK result.
        Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), photo);
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);

        waitUntil("the photo is stored", () -> User.get(app) != null && User.get(app).profile_img != null
                && !User.get(app).profile_img.isEmpty());
        assertEquals(app.getString(R.string.auth_guide_profile_img_change_complete), ShadowToast.getTextOfLatestToast());
        // The URL stored for the user serves back exactly the bytes that were written, so these
        // few bytes were uploaded unchanged.
        try (InputStream in = new URL(User.get(app).profile_img).openStream()) {
            assertArrayEquals(photo, in.readAllBytes());
        }

        profile.findViewById(R.id.profile_edit_image).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Removing the photo sets profile_img to null rather than an empty string, and the server
        // receives POST auth/delete_profile.
        waitUntil("the photo is removed", () -> User.get(app).profile_img == null);
        assertTrue(received("POST auth/delete_profile"));
    }

    @Test
    public void aLargePhotoThatCannotBeReEncodedClosesTheLoadingDialog() throws Exception {
        signIn("mia", "IPF", "reading1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ProfileActivity.getStoragePermission());
        ProfileActivity profile = open(ProfileActivity.class, new Intent(app, ProfileActivity.class));
        profile.findViewById(R.id.profile_edit_image).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;

        // a 1200x1000 JPEG cut off where its image data begins: large enough to be re-encoded, but it does not decode
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // BufferedImage starts all black, so this encodes a plain 1200x1000 RGB picture.
        ImageIO.write(new BufferedImage(1200, 1000, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] bytes = jpeg.toByteArray();
        // The search starts at index 2, just past the FF D8 start-of-image marker. FF DA marks the
        // start of scan, and copyOf keeps everything before it, so the headers still give the size
        // but no image data follows.
        int scan = 2;
        while (!(bytes[scan] == (byte) 0xFF && bytes[scan + 1] == (byte) 0xDA)) scan++;
        Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), Arrays.copyOf(bytes, scan));
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);

        // No wait is needed: the failure toast and the closed loading dialog are checked right
        // after the result is delivered.
        assertEquals(app.getString(R.string.alert_update_profile_image_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anExpiredKeyIsRenewedForTheStoreClientAndLogsOutThePartner() throws Exception {
        signIn("leo", "CDI", "reading2");
        // An access key the server no longer accepts. Opening the profile screen makes a call with
        // it, and that call triggers the renewal.
        PreferenceStore.putString(app, "access_key", "expired-key");
        open(ProfileActivity.class, new Intent(app, ProfileActivity.class));
        waitUntil("a new key is stored", () -> !"expired-key".equals(PreferenceStore.getLoginToken(app)));
        // The trailing space keeps this prefix from matching authenticate/cdi/refresh. The userId
        // field shows that the renewal sent the CDI account's user id.
        assertTrue(server.received().stream().anyMatch(r -> r.startsWith("POST authenticate/cdi ") && r.contains("userId=leo")));
        assertNotNull(PreferenceStore.getLoginToken(app));

        LoginActivity partner = loginScreen(Uri.parse("zalrolix://POLY?accesskey=partner-key-ava"));
        waitUntil("the partner is signed in", partner::isFinishing);
        BookshelfActivity shelf = open(BookshelfActivity.class, shadowOf(partner).getNextStartedActivity());
        // The same expired key under the partner client ends the session instead: the shelf
        // finishes, the token is cleared and the login screen is started.
        PreferenceStore.putString(app, "access_key", "expired-key");
        open(ProfileActivity.class, new Intent(app, ProfileActivity.class));
        waitUntil("the partner is logged out", shelf::isFinishing);
        assertNull(PreferenceStore.getLoginToken(app));
        assertEquals(LoginActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theStoreTokenIsRefreshedOnTheShelfAndAnExpiredOneLogsOut() throws Exception {
        // The property is set only around this sign-in and cleared in finally. The renewal time of
        // 0 seconds therefore applies to the token issued here and to no later test.
        System.setProperty("standin.jwtRenewSeconds", "0");
        try {
            signIn("leo", "CDI", "reading2");
        } finally {
            System.clearProperty("standin.jwtRenewSeconds");
        }
        waitUntil("the token is sent for a refresh", () -> received("POST authenticate/cdi/refresh"));
        // The regex keeps the value after jwt= up to the next comma or closing brace, so a
        // recorded {jwt=abc, ...} gives abc.
        String sent = server.received().stream().filter(r -> r.startsWith("POST authenticate/cdi/refresh"))
                .findFirst().get().replaceAll(".*jwt=([^,}]*).*", "$1");
        // The token stored after the refresh must differ from the one sent.
        waitUntil("the new token is kept", () -> !sent.equals(PreferenceStore.getString(app, "jwt")));

        // With nbf one hour ahead (3,600,000 ms) and exp one second in the past, the stored
        // token's times are invalid when the shelf opens.
        PreferenceStore.putString(app, "nbf", String.valueOf(System.currentTimeMillis() + 3600_000));
        PreferenceStore.putString(app, "exp", String.valueOf(System.currentTimeMillis() - 1000));
        BookshelfActivity shelf = open(BookshelfActivity.class, new Intent(app, BookshelfActivity.class));
        // the shelf may also ask about its games; the expiry dialog is the one saying so
        Dialog expired = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && app.getString(R.string.alert_invalid_jwt_timestamp).equals(
                        String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText())))
                .findFirst().orElse(null);
        // Pressing the positive button of that dialog clears the login token and finishes the
        // shelf.
        assertNotNull(expired);
        clickPositive(expired);
        assertNull(PreferenceStore.getLoginToken(app));
        assertTrue(shelf.isFinishing());
    }
}
