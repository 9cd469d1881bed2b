/*
 * Stores a further batch of covers without removing any stored ones. Covers not yet in the
 * database are never marked new. No category is given, so the parent's category update is skipped.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.zaltafen.pmx_client.models.profile.Cover;

import java.util.List;

public class PersistNextCoversCallable extends PersistCoversCallable //
    // begin class PersistNextCoversCallable
    {

  // =====================================  Constructors  ====================================== //
  public PersistNextCoversCallable(List<Cover> covers) {
    super(covers);
  }

  // =================================  Covers Managements  ==================================== //
  @Override
  protected void handleCoverNotInDatabase(Cover coverFromJson) {
    coverFromJson.mIsNew = false;
  }

  @Override
  protected void findOldDataObjectsAndDelete() {
    // nothing
  }

} // end class PersistNextCoversCallable
