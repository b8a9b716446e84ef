/*
 * Application subclass that prepares process-wide state before any screen starts: multidex, server
 * URLs from resources, and the login-based flag. It also subscribes to download events on the bus
 * and forwards each one to the base class's download start or stop.
 */
package com.zalrolix;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.taldaro.BaseApplication;
import com.taldaro.event.EventBus;
import com.taldaro.event.download.DownloadEvent;
import com.taldaro.prefs.PreferenceStore;
import com.taldaro.zalrolix.R;
import com.squareup.otto.Subscribe;

public class ZalroLixApplication extends BaseApplication
{

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so the extra dex files are loaded before onCreate or any
        // other app code runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Runs before any activity's onCreate, so screens see the resource URLs rather than the
        // built-in defaults.
        AppConfig.loadServerUrls(this);

        PreferenceStore.setLoginBased(getResources().getBoolean(R.bool.login_based));

        // Registered after the configuration steps so download events are handled only once setup
        // is complete.
        EventBus.register(this);
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        EventBus.unregister(this);
    }

    @Subscribe
    @Override
    public void onStartDownload(DownloadEvent.Start e)
    {
        startDownload(e.item);
    }

    @Subscribe
    @Override
    public void onCancelDownload(DownloadEvent.Cancel e)
    {
        stopDownload(e.item);
    }

    @Subscribe
    @Override
    public void onRemoveDownload(DownloadEvent.Remove e)
    {
        // Removing a download stops it in the same way as cancelling; any deletion of files is not
        // done here.
        stopDownload(e.item);
    }
}
