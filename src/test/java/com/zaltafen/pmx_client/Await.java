package com.zaltafen.pmx_client;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until a condition holds, while background tasks run on their own threads.
 */
public final class Await {

    public static void until(BooleanSupplier condition) {
        // Gives up after 20000 ms, that is 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in time");
            }
            // Posted main-thread work, such as onPostExecute, runs only when the looper is idled
            // here.
            ShadowLooper.idleMainLooper();
            try {
                // Gives the background threads time to work between checks.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag and goes on waiting.
                Thread.currentThread().interrupt();
            }
        }
    }
}
