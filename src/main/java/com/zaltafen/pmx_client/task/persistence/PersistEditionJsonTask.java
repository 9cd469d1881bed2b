/*
 * Parses an edition response, stamps it with the edition id given to the constructor and links
 * each page and widget back to its owner. Unless the task is parse-only or cancelled, it then
 * writes the pages and the edition inside one SQLite transaction. The pages callable is kept in a
 * field so that cancel() can also stop a page write in progress. setIsParseOnly takes effect only
 * if called before persistJson runs, and by default the edition is persisted.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.database.sqlite.SQLiteDatabase;

import com.zaltafen.pmx_client.callables.persistence.PersistPagesCallable;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.utils.GsonHelper;

import java.io.BufferedReader;
import java.util.List;

public class PersistEditionJsonTask extends BasePersistJsonResponseTask<Edition> {

    private long mEditionId;
    private PersistPagesCallable mPersistPagesCallable;
    private boolean mIsParseOnly;

    public PersistEditionJsonTask(long editionId,
                                  BaseTask.TaskListener<Edition> listener) {
        super(listener);
        mEditionId = editionId;
    }

    @Override
    protected Edition parseJson(BufferedReader bufferedReader) throws Exception {
        Edition edition = GsonHelper.parseEditionFromReader(bufferedReader);
        // The constructor's id replaces whatever id the JSON carried, and the widgets below take
        // it as their fallback edition id.
        edition.mId = mEditionId;
        setEditionToPagesAndWidgets(edition);
        return edition;
    }

    private void setEditionToPagesAndWidgets(Edition edition) throws WidgetNotFoundException {
        List<Page> pageList = edition.getPages();

        for (int i = 0; i < pageList.size(); i++) {
            Page page = pageList.get(i);
            page.setEdition(edition);
            // Positions in the JSON count from 1 while mIndex counts from 0, e.g. position 3 gives
            // index 2.
            page.mIndex = page.mPosition - 1;
            for (Widget widget : page.getWidgets()) {
                widget.setPage(page);
                widget.setFallbackEditionId(edition.mId);
            }
        }
    }

    @Override
    protected void persistJson(Edition edition) {
        if (!mIsParseOnly && !isTaskCancelled()) {
            SQLiteDatabase database = DatabaseAdapter.getInstance().getWriteableDatabase();
            database.beginTransaction();
            try {
                // Page failures are caught and logged inside tryPersistPages, so they do not
                // prevent the edition write or the commit.
                tryPersistPages(edition);
                DatabaseHelper.createOrUpdateEditionWithCurrentPage(edition);
                database.setTransactionSuccessful();
            } finally {
                // Commits only if setTransactionSuccessful was reached. If the edition write
                // throws, the transaction rolls back and the exception reaches the base class,
                // which records it in mException.
                database.endTransaction();
            }
        }
    }

    private void tryPersistPages(Edition edition) {
        try {
            mPersistPagesCallable = new PersistPagesCallable(edition.getPages(), edition.mId);
            mPersistPagesCallable.call();
        } catch (Exception exception) {
            logException(":: tryPersistPages ::", exception);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // The callable exists only once page persistence has started. Before that, the cancelled
        // flag alone keeps persistJson from writing.
        if (mPersistPagesCallable != null) {
            mPersistPagesCallable.cancel();
        }
    }

    public void setIsParseOnly(boolean isParseOnly) {
        mIsParseOnly = isParseOnly;
    }
}
