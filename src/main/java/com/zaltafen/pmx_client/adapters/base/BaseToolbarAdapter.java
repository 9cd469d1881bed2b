package com.zaltafen.pmx_client.adapters.base;

import android.widget.BaseAdapter;

import com.zaltafen.pmx_client.enums.ToolbarAdapterType;

import java.util.List;

/**
 * Adapter that also supplies the title, icon and type shown in a toolbar.
 */
abstract public class BaseToolbarAdapter<Item> extends BaseAdapter {

  /**
   * Set the items for the adapter.
   */
  abstract public void setItems(List<Item> newItems);

  /**
   * Return the title displayed in the toolbar.
   */
  abstract public String getTitle();

  /**
   * Return the id of the icon displayed in the toolbar.
   */
  abstract public int getToolbarIconId();

  /**
   * Return the adapter type.
   */
  abstract public ToolbarAdapterType getAdapterType();

}
