package com.taldaro.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the app's analytics event logging, which can't be had here: it only writes each
 * event to the Android log (tag "Analytics").
 */
public class EventTracker {

    public static void logEvent(String category, String action, int value) {
        Log.i("Analytics", "event " + category + " " + action + " " + value);
    }

    public static void logEvent(Context context, String event) {
        Log.i("Analytics", "event " + event);
    }
}
