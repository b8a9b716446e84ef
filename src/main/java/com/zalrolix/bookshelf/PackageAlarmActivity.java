/*
 * Shows a two-button dialog-style screen about a package. The positive button opens the user's
 * cdi_store web page, and the negative button closes the screen.
 */
package com.zalrolix.bookshelf;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.taldaro.zalrolix.R;
import com.zalrolix.ActivityLauncher;
import com.zalrolix.BaseActivity;
import com.zalrolix.rest.response.dao.User;

public class PackageAlarmActivity extends BaseActivity implements View.OnClickListener {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Reuses a generic dialog layout and fills its title, text and button labels from
        // package_alarm strings.
        setContentView(R.layout.dialog_default);
        
        TextView titleTextView = (TextView) findViewById(R.id.dialog_title);
        TextView contentTextView = (TextView) findViewById(R.id.dialog_text);
        titleTextView.setText(getResources().getString(R.string.package_alarm_title));
        contentTextView.setText(getResources().getString(R.string.package_alarm_text));
        
        Button positiveButton = (Button) findViewById(R.id.dialog_positive);
        Button negativeButton = (Button) findViewById(R.id.dialog_negative);
        positiveButton.setText(getResources().getString(R.string.package_alarm_yes));
        negativeButton.setText(getResources().getString(R.string.package_alarm_no));
        
        findViewById(R.id.dialog_positive).setOnClickListener(this);
        findViewById(R.id.dialog_negative).setOnClickListener(this);
        
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.dialog_positive:
            // A null or empty cdi_store shows a failure toast instead of opening a page. In both
            // cases the screen stays open; only the negative button calls finish.
            if (User.get(this)
                    .cdi_store == null || 
                    User.get(this)
                        .cdi_store.length() == 0) {
                Toast toast = 
                    Toast.makeText(this, 
                        R.string.package_alarm_url_fail, 
                        Toast.LENGTH_LONG);
                toast.show();
                break;
            } else {
                ActivityLauncher.openWebPage(this, 
                    User.get(this)
                        .cdi_store);
            }
            break;
        case R.id.dialog_negative:
    	    finish();
            break;
        }
    }

    @Override
    protected String getScreenName() {
        return "Package Info";
    }

}
