package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.Category;

import java.util.List;

/**
 * Stores categories, removing those absent from the new list.
 */
public class PersistCategoriesCallable extends BasePersistDataCallable<Category> //
    // begin class PersistCategoriesCallable
    {

  public PersistCategoriesCallable(List<Category> categories) {
    super(categories);
  }

  @Override
  protected RuntimeExceptionDao<Category, Integer> getDataObjectDao() {
    return DatabaseAdapter.getInstance().getCategoriesDao();
  }

  @Override
  protected void createOrUpdateData(Category category) {
    // Writes through DatabaseHelper instead of the DAO directly.
    DatabaseHelper.createOrUpdateCategory(category);
  }

  @Override
  protected void deleteDataObject(Category categoryFromDb) //
  {
    // The category with id CATEGORY_ID_ALL is never deleted, even when absent from the new list.
    if (categoryFromDb.mId != Category.CATEGORY_ID_ALL) {
      super.deleteDataObject(categoryFromDb);
    }
  }

} // end class PersistCategoriesCallable
