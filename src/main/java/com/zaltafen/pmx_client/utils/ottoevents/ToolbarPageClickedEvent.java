package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Sent, when the pagebutton in the toolbar has been clicked to open
 * a dialog where the user can enter a pagenumber.
 */
public class ToolbarPageClickedEvent {

    /**
     * Public and mutable; subscribers read the current index directly from the field.
     */
    public int mPageIndex;

    public ToolbarPageClickedEvent(int index) {
        mPageIndex = index;
    }
}
