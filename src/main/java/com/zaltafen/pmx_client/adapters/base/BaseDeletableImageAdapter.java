/*
 * Holds the adapter's item list and a delete-mode flag. Turning delete mode on or off refreshes
 * the attached views through the base class without reloading their images.
 */
package com.zaltafen.pmx_client.adapters.base;

import android.widget.AdapterView;

import java.util.List;

public abstract class BaseDeletableImageAdapter<Item> extends BaseImageAdapter //
    // begin class BaseDeletableImageAdapter
    {

  private List<Item> mItems;

  private boolean mIsInDeleteMode;

  protected BaseDeletableImageAdapter(AdapterView adapterView, List<Item> items) {
    super(adapterView);
    // The caller's list is kept by reference, so later changes to it show through getItem.
    this.mItems = items;
  }

  public void disableDeleteMode() {
    this.mIsInDeleteMode = false;
    updateViewsExceptImages();
  }

  public boolean isInDeleteMode() {
    return mIsInDeleteMode;
  }

  @Override
  public Item getItem(int position) {
    return mItems.get(position);
  }

  public void enableDeleteMode() {
    this.mIsInDeleteMode = true;
    updateViewsExceptImages();
  }

} // end class BaseDeletableImageAdapter
