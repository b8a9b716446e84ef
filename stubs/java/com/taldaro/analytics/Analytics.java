package com.taldaro.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the app's analytics service, which can't be had here: it only logs each screen
 * view to the Android log (tag "Analytics").
 */
public class Analytics {

    public static void logScreen(Context context, String screenName) {
        Log.i("Analytics", "screen " + screenName);
    }
}
