package com.zalrolix;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.taldaro.event.EventBus;
import com.taldaro.event.download.DownloadEvent;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The application Robolectric makes for each test in place of ZalroLixApplication (it looks for
 * "Test" + the manifest's application class). The bus is static and outlives a test's
 * application, so a screen a test left open would still get the next test's events: each test
 * starts with no subscriber on it.
 */
public class TestZalroLixApplication extends ZalroLixApplication {

    @Override
    public void onCreate() {
        try {
            Field bus = EventBus.class.getDeclaredField("BUS");
            bus.setAccessible(true);
            for (String name : new String[]{"handlersByType", "producersByType"}) {
                Field map = Bus.class.getDeclaredField(name);
                map.setAccessible(true);
                ((Map<?, ?>) map.get(bus.get(null))).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    // Otto finds only the handlers the registered class declares itself (this one): the app's.

    @Subscribe
    @Override
    public void onStartDownload(DownloadEvent.Start e) {
        super.onStartDownload(e);
    }

    @Subscribe
    @Override
    public void onCancelDownload(DownloadEvent.Cancel e) {
        super.onCancelDownload(e);
    }

    @Subscribe
    @Override
    public void onRemoveDownload(DownloadEvent.Remove e) {
        super.onRemoveDownload(e);
    }
}
