package com.zaltafen.pmx_client.listener;

/**
 * Receives the steps of an updater: parsed, unchanged, persisted or failed.
 */
public interface UpdateListener<T> extends PersistJsonResponseTaskListener<T> {

    /**
     * Called instead of onDatabaseUpdated when the response changed nothing.
     */
    public void onNothingDidChange();

    public void onDatabaseUpdated(T result);

    public void onDatabaseUpdateFailed();

    public void onResponseFailed(String errorDescription);
}
