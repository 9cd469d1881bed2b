/*
 * Syncs the stored Google subscriptions with a new list. It uses the base class unchanged, with
 * the Google subscriptions DAO from the DatabaseAdapter singleton, so rows whose id is missing
 * from the list are deleted.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.user.GoogleSubscription;

import java.util.List;

public class PersistGoogleSubscriptionsCallable extends BasePersistDataCallable<GoogleSubscription> //
    // begin class PersistGoogleSubscriptionsCallable
    {

  public PersistGoogleSubscriptionsCallable(List<GoogleSubscription> googleSubscriptions) {
    super(googleSubscriptions);
  }

  @Override
  protected RuntimeExceptionDao<GoogleSubscription, Integer> getDataObjectDao() {
    return DatabaseAdapter.getInstance().getGoogleSubscriptionsDao();
  }

} // end class PersistGoogleSubscriptionsCallable
