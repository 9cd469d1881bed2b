/*
 * Fetches the covers list of one Category with a plain GET on its mCoversUrl and persists the
 * result as a CoversContainer through PersistCoversResponseTask. Subclasses change the URL, the
 * persist task, or both.
 */
package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistCoversResponseTask;
import com.zaltafen.server.communication.ServerHelper;

public class CoversUpdater extends BaseUpdater<CoversContainer>{

    /**
     * Must not be null: sendRequest, getRequestUrl and the persist task all read from it.
     */
    protected Category mCategory;

    public CoversUpdater(Category category, UpdateListener updateListener) {
        super(updateListener);
        mCategory = category;
    }

    @Override
    protected void sendRequest() {
        // The same URL is returned by getRequestUrl, so a failure clears the ETag of exactly the
        // URL that was requested.
        ServerHelper.sendSimpleGetRequest(mCategory.mCoversUrl, this);
    }

    @Override
    protected BasePersistJsonResponseTask<CoversContainer> getPersistResponseTask() {
        return new PersistCoversResponseTask(mCategory, this);
    }

    @Override
    protected String getRequestUrl() throws InstantiationException {
        return mCategory.mCoversUrl;
    }

}
