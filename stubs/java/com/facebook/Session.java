/*
 * Stand-in for the Facebook SDK 3.x, which cannot be had here. Written from the app's calls only:
 * sharing goes through a plain ACTION_SEND intent.
 */
package com.facebook;

/**
 * No login session exists here; only the callback type is named by the app.
 */
public final class Session {

    private Session() {
    }

    public interface StatusCallback {
    }
}
