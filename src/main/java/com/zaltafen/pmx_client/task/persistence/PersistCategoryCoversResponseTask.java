/*
 * Stores the parsed covers for its category and nothing else. Unlike its parent, it does not copy
 * paging numbers or links into the category or save the category row. It inherits parsing and the
 * no-op cancel from PersistCoversResponseTask.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.callables.persistence.PersistCoversCallable;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.BaseTask;

public class PersistCategoryCoversResponseTask extends PersistCoversResponseTask {

    private static final String LOG_TAG = PersistCategoryCoversResponseTask.class.getSimpleName();

    public PersistCategoryCoversResponseTask(Category category,
                                             BaseTask.TaskListener<CoversContainer> listener) {
        super(category, listener);
    }

    @Override
    protected void persistJson(CoversContainer coversContainer) {
        tryPersistCategoryCovers(coversContainer);
    }

    private void tryPersistCategoryCovers(CoversContainer coversContainer) {
        try {
            PersistCoversCallable coversCallable =
                    new PersistCoversCallable(coversContainer.getCovers(), mCategory);
            coversCallable.call();
        } catch (Exception exception) {
            Log.e(LOG_TAG, ":: tryPersistCategoryCovers ::" + exception,
                  exception);
        }
    }
}
