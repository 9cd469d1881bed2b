/*
 * Saves a page's widgets through the BasePersistDataCallable flow. Each widget is tagged with this
 * page's id and has its controls saved before the widget itself. Old widgets are found by page id
 * and passed to the base class for deletion.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.edition.Widget;

import java.util.List;

public class PersistWidgetsCallable extends BasePersistDataCallable<Widget> {

    private static final String LOG_TAG = PersistWidgetsCallable.class.getSimpleName();

    private long mPageId;

    public PersistWidgetsCallable(List<Widget> dataObjects, long pageId) {
        super(dataObjects);
        mPageId = pageId;
    }

    @Override
    protected RuntimeExceptionDao<Widget, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getWidgetsDao();
    }

    @Override
    protected void createOrUpdateData(Widget dataObject) {
        // The page id is set before the save so that the stored row belongs to this page.
        dataObject.setPageId(mPageId);

        // The controls are keyed by widget.mId. A failure there is only logged, and the widget is
        // still saved afterwards.
        persistWidgetControls(dataObject);

        super.createOrUpdateData(dataObject);
    }

    private void persistWidgetControls(Widget widget) {
        try {
            new PersistWidgetControlsCallable(widget.getWidgetControls(), widget.mId).call();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: persistWidgetControls ::" + e, e);
        }
    }

    @Override
    protected void findOldDataObjectsAndDelete() {
        // The lookup is scoped to mPageId, so only this page's earlier widgets are candidates for
        // deletion.
        List<Widget> oldData = DatabaseHelper.getWidgetsOfPage(mPageId);
        super.findOldDataObjectsAndDelete(oldData);
    }
}
