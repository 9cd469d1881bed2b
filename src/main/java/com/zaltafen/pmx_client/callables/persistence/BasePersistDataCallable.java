/*
 * Syncs one database table with a new list. call rejects a null list, then creates or updates
 * every item inside one DAO batch. It next deletes each stored row whose id matches none of the
 * new items, removing its files first when it has resources, and returns the same list. Subclasses
 * supply the DAO and may change how each row is written, which stored rows are compared and what
 * counts as a match. cancel stops only the write loop; the deletion pass still runs.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.interfaces.HasResource;
import com.zaltafen.pmx_client.models.AbstractDataObject;

import java.util.List;
import java.util.concurrent.Callable;

abstract public class BasePersistDataCallable<DataObject extends AbstractDataObject> //
    implements Callable<List<DataObject>> //
    // begin class BasePersistDataCallable
    {

  private static final String LOG_TAG = BasePersistDataCallable.class.getSimpleName();

  /**
   * Initialized while the base constructor runs, so getDataObjectDao must not depend on subclass
   * fields.
   */
  private final RuntimeExceptionDao<DataObject, Integer> mDataObjectDao = getDataObjectDao();

  private final List<DataObject> mDataObjects;

  /**
   * Checked before each item in the write loop and never cleared.
   */
  private boolean mIsCancelled;

  // =====================================  Constructor  ======================================= //
  public BasePersistDataCallable(List<DataObject> dataObjects) {
    this.mDataObjects = dataObjects;
  }

  // =======================================  Background  ====================================== //
  @Override
  public List<DataObject> call() throws Exception {
    checkDataObjects();

    addDataObjectToDatabaseAsBatch();
    findOldDataObjectsAndDelete();

    return mDataObjects;
  }

  // ========================================  Helpers  ======================================== //
  protected void checkDataObjects() {
    if (mDataObjects == null) {
      throw new IllegalArgumentException("mDataObjects is null");
    }
  }

  // ===============================  Update or add helpers  =================================== //
  protected void addDataObjectToDatabaseAsBatch() {
    // ORMLite's callBatchTasks runs all the writes as one batch instead of one commit per row.
    getDataObjectDao().callBatchTasks(new Callable<Void>() {
      public Void call() throws Exception {
        addDataObjectToDatabase();
        return null;
      }
    });
  }

  protected void addDataObjectToDatabase() {
    // The index is handed on so that subclasses can record each item's position in the list.
    for (int i = 0; i < mDataObjects.size() && !mIsCancelled; i++) {
      addObjectToDatabase(i);
    }
  }

  private void addObjectToDatabase(int index) {
    DataObject dataObject = mDataObjects.get(index);
    createOrUpdateData(dataObject, index);
  }

  /**
   * By default the position is ignored.
   */
  protected void createOrUpdateData(DataObject dataObject, int index) {
    createOrUpdateData(dataObject);
  }

  protected void createOrUpdateData(DataObject dataObject) {
    mDataObjectDao.createOrUpdate(dataObject);
  }

  // ============================  Find old data objects and delete  =========================== //
  protected void findOldDataObjectsAndDelete() {
    List<DataObject> dataObjectsFromDb = mDataObjectDao.queryForAll();
    findOldDataObjectsAndDelete(dataObjectsFromDb);
  }

  /**
   * Compares every stored row with every new item. For example, with stored ids 1, 2, 3 and new
   * ids 2, 3, 4, only row 1 is deleted; 4 was already created in the write pass.
   */
  protected void findOldDataObjectsAndDelete(List<DataObject> dataObjectsFromDb) {
    for (DataObject dataObjectFromDb : dataObjectsFromDb) {
      boolean delete = true;

      for (DataObject dataFromJson : mDataObjects) {
        if (keepObjectFromDb(dataObjectFromDb, dataFromJson)) {
          delete = false;
          break;
        }
      }

      if (delete) {
        deleteDataObject(dataObjectFromDb);
      }
    }
  }

  protected boolean keepObjectFromDb(DataObject dataObjectFromDb, DataObject dataFromJson) {
    return dataObjectFromDb.getId() == dataFromJson.getId();
  }

  protected void deleteDataObject(DataObject dataObjectFromDb) {
    // Files go first and their failures are only logged, so a failed file removal never keeps the
    // row in the table.
    tryDeleteResource(dataObjectFromDb);
    mDataObjectDao.delete(dataObjectFromDb);
  }

  // ================================  Delete file helpers  ================================== //
  private void tryDeleteResource(DataObject dataObjectFromDb) {
    try {
      deleteResource(dataObjectFromDb);
    }
    catch (Exception e) {
      Log.e(LOG_TAG, ":: tryDeleteResource ::" + e, e);
    }
  }

  private void deleteResource(DataObject dataObjectFromDb) throws FileNameExtractionException, //
      EditionNotFoundException, //
      PageNotFoundException //
  {
    // Only objects implementing HasResource have files to remove; others are skipped.
    if (dataObjectFromDb instanceof HasResource) {
      ((HasResource) dataObjectFromDb).deleteResources();
    }
  }

  // ===================================  Cancellation  ======================================== //
  public void cancel() {
    // Affects only items not yet written when it is set.
    mIsCancelled = true;
  }

  // ======================================  Getters  ========================================== //
  abstract protected RuntimeExceptionDao<DataObject, Integer> getDataObjectDao();

} // end class BasePersistDataCallable
