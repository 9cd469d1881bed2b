/*
 * Loads the following page of covers for a Category: both the request and the ETag key use
 * mNextCoversUrl instead of mCoversUrl. The response is stored by PersistNextCoversResponseTask.
 */
package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistNextCoversResponseTask;
import com.zaltafen.server.communication.ServerHelper;

public class NextCoversUpdater extends CoversUpdater {

    public NextCoversUpdater(Category category, UpdateListener updateListener) {
        super(category, updateListener);
    }

    @Override
    protected void sendRequest() {
        // Replaces the parent request so that mNextCoversUrl is fetched instead of mCoversUrl.
        ServerHelper.sendSimpleGetRequest(mCategory.mNextCoversUrl, this);
    }

    @Override
    protected BasePersistJsonResponseTask<CoversContainer> getPersistResponseTask() {
        return new PersistNextCoversResponseTask(mCategory, this);
    }

    @Override
    protected String getRequestUrl() throws InstantiationException {
        // Has to match sendRequest, otherwise a failure would clear the ETag of the first covers
        // page instead of this one.
        return mCategory.mNextCoversUrl;
    }
}
