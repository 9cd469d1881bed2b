package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Sent, when an image item in the toolbar list has been clicked.
 */
public class ToolbarImageItemClickEvent {

    /**
     * Public and mutable; subscribers read the index directly from the field.
     */
    public int mPageIndex;

    public ToolbarImageItemClickEvent(int index) {
        mPageIndex = index;
    }
}
