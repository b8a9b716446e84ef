/*
 * Base class for the app's screens that handles per-activity setup around the lifecycle. On create
 * it may lock orientation, applies the client locale, records the activity in a shared registry
 * and subscribes it to the event bus; on destroy it reverses the registry and bus steps. On start
 * it logs the screen name to analytics when tracking is on. Subclasses supply the name through
 * getScreenName, which also decides the orientation.
 */
package com.zalrolix;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.taldaro.analytics.Analytics;
import com.taldaro.event.EventBus;
import com.taldaro.lifecycle.ActivityRegistry;
import com.taldaro.common.util.AppUtils;
import com.zalrolix.util2.ClientUtils;
import com.zalrolix.util2.PackageUtils;

public abstract class BaseActivity extends AppCompatActivity
{

    /**
     * May return null or empty; logScreen then logs nothing and the orientation rule falls back to
     * portrait.
     */
    protected abstract String getScreenName();

    protected void logScreen()
    {
        // TextUtils.isEmpty treats null and "" alike, so screens without a name are never logged.
        if (!TextUtils.isEmpty(getScreenName()))
        {
            Analytics.logScreen(this, getScreenName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Orientation is only forced when the app reports it as locked; otherwise the activity
        // keeps whatever the manifest or system chooses.
        if (AppUtils.isOrientationLocked(this))
        {
            try
            {
                // These literals match Constants.ScreenNames.MDR_WARM_UP and MDR_WRAP_UP, so
                // renaming either constant stops that screen from getting landscape.
                if (getScreenName() != null
                    && (getScreenName().equals("MDR_WarmUp")
                        || getScreenName().equals("MDR_WrapUp")))
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
            catch (IllegalStateException ignored)
            {
                // keep the current orientation
            }
        }
        ClientUtils.applyLocale(this);
        // Registering here lets @Subscribe methods in subclasses, such as LoginActivity's auth
        // callbacks, receive events for the activity's whole life; onDestroy unregisters so a
        // finished activity gets no more events.
        ActivityRegistry.add(this);
        EventBus.register(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Mirrors the two registrations made in onCreate, in the same order.
        ActivityRegistry.remove(this);
        EventBus.unregister(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Screens are logged on every start, so returning to an activity logs it again.
        if (PackageUtils.isTrackingEnabled(this))
        {
            logScreen();
        }
    }
}
