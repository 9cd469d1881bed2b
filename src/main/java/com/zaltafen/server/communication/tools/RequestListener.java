package com.zaltafen.server.communication.tools;

/**
 * Receives the outcome of a request on the main thread. Every status code that is not an error,
 * 304 included, reaches onResponse.
 */
public interface RequestListener<T> {

    public void onResponse(T response, int statusCode);

    /**
     * Called instead of onResponse when sending the request or reading its body threw.
     */
    public void onResponseFailed(Exception exception);
}
