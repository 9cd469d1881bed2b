/*
 * Syncs the stored Amazon subscriptions with a new list. It uses the base class unchanged, with
 * the Amazon subscriptions DAO from the DatabaseAdapter singleton, so rows whose id is missing
 * from the list are deleted.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.user.AmazonSubscription;

import java.util.List;

public class PersistAmazonSubscriptionsCallable extends BasePersistDataCallable<AmazonSubscription> //
    // begin class PersistAmazonSubscriptionsCallable
    {

  public PersistAmazonSubscriptionsCallable(List<AmazonSubscription> amazonSubscriptions) {
    super(amazonSubscriptions);
  }

  @Override
  protected RuntimeExceptionDao<AmazonSubscription, Integer> getDataObjectDao() {
    return DatabaseAdapter.getInstance().getAmazonSubscriptionsDao();
  }

} // end class PersistAmazonSubscriptionsCallable
