/*
 * Parses a covers page into a CoversContainer and saves its covers for one category. It then
 * copies the page's paging numbers and self and next links into that category and writes the
 * category row. The category object passed in is kept in mCategory, shared with subclasses and
 * changed in place, so anyone holding it sees the new values. Because cancel() does nothing, the
 * base class's cancelled flag stays false and persistJson runs whenever parsing succeeds.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.callables.persistence.PersistCoversCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.utils.GsonHelper;

import java.io.BufferedReader;

public class PersistCoversResponseTask extends BasePersistJsonResponseTask<CoversContainer> {

    private static final String LOG_TAG =
            PersistCoversResponseTask.class.getSimpleName();

    protected Category mCategory;

    public PersistCoversResponseTask(Category category,
                                             BaseTask.TaskListener<CoversContainer> listener) {
        super(listener);
        mCategory = category;
    }

    @Override
    protected CoversContainer parseJson(BufferedReader bufferedReader) throws Exception {
        return GsonHelper.parseCoversContainerFromReader(bufferedReader);
    }

    @Override
    protected void persistJson(CoversContainer coversContainer) {
        // Covers are stored before the category update. A covers failure is caught inside
        // tryPersistCovers, so the category is still written when saving covers fails.
        tryPersistCovers(coversContainer);
        updateCategory(coversContainer);
    }

    // Covers tasks ignore cancellation requests.
    @Override
    public void cancel() {
    }

    private void tryPersistCovers(CoversContainer coversContainer) {
        try {
            PersistCoversCallable coversCallable =
                    new PersistCoversCallable(coversContainer.getCovers(), mCategory);
            coversCallable.call();
        } catch (Exception exception) {
            Log.e(LOG_TAG, ":: tryPersistCategoryCovers ::" + exception, exception);
        }
    }

    protected void updateCategory(CoversContainer coversContainer) {
        mCategory.mCurrentPageNumber = coversContainer.mCurrentPageNumber;
        mCategory.mTotalPages = coversContainer.mTotalPages;
        trySetCoversUrlToCategory(coversContainer);
        trySetNextCoversUrlToCategory(coversContainer);
        // Runs after every field is set, so the row holds the new paging numbers and whichever
        // links were found.
        DatabaseHelper.createOrUpdateCategory(mCategory);
    }

    private void trySetCoversUrlToCategory(CoversContainer coversContainer) {
        try {
            // When the JSON lacks the link, the getter throws before the assignment, so the
            // category keeps its earlier value. The same holds for the next link below.
            mCategory.mCoversUrl = coversContainer.getSelfUrl();
        } catch (LinkNotInJsonException exception) {
            Log.e(LOG_TAG, ":: trySetCoversUrlToCategory ::" + exception, exception);
        }
    }

    private void trySetNextCoversUrlToCategory(CoversContainer coversContainer) {
        try {
            mCategory.mNextCoversUrl = coversContainer.getNextUrl();
        } catch (LinkNotInJsonException exception) {
            Log.e(LOG_TAG, ":: trySetNextCoversUrlToCategory ::" + exception, exception);
        }
    }
}
