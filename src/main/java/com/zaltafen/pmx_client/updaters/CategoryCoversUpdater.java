/*
 * Uses the same covers URL request and ETag key as CoversUpdater. The only difference is that the
 * response is stored by PersistCategoryCoversResponseTask for mCategory.
 */
package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistCategoryCoversResponseTask;

public class CategoryCoversUpdater extends CoversUpdater {

    public CategoryCoversUpdater(Category category, UpdateListener updateListener) {
        super(category, updateListener);
    }

    /**
     * Overrides the task that CoversUpdater would create, while keeping the parent's sendRequest
     * and getRequestUrl.
     */
    @Override
    protected BasePersistJsonResponseTask<CoversContainer> getPersistResponseTask() {
        return new PersistCategoryCoversResponseTask(mCategory, this);
    }
}
