package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Sent, when a bookmark page in the toolbar has been clicked.
 */
public class ToolbarBookmarkItemClickEvent {

    /**
     * Public and mutable; subscribers read the index directly from the field.
     */
    public int mPageIndex;

    public ToolbarBookmarkItemClickEvent(int index) {
        mPageIndex = index;
    }
}
