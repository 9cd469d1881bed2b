package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

/**
 * Sent when the search button of the reader toolbar has been clicked.
 */
public class OnClickToolbarSearchEvent {

    /**
     * The clicked View keeps its Activity reachable, so this event should not be kept.
     */
    public final View mClickedView;
    public final long mEditionId;

    public OnClickToolbarSearchEvent(View clickedView, long editionId) {
        mClickedView = clickedView;
        mEditionId = editionId;
    }

}
