/*
 * Login screen that collects a login id, password and client id, or signs in from a deep link. A
 * submit validates the fields and calls AuthService.login; the result comes back as an
 * AuthDTO.Login event on the bus, a successful login triggers a user-info fetch, and the
 * AuthDTO.Userinfo event saves the user, opens the bookshelf and finishes. A partner deep link
 * with an access key skips the form and goes straight to the user-info fetch. The progress dialog
 * is shared by these paths and dismissed in each result handler.
 */
package com.zalrolix.auth;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.taldaro.prefs.PreferenceStore;
import com.taldaro.zalrolix.R;
import com.taldaro.kit.network.NetworkUtils;
import com.taldaro.util.view.ViewSizeUtils;
import com.zalrolix.ActivityLauncher;
import com.zalrolix.BaseActivity;
import com.zalrolix.Constants;
import com.zalrolix.api.ApiRetrofitFactory;
import com.zalrolix.api.auth.AuthService;
import com.zalrolix.util2.ClientUtils;
import com.zalrolix.dialogs.TextDialog;
import com.zalrolix.rest.delivery.AuthDTO;
import com.zalrolix.rest.response.LoginResponse;
import com.zalrolix.rest.response.dao.User;
import com.zalrolix.util.DeeplinkUtils;
import com.zalrolix.view.LoadingDialog;
import com.squareup.otto.Subscribe;

/**
 * fill out login credentials.
 */
