package com.zaltafen.server.communication.exceptions;

/**
 * Thrown when an API url is needed before the server has provided it.
 */
public class ApiNotInitializedException extends Exception {

    /**
     * A checked exception, so callers must handle a request made before initialisation.
     */
    public ApiNotInitializedException(String message) {
        super(message);
    }
}
