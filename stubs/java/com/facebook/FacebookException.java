/*
 * Stand-in for the Facebook SDK 3.x, which cannot be had here. Written from the app's calls only:
 * sharing goes through a plain ACTION_SEND intent.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
