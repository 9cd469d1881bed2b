/*
 * Fetches the edition JSON from a configurable URL and parses it into an Edition, storing it only
 * when persisting is enabled. Callers set the URL, the edition id and the persisting flag before
 * calling requestUpdate, because getPersistResponseTask reads them when the response arrives.
 */
package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistEditionJsonTask;
import com.zaltafen.server.communication.ServerHelper;

public class EditionUpdater extends BaseUpdater<Edition> {

    private String mEditionsJsonUrl;
    private long mEditionId;
    private boolean mIsPersistingEnabled;

    /**
     * No listener and no URL: setEditionsJsonUrl, and setUpdateListener if callbacks are wanted,
     * have to be called before requestUpdate.
     */
    public EditionUpdater() {
        super(null);
    }

    public EditionUpdater(String editionsJsonUrl, UpdateListener<Edition> updateListener) {
        super(updateListener);
        mEditionsJsonUrl = editionsJsonUrl;
    }

    @Override
    protected void sendRequest() {
        // If an edition request for this URL is already running, nothing is sent.
        if (! ServerHelper.isEditionJsonRequestRunning(mEditionsJsonUrl)) {
            ServerHelper.sendEditionJsonRequest(mEditionsJsonUrl, this);
        }
    }

    @Override
    protected BasePersistJsonResponseTask<Edition> getPersistResponseTask() {
        // mEditionId stays 0 unless setEditionId was called.
        PersistEditionJsonTask task = new PersistEditionJsonTask(mEditionId, this);
        // mIsPersistingEnabled defaults to false, so by default the task only parses, and
        // onJsonParsed is where the Edition arrives.
        task.setIsParseOnly(! mIsPersistingEnabled);
        return task;
    }

    @Override
    protected String getRequestUrl() throws InstantiationException {
        return getEditionsJsonUrl();
    }

    public void setPersistingEnabled(boolean persistingEnabled) {
        mIsPersistingEnabled = persistingEnabled;
    }

    public void setEditionsJsonUrl(String editionsJsonUrl) {
        this.mEditionsJsonUrl = editionsJsonUrl;
    }

    public String getEditionsJsonUrl() {
        return mEditionsJsonUrl;
    }

    public void setEditionId(long editionId) {
        mEditionId = editionId;
    }
}
