/*
 * Handles a following page of covers. It stores the parsed covers through
 * PersistNextCoversCallable, which gets only the covers and not the category. It then runs the
 * inherited updateCategory to copy the new page number, total pages and links into the category
 * and save it.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.callables.persistence.PersistNextCoversCallable;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.BaseTask;

public class PersistNextCoversResponseTask extends PersistCoversResponseTask {

    private static final String LOG_TAG = PersistNextCoversResponseTask.class.getSimpleName();

    public PersistNextCoversResponseTask(Category category,
                                         BaseTask.TaskListener<CoversContainer> listener) {
        super(category, listener);
    }

    @Override
    protected void persistJson(CoversContainer coversContainer) {
        tryPersistNextCovers(coversContainer);
        updateCategory(coversContainer);
    }

    private void tryPersistNextCovers(CoversContainer coversContainer) {
        try {
            PersistNextCoversCallable coversCallable =
                    new PersistNextCoversCallable(coversContainer.getCovers());
            coversCallable.call();
        } catch (Exception exception) {
            Log.e(LOG_TAG, ":: tryPersistNextCovers ::" + exception,
                  exception);
        }
    }
}
