/*
 * Wraps one static Otto Bus so that handlers always run on the main thread. post checks the
 * calling thread: on the main looper it delivers synchronously, otherwise it queues the delivery
 * on the main looper.
 */
package com.taldaro.event;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one event bus of the app and the reader. Subscribers always run on the main thread: a post
 * made on another thread is handed to the main looper, a post on the main thread is delivered at
 * once.
 */
public final class EventBus {

    /**
     * ThreadEnforcer.ANY turns off Otto's own thread check. Keeping delivery on the main thread is
     * left to post.
     */
    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    private EventBus() {
    }

    public static void post(final Object event) {
        // On the main thread the handlers run before post returns. Such a post can therefore be
        // delivered ahead of events queued earlier from other threads.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            BUS.post(event);
        } else {
            // Posts from one background thread reach the main looper in order, because its message
            // queue is first in, first out.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    BUS.post(event);
                }
            });
        }
    }

    /**
     * Otto finds the subscriber's annotated handler methods when it is registered.
     */
    public static void register(Object subscriber) {
        BUS.register(subscriber);
    }

    public static void unregister(Object subscriber) {
        // Otto throws IllegalArgumentException when asked to unregister an object that is not
        // registered.
        BUS.unregister(subscriber);
    }
}
