package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

/**
 * Sent when the bookmarks button of the reader toolbar has been clicked.
 */
public class OnClickToolbarBookmarksEvent {

    /**
     * Holds the clicked View and so its Activity; do not keep this event after handling it.
     */
    public final View mClickedView;
    public final long mEditionId;

    public OnClickToolbarBookmarksEvent(View clickedView, long editionId) {
        mClickedView = clickedView;
        mEditionId = editionId;
    }

}