public class LoginActivity extends BaseActivity
    implements View.OnClickListener
{
    /**
     * Tag passed to every AuthService call from this screen; it comes from the Class object's
     * identity hash, so its value is fixed only within one process.
     */
    private static final int REQUEST_CODE = LoginActivity.class.hashCode();

    /**
     * Together with LOGO_TARGET_WIDTH this sets the logo's new width to 120/723 of its laid-out
     * width.
     */
    private static final int LOGO_REFERENCE_WIDTH = 723;
    private static final int LOGO_TARGET_WIDTH = 120;

    private View logoView;
    private EditText loginIdField;
    private EditText clientIdField;
    private EditText passwordField;
    private LoadingDialog progressDialog;

    /**
     * Handles a deep link: the URI host is used as the client id to decide between prefilling the
     * form and logging in automatically.
     */
    private void handleIntent(Intent intent)
    {
        if (intent != null && intent.getData() != null)
        {
            // The host part of the link is treated as the client id.
            String clientId = DeeplinkUtils.getHost(intent);
            if (ClientUtils.isStoreClient(clientId))
            {
                clientIdField.setText(ClientUtils.storeClientId);
            }
            else if (ClientUtils.isPartnerClient(clientId) && !DeeplinkUtils.hasBookId(intent))
            {
                // An auto-login runs only for a partner link without a book id that has a
                // non-empty access key; in every other case the form stays as it is.
                String accessKey = DeeplinkUtils.getAccessKey(intent);
                if (accessKey != null && accessKey.length() != 0)
                {
                    progressDialog = new LoadingDialog(this);
                    progressDialog.show();
                    // The key is saved before the fetch, which presumably reads it from
                    // preferences; onUserInformation later handles the response.
                    PreferenceStore.putString(this, "access_key", accessKey);
                    AuthService.fetchUserInfo(this, REQUEST_CODE);
                }
            }
        }
        // Clears the data on the activity's own intent, not on the argument, so later reads of
        // getIntent() see no deep link.
        getIntent().setData(null);
    }

    /**
     * Tries the market: scheme first and falls back to the store's web page when no app handles
     * it.
     */
    private void openMarketListing(DialogInterface dialogInterface, int i)
    {
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.partnerapp")));
        }
        catch (ActivityNotFoundException e)
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.example.partnerapp")));
        }
    }

    /**
     * Posted to the view's queue by adjustLogoSize so it tries again after the next layout pass.
     */
    private void scheduleLogoResize()
    {
        adjustLogoSize();
    }

    private void showLoginFailed()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        Toast.makeText(LoginActivity.this, R.string.alert_login_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Saves credentials and the login response, then asks for the user profile; the Userinfo event
     * decides whether to open the bookshelf.
     */
    private void saveLoginResult(LoginResponse loginResponse)
    {
        String loginId = loginIdField.getText().toString();
        String password = passwordField.getText().toString();
        String clientId = clientIdField.getText().toString();
        AuthService.saveLoginInfo(this, loginResponse, loginId, password, clientId);

        // Fetch user information
        AuthService.fetchUserInfo(this, REQUEST_CODE);

        // Only store clients have the JWT claims stored.
        if (ClientUtils.isStoreClient(clientId))
        {
            ClientUtils.saveJwtClaims(this, loginResponse.jwt);
        }
    }

    private void adjustLogoSize()
    {
        // Before layout the view reports zero size, so the resize is retried via post until both
        // sides are non-zero. Example: a 1446 px wide logo becomes 1446*120/723 = 240 px;
        // multiplying before dividing keeps integer precision.
        if ((logoView.getWidth() != 0) && (logoView.getHeight() != 0))
        {
            // scale by the logo's reference proportions
            int width = logoView.getWidth() * LOGO_TARGET_WIDTH / LOGO_REFERENCE_WIDTH;
            ViewSizeUtils.resize(logoView, width);
        }
        else
        {
            logoView.post(this::scheduleLogoResize);
        }
    }

    /**
     * Validates locally and only then calls the server; the client id is uppercased before it is
     * checked and sent.
     */
    private void attemptLogin()
    {
        String loginId = loginIdField.getText().toString();
        String password = passwordField.getText().toString();
        String clientId = clientIdField.getText().toString().toUpperCase();

        // Each validator runs in its own statement, so all three fields show their errors at once
        // instead of stopping at the first failure.
        boolean validLoginId = InputValidator.validateFieldInput(this, loginIdField, loginId);
        boolean validPassword = InputValidator.validateFieldText(this, passwordField, password);
        boolean validClientId = InputValidator.validateField(this, clientIdField, clientId);

        if (validLoginId && validPassword && validClientId)
        {
            progressDialog = new LoadingDialog(this);
            progressDialog.show();

            // A client id outside the allowed values never reaches the server; the progress dialog
            // stays up for 1000 ms and then showLoginFailed dismisses it and shows the failure
            // toast.
            if (InputValidator.isAllowedValue(clientId))
            {
                AuthService.login(this, REQUEST_CODE, loginId, password, clientId);
            }
            else
            {
                new Handler().postDelayed(this::showLoginFailed, 1000);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();

        if (id == R.id.auth_login_submit)
        {
            // Without a connection a message dialog is shown and no validation or request is made.
            if (NetworkUtils.isConnected(this))
            {
                attemptLogin();
            }
            else
            {
                TextDialog.TextDialogLauncher.showMessageRes(this, R.string.offline_login_require_network);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        logoView = findViewById(R.id.auth_logo);
        loginIdField = (EditText) findViewById(R.id.auth_login_id);
        clientIdField = (EditText) findViewById(R.id.auth_client_id);
        passwordField = (EditText) findViewById(R.id.auth_login_password);

        findViewById(R.id.auth_login_submit).setOnClickListener(this);

        InputValidator.addRequiredWatcher(loginIdField);
        InputValidator.addFontAndRequiredWatcher(passwordField, this);
        InputValidator.addNotEmptyWatcher(clientIdField);

        adjustLogoSize();

        handleIntent(getIntent());
    }

    @Subscribe
    public void onLoginComplete(AuthDTO.Login login)
    {
        // Dismissed before the status is checked, so every outcome below closes the dialog.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        switch (login.httpStatus)
        {
            case 200:
                LoginResponse loginResponse = login.response;
                // HTTP 200 only means the call went through; the body's own code decides the
                // result.
                switch (loginResponse.code)
                {
                    case 200:
                        saveLoginResult(loginResponse);
                        break;
                    // For 314 a dialog is shown only when the typed client id matches the store
                    // client id, ignoring case; otherwise nothing is shown.
                    case 314:
                        // invalid brand
                        String clientId = clientIdField.getText().toString();
                        if (clientId.equalsIgnoreCase(ClientUtils.storeClientId))
                        {
                            new AlertDialog.Builder(this)
                                .setMessage(R.string.alert_invalid_brand)
                                .setPositiveButton(R.string.okay, this::openMarketListing)
                                .setCancelable(true)
                                .show();
                        }
                        break;
                    // Other body codes are turned into an error toast from the code.
                    default:
                        ApiRetrofitFactory.showErrorToast(this, loginResponse.code);
                }
                break;
            // An HTTP status of -1 is treated as no network.
            case -1:
                Toast.makeText(this, R.string.network_required_featured, Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(this, R.string.alert_login_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Any UserCheck event closes this screen, whatever it contains.
     */
    @Subscribe
    public void onUserCheck(AuthDTO.UserCheck unused)
    {
        finish();
    }

    @Subscribe
    public void onUserInformation(AuthDTO.Userinfo userinfo)
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }

        // All three checks must pass; a non-200 status, a non-200 body code or a missing user all
        // end in the failure toast.
        if (userinfo.httpStatus == 200 && userinfo.response.code == 200 && userinfo.response.user != null)
        {
            User user = userinfo.response.user;
            // For store clients the store info is copied from the response onto the user before it
            // is saved.
            if (ClientUtils.isStoreClient(user.client_id))
            {
                user.cdi_store = userinfo.response.cdi_store;
            }
            // A user can match both checks; each block runs on its own condition.
            if (ClientUtils.isPartnerClient(user.client_id))
            {
                AuthService.saveUserInfo(this, userinfo.response);
            }
            // Persisted so BootstrapActivity's User.get finds it on the next launch; the current
            // user becomes the numeric id, as saveUserInfo and the profile's saveUser store it.
            AuthService.saveUser(this, user, userinfo.response.accessKey);
            // Open bookshelf
            ActivityLauncher.openBookshelfForUser(this, user);
            finish();
        }
        else
        {
            Toast.makeText(this, R.string.alert_login_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected String getScreenName()
    {
        return Constants.ScreenNames.LOGIN;
    }
}
