package com.zaltafen.pmx_client.utils;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Holds the app-wide otto bus. Subscribers run on the main thread: a post from another thread is
 * handed to the main looper.
 */
public class EventBusProvider {

    /**
     * Static, so every caller shares one bus and its registrations.
     */
    private static final Bus BUS = new MainThreadBus();

    public static Bus getInstance() {
        return BUS;
    }

    private static class MainThreadBus extends Bus {

        /**
         * A subscriber that registers again while registered (LeftMenuFragment does in onCreate
         * and onResume) stays registered once.
         */
        @Override
        public void register(Object object) {
            try {
                super.register(object);
            } catch (IllegalArgumentException alreadyRegistered) {
                // registered already
            }
        }

        private final Handler mMainHandler = new Handler(Looper.getMainLooper());

        @Override
        public void post(final Object event) {
            // On the main thread the event is delivered at once. From elsewhere it is queued, so
            // post returns before subscribers run.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Calls Bus.post directly, skipping the thread check that has already been
                        // made.
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
