/*
 * Wraps Android's Log so that messages reach logcat under one fixed tag, but only after debug mode
 * is switched on; until then every call does nothing. Each public method passes a private level
 * constant to one of two private log methods, one with an exception and one without. Each of those
 * switches on the constant to pick the matching Log call. The flag is static and starts false, so
 * one setIsInDebugMode(true) enables logging for all callers in the process.
 */
package com.zaltafen.server.communication.tools;

import android.util.Log;

public class DebugLogger {
    private static final String LOG_TAG = "DEBUG_MODE";
    /**
     * Checked on every log call; no message is built or written while this is false.
     */
    private static boolean mIsInDebugMode = false;

    public static void setIsInDebugMode(boolean isInDebugMode) {
        mIsInDebugMode = isInDebugMode;
    }

    /*------------------   Simple log   -----------------------------*/

    public static void e(String message) {
        log(ERROR, message);
    }

    public static void d(String message) {
        log(DEBUG, message);
    }

    public static void i(String message) {
        log(INFO, message);
    }

    public static void w(String message) {
        log(WARING, message);
    }

    /**
     * Private codes used only to choose the Log method in log, so they need only be distinct.
     */
    private static final int WARING = 0;
    private static final int DEBUG = 1;
    private static final int INFO = 2;
    private static final int ERROR = 3;

    /**
     * A mode not among the four constants matches no case and logs nothing.
     */
    private static void log(int mode, String message) {
        if (mIsInDebugMode) {
            switch (mode) {
                case ERROR: {
                    Log.e(LOG_TAG, message);
                    break;
                }
                case DEBUG: {
                    Log.d(LOG_TAG, message);
                    break;
                }
                case INFO: {
                    Log.i(LOG_TAG, message);
                    break;
                }
                case WARING: {
                    Log.w(LOG_TAG, message);
                    break;
                }
            }
        }
    }


    /*------------------   Log with Exception -----------------------------*/

    public static void e(String message, Exception e) {
        log(ERROR, message, e);
    }

    public static void d(String message, Exception e) {
        log(DEBUG, message, e);
    }

    public static void i(String message, Exception e) {
        log(INFO, message, e);
    }

    public static void w(String message, Exception e) {
        log(WARING, message, e);
    }

    /**
     * Same dispatch as the message-only version, with the exception also passed to Log.
     */
    private static void log(int mode, String message, Exception exception) {
        if (mIsInDebugMode) {
            switch (mode) {
                case ERROR: {
                    Log.e(LOG_TAG, message, exception);
                    break;
                }
                case DEBUG: {
                    Log.d(LOG_TAG, message, exception);
                    break;
                }
                case INFO: {
                    Log.i(LOG_TAG, message, exception);
                    break;
                }
                case WARING: {
                    Log.w(LOG_TAG, message, exception);
                    break;
                }
            }
        }
    }
}
