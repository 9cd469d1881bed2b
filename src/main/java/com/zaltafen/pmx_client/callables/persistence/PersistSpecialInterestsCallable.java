package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;

import java.util.List;

/**
 * Stores the profile's special interests, removing those absent from the new list.
 */
public class PersistSpecialInterestsCallable extends BasePersistDataCallable<SpecialInterest> //
    // begin class PersistSpecialInterestsCallable
    {

  public PersistSpecialInterestsCallable(List<SpecialInterest> specialInterests) {
    super(specialInterests);
  }

  /**
   * The base class works on the DAO returned here. DatabaseHelper.getSpecialInterests reads it
   * back ordered by position, and the toolbar's sharing list shows it.
   */
  @Override
  protected RuntimeExceptionDao<SpecialInterest, Integer> getDataObjectDao() {
    return DatabaseAdapter.getInstance().getSpecialInterestsDao();
  }

} // end class PersistSpecialInterestsCallable
