package com.zaltafen.server.communication.exceptions;

/**
 * Thrown for an error status code; keeps the response body, which may describe the error.
 */
public class StatusCodeException extends Exception {

    private final String mResponseString;

    /**
     * info becomes the exception message; the body is stored separately and may be null.
     */
    public StatusCodeException(String info, String responseString) {
        super(info);
        mResponseString = responseString;
    }

    public String getResponseString() {
        return mResponseString;
    }
}
