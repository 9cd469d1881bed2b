/*
 * Syncs stored covers with a new list as the base class does, with three changes. Each incoming
 * cover is stamped with the current session id and has its new flag set before it is written.
 * Deletion only considers covers of the given category, or of CATEGORY_ID_ALL when none was given.
 * A stored cover also survives when its edition is on disk or its session id matches an incoming
 * cover. After a run that does not throw, the category's covers-initialized flag is set and saved
 * once.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.List;

public class PersistCoversCallable extends BasePersistDataCallable<Cover> //
    // begin class PersistCoversCallable
    {

  private static final String LOG_TAG = PersistCoversCallable.class.getSimpleName();

  /**
   * Null means category CATEGORY_ID_ALL is used for deletion and no category update happens.
   */
  protected Category mCategory;

  // =====================================  Constructors  ====================================== //
  public PersistCoversCallable(List<Cover> covers) {
    super(covers);
  }

  public PersistCoversCallable(List<Cover> covers, Category category) {
    super(covers);
    this.mCategory = category;
  }

  // ======================================  Background  ======================================= //
  @Override
  public List<Cover> call() throws Exception {
    // The write and delete passes run first; the category is updated only if they did not throw.
    List<Cover> covers = super.call();
    updateCategoryIfNeeded();

    return covers;
  }

  private void updateCategoryIfNeeded() {
    // Once the flag is saved, later runs for the same category skip this update.
    if (mCategory != null && !mCategory.mAreCoversInitialized) {
      mCategory.mAreCoversInitialized = true;
      DatabaseHelper.updateCategory(mCategory);
    }
  }

  // =====================================  Update or create  ================================== //
  @Override
  protected RuntimeExceptionDao<Cover, Integer> getDataObjectDao() {
    return DatabaseAdapter.getInstance().getCoversDao();
  }

  @Override
  protected void createOrUpdateData(Cover coverFromJson) //
  {
    // The session stamp is what shouldKeepCoverFromDb later compares against.
    coverFromJson.mSessionId = PreferencesHelper.getSessionId();
    trySetNonJsonFields(coverFromJson);

    super.createOrUpdateData(coverFromJson);
  }

  private void trySetNonJsonFields(Cover coverFromJson) {
    try {
      setNonJsonFields(coverFromJson);
    }
    catch (CoverNotFoundException e) {
      handleCoverNotInDatabase(coverFromJson);
    }
  }

  protected void handleCoverNotInDatabase(Cover coverFromJson) {
    Log.w(LOG_TAG, ":: trySetNonJsonFields :: Cover not in the database yet");

    // A cover missing from the database is marked new only when its category was already
    // initialized. So the first load of a category, or a load with no category, marks nothing new.
    if (mCategory != null && mCategory.mAreCoversInitialized) {
      coverFromJson.mIsNew = true;
    }
    else {
      coverFromJson.mIsNew = false;
    }
  }

  private void setNonJsonFields(Cover coverFromJson) throws CoverNotFoundException {
    // Looked up by edition id; a stored cover is not new. The purchase flag comes with the
    // incoming data.
    Cover coverFromDb = DatabaseHelper.getCover(coverFromJson.mEditionId);

    // Reached only when getCover did not throw; otherwise handleCoverNotInDatabase decides the
    // flag.
    coverFromJson.mIsNew = false;
  }

  // =====================================  Old Data objects  ================================== //
  @Override
  protected void findOldDataObjectsAndDelete() {
    // Limits deletion to covers of this category, or category CATEGORY_ID_ALL when none was given.
    List<Cover> covers = DatabaseHelper.getCoversOfCategory(mCategory == null ? Category.CATEGORY_ID_ALL : mCategory.mId);
    // The narrowed list replaces queryForAll, so covers of other categories are not candidates for
    // deletion here.
    findOldDataObjectsAndDelete(covers);
  }

  @Override
  protected boolean keepObjectFromDb(Cover coverFromDb, Cover coverFromJson) {
    // A stored cover is kept on an id match or, failing that, by the disk and session checks
    // below.
    return super.keepObjectFromDb(coverFromDb, coverFromJson)
        || shouldKeepCoverFromDb(coverFromDb, coverFromJson);
  }

  private boolean shouldKeepCoverFromDb(Cover coverFromDb, Cover coverFromJson) {
    // For example, a stored cover from an older session stays if its edition directory exists;
    // otherwise it is deleted unless its id is in the new list.
    return FileHelper.isExisting(FileHelper.getPathToEdition(coverFromDb.mEditionId))
        || coverFromDb.mSessionId == coverFromJson.mSessionId;
  }

} // end class PersistCoversCallable
