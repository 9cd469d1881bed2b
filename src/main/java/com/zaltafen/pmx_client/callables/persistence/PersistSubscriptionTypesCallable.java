/*
 * For each subscription type, the base save runs first and then that type's category id rows are
 * rebuilt: all rows pointing at the type's id are deleted and one CategoryId row is created per id
 * in getCategoryIds. When the base class removes a stored type, its category id rows are deleted
 * before the type row. A SQLException in the delete step is only logged, so the save or removal
 * still goes on.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.profile.CategoryId;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;

import java.sql.SQLException;
import java.util.List;

/**
 * Stores subscription types with their category id rows, removing types absent from the new list.
 */
public class PersistSubscriptionTypesCallable extends BasePersistDataCallable<SubscriptionType> //
    // begin class PersistSubscriptionTypesCallable
    {

  /**
   * Tag for the log line written when deleting category id rows fails.
   */
  private static final String LOG_TAG = PersistSubscriptionTypesCallable.class.getSimpleName();

  public PersistSubscriptionTypesCallable(List<SubscriptionType> subscriptionTypes) {
    super(subscriptionTypes);
  }

  @Override
  protected RuntimeExceptionDao<SubscriptionType, Integer> getDataObjectDao() {
    return DatabaseAdapter.getInstance().getSubscriptionTypesDao();
  }

  @Override
  protected void createOrUpdateData(SubscriptionType subscriptionType) {
    // The type row is saved before its category id rows are rebuilt.
    super.createOrUpdateData(subscriptionType);

    // The stored category ids are replaced by those of the JSON.
    RuntimeExceptionDao<CategoryId, Integer> categoryIdsDao = DatabaseAdapter.getInstance().getCategoryIdsDao();
    // Delete-then-create replaces the whole set; for example, stored ids [3, 5] and new ids [5, 7]
    // leave rows 5 and 7. A repeated id in the new list gets one row per occurrence. If the delete
    // fails, the old rows stay and the new ones are still added.
    tryDeleteCategoryIds(subscriptionType);
    for (Long categoryId : subscriptionType.getCategoryIds()) {
      categoryIdsDao.create(new CategoryId(categoryId, subscriptionType));
    }
  }

  @Override
  protected void deleteDataObject(SubscriptionType subscriptionTypeFromDb) {
    // The category rows go before the type row, so no CategoryId row is left pointing at a removed
    // type.
    tryDeleteCategoryIds(subscriptionTypeFromDb);
    super.deleteDataObject(subscriptionTypeFromDb);
  }

  private void tryDeleteCategoryIds(SubscriptionType subscriptionType) {
    try {
      DeleteBuilder<CategoryId, Integer> deleteBuilder =
          DatabaseAdapter.getInstance().getCategoryIdsDao().deleteBuilder();
      // Matches every category row whose subscription type column equals this type's mId.
      deleteBuilder.where().eq(CategoryId.DB_COLUMN_SUBSCRIPTION_TYPE_ID, subscriptionType.mId);
      deleteBuilder.delete();
    }
    catch (SQLException e) {
      Log.e(LOG_TAG, ":: tryDeleteCategoryIds ::" + e, e);
    }
  }

} // end class PersistSubscriptionTypesCallable
