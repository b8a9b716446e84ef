/*
 * Checks that EventBus.post called on a worker thread reaches the subscriber on the main looper's
 * thread, and only once that looper runs its queue.
 */
package com.taldaro.event;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    public static class Ping {
    }

    public static class Listener {
        /**
         * volatile, so a write made on whichever thread delivers the event is seen by the test
         * thread.
         */
        volatile Thread thread;

        @Subscribe
        public void onPing(Ping ping) {
            thread = Thread.currentThread();
        }
    }

    @Test
    public void postFromBackgroundThreadReachesSubscriberOnMainThread() throws Exception {
        Listener listener = new Listener();
        EventBus.register(listener);
        try {
            Thread worker = new Thread(() -> EventBus.post(new Ping()));
            worker.start();
            // After join the post has returned; a null thread then shows delivery was queued, not
            // run on the worker.
            worker.join();
            assertNull(listener.thread);

            // Running the main looper's queued tasks is what delivers the event.
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(Looper.getMainLooper().getThread(), listener.thread);
        } finally {
            // Unregistered in finally so the listener cannot receive events in later tests.
            EventBus.unregister(listener);
        }
    }
}
