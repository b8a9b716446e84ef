/*
 * Confirmation dialog for logging out, shown as a full activity with the default dialog layout.
 * The positive button logs out through SessionUtils and closes the screen; the negative button
 * only closes it.
 */
package com.zalrolix.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldaro.zalrolix.R;
import com.zalrolix.BaseActivity;
import com.zalrolix.Constants;
import com.zalrolix.util.SessionUtils;

public class LogoutActivity extends BaseActivity
    implements View.OnClickListener
{

    /**
     * Logs out and notifies before finishing, so the session is cleared even though this screen
     * closes right after.
     */
    private void performLogout()
    {
        SessionUtils.logoutAndNotify(this, true);
        finish();
    }

    @Override
    public void onClick(View view)
    {
        // Clicks on other views are ignored.
        switch (view.getId())
        {
            case R.id.dialog_negative:
                finish();
                break;
            case R.id.dialog_positive:
                performLogout();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The default dialog layout is reused; title, text and button labels are filled from
        // logout strings below.
        setContentView(R.layout.dialog_default);

        TextView textViewTitle = (TextView) findViewById(R.id.dialog_title);
        TextView textViewContent = (TextView) findViewById(R.id.dialog_text);

        textViewTitle.setText(getResources().getString(R.string.logout_title));
        textViewContent.setText(getResources().getString(R.string.logout_text));

        Button positiveButton = (Button) findViewById(R.id.dialog_positive);
        Button negativeButton = (Button) findViewById(R.id.dialog_negative);

        positiveButton.setText(getResources().getString(R.string.logout_yes));
        negativeButton.setText(getResources().getString(R.string.logout_no));

        // Both buttons go to the same onClick, which tells them apart by view id.
        findViewById(R.id.dialog_positive).setOnClickListener(this);
        findViewById(R.id.dialog_negative).setOnClickListener(this);
    }

    @Override
    protected String getScreenName()
    {
        return Constants.ScreenNames.LOGOUT;
    }
}
