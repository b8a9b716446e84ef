/*
 * Keeps a static list of live activities in creation order, which activities are expected to
 * update through add and remove. Nothing here makes it thread-safe.
 */
package com.taldaro.lifecycle;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities that are alive, in the order they were created. Used from the main thread.
 */
public class ActivityRegistry {

    /**
     * Holds strong references, so an activity that is never removed stays reachable after it is
     * destroyed.
     */
    private static final List<Activity> activities = new ArrayList<>();

    public static void add(Activity activity) {
        // Adding the same activity twice stores it twice.
        activities.add(activity);
    }

    public static void remove(Activity activity) {
        // Removes only the first matching entry, and does nothing if the activity is absent.
        activities.remove(activity);
    }
}
