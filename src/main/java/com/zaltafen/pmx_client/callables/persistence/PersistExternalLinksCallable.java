package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.profile.ExternalLink;

import java.util.List;

/**
 * Stores the profile's external links, removing those absent from the new list.
 */
public class PersistExternalLinksCallable extends BasePersistDataCallable<ExternalLink> //
    // begin class PersistExternalLinksCallable
    {

  public PersistExternalLinksCallable(List<ExternalLink> externalLinks) {
    super(externalLinks);
  }

  /**
   * The base class works on the DAO returned here. DatabaseHelper.getExternalLinks reads the same
   * one, ordered by position.
   */
  @Override
  protected RuntimeExceptionDao<ExternalLink, Integer> getDataObjectDao() {
    return DatabaseAdapter.getInstance().getExternalLinksDao();
  }

} // end class PersistExternalLinksCallable
