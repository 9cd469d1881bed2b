package com.zaltafen.pmx_client.listener;

/**
 * Receives a parsed response before it is persisted.
 */
public interface PersistJsonResponseTaskListener<T> {

    /**
     * Runs before persisting, so the result is not yet stored.
     */
    public void onJsonParsed(T result);
}
