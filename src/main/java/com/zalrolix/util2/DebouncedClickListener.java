/*
 * Forwards a click to onDebouncedClick only when over 600 ms have passed since the previous click.
 */
package com.zalrolix.util2;

import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {

    private static final long DEBOUNCE_INTERVAL_MS = 600;

    private long lastClickTime = 0;

    @Override
    public final void onClick(View v) {
        long clickTime = System.currentTimeMillis();
        long interval = clickTime - lastClickTime;
        // Set even for dropped clicks, so steady rapid taps stay blocked.
        lastClickTime = clickTime;

        if (interval > DEBOUNCE_INTERVAL_MS)
            onDebouncedClick(v);
    }

    public abstract void onDebouncedClick(View v);
}
