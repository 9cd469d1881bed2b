/*
 * Stand-in for the Flurry analytics library, which cannot be had here. Written from the app's
 * calls only: it records nothing beyond a log line.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String LOG_TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.d(LOG_TAG, "session started");
    }

    public static void onEndSession(Context context) {
        Log.d(LOG_TAG, "session ended");
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(LOG_TAG, eventId + " " + parameters);
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        Log.d(LOG_TAG, eventId + " " + parameters + (timed ? " (timed)" : ""));
    }

    public static void endTimedEvent(String eventId) {
        Log.d(LOG_TAG, eventId + " ended");
    }

    public static void onError(String errorId, String message, Throwable exception) {
        Log.d(LOG_TAG, errorId + ": " + message, exception);
    }
}
