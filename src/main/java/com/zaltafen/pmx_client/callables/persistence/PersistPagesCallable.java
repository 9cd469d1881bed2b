/*
 * Syncs the pages of one edition. Each page is tied to the edition id, given its list position as
 * its index, and has its widgets synced before the page row is written. Deletion only considers
 * pages already stored for that edition.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.edition.Page;

import java.util.List;

public class PersistPagesCallable extends BasePersistDataCallable<Page> //
    // begin class PersistPagesCallable
    {

  private static final String LOG_TAG = PersistPagesCallable.class.getSimpleName();

  private long mEditionId;

  // ======================================  Constructor  ====================================== //
  public PersistPagesCallable(List<Page> pages, long editionId) {
    super(pages);
    this.mEditionId = editionId;
  }

  // ========================================  Inherit  ======================================== //
  @Override
  protected RuntimeExceptionDao<Page, Integer> getDataObjectDao() {
    return DatabaseAdapter.getInstance().getPagesDao();
  }

  @Override
  protected void createOrUpdateData(Page page, int index) {
    page.setEditionId(mEditionId);
    // The index is the position in the incoming list; for example, the third page gets index 2.
    page.mIndex = index;

    tryPersistWidgets(page);
    super.createOrUpdateData(page);
  }

  private void tryPersistWidgets(Page page) {
    try //
    {
      // Widgets are synced by a nested callable keyed by the page id. Its failure is only logged,
      // so the page row is still written.
      new PersistWidgetsCallable(page.getWidgets(), page.mId).call();
    }
    catch (Exception e) {
      Log.e(LOG_TAG, ":: tryPersistWidgets ::" + e, e);
    }
  }

  @Override
  protected void findOldDataObjectsAndDelete() {
    // Pages of other editions are not candidates for deletion.
    List<Page> pages = DatabaseHelper.getPagesOfEdition(mEditionId);
    super.findOldDataObjectsAndDelete(pages);
  }

} // end class PersistPagesCallable
