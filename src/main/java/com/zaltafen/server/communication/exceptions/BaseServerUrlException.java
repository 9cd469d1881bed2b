package com.zaltafen.server.communication.exceptions;

/**
 * Thrown when the base server url is empty or has not been set.
 */
public class BaseServerUrlException extends Exception {

    /**
     * Takes no argument, so every instance carries the same message.
     */
    public BaseServerUrlException() {
        super("Base server url is not set");
    }
}
