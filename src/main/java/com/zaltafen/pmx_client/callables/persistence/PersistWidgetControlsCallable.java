/*
 * Saves the controls of a single widget, writing mWidgetId into each control before the base save.
 * Stale-row cleanup only looks at stored controls with that widget id and hands that list to the
 * base class's list overload, so controls of other widgets are never candidates for deletion.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.edition.WidgetControl;

import java.util.List;

/**
 * Saves the controls of one widget and deletes that widget's controls no longer listed.
 */
public class PersistWidgetControlsCallable extends BasePersistDataCallable<WidgetControl> {

    /**
     * The owning widget: it is written into every saved control and limits which stored controls
     * may be deleted.
     */
    private long mWidgetId;

    public PersistWidgetControlsCallable(List<WidgetControl> dataObjects, long widgetId) {
        super(dataObjects);
        mWidgetId = widgetId;
    }

    @Override
    protected RuntimeExceptionDao<WidgetControl, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getWidgetControlsDao();
    }

    @Override
    protected void createOrUpdateData(WidgetControl dataObject) {
        // Set before the save, so the stored row carries this widget's id whatever the control
        // held before.
        dataObject.setWidgetId(mWidgetId);
        super.createOrUpdateData(dataObject);
    }

    @Override
    protected void findOldDataObjectsAndDelete() {
        // Only this widget's stored controls are compared with the new list.
        List<WidgetControl> oldData =
                getDataObjectDao().queryForEq(WidgetControl.DB_COLUMN_WIDGET_ID, mWidgetId);
        super.findOldDataObjectsAndDelete(oldData);
    }
}
