/*
 * Launcher screen that decides where the app goes first, based on the incoming intent and the
 * stored session. Partner deep links go to preparation when they carry a book id, otherwise to the
 * bookshelf or login. Other launches go to the bookshelf when a login token and user exist,
 * otherwise straight to login for a data URI or to a splash that moves on to login after a delay.
 * Every route except the splash finishes this activity at once.
 */
package com.zalrolix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.taldaro.prefs.PreferenceStore;
import com.taldaro.zalrolix.R;
import com.zalrolix.util2.ClientUtils;
import com.zalrolix.rest.response.dao.User;
import com.zalrolix.util.DeeplinkUtils;

public class BootstrapActivity extends Activity {

    /**
     * Created on the main thread, so its callbacks run on the main looper.
     */
    private final Handler handler = new Handler();

    /**
     * Runs from the splash timer; passes no URI because the splash is only shown when the launch
     * intent had no data.
     */
    private void skipSplash() {
        openLogin(null);
        // Called after startActivity so the switch from splash to login has no animation.
        overridePendingTransition(0, 0);
    }

    private void openBookshelfWithUser(User user, Uri clientUri) {
        ActivityLauncher.openBookshelf(this, user, clientUri);
        finish();
    }

    private void openLogin(Uri clientUri) {
        ActivityLauncher.openLogin(this, clientUri);
        finish();
    }

    private void openPreparation(Uri clientUri) {
        ActivityLauncher.openPreparation(this, clientUri);
        finish();
    }

    private void showSplash() {
        setContentView(R.layout.activity_splash);

        // After 2000 ms it opens login on this thread's looper. onDestroy cancels the callback, so
        // it does not fire once the user has left or the splash is recreated.
        handler.postDelayed(this::skipSplash, 2000);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once and reused by both branches; null means no saved user.
        User user = User.get(this);
        Intent intent = getIntent();
        // Deep links from partner clients are routed before the normal session check, so they skip
        // the splash even with no login token.
        if (ClientUtils.isPartnerDeepLink(intent)) {
            if (DeeplinkUtils.hasBookId(intent)) {
                openPreparation(getIntent().getData());
            } else {
                if (user != null) {
                    openBookshelfWithUser(user, getIntent().getData());
                } else {
                    openLogin(getIntent().getData());
                }
            }
        } else {
            // Both a token and a user object are needed; either one alone falls through to login
            // or the splash.
            if (PreferenceStore.getLoginToken(this) != null && user != null) {
                openBookshelfWithUser(user, intent.getData());
            } else {
                // A plain launch shows the splash, while any other data URI goes straight to login
                // so LoginActivity can handle it.
                if (intent.getData() == null) {
                    showSplash();
                } else {
                    openLogin(getIntent().getData());
                }
            }
        }
    }
}
