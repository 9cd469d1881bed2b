package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Sent when the reader shows another page.
 */
public class PageSelectedEvent {

    /**
     * Index of the page now shown; the range is not checked here.
     */
    public final int mPageIndex;

    public PageSelectedEvent(int pageIndex) {
        mPageIndex = pageIndex;
    }

}
