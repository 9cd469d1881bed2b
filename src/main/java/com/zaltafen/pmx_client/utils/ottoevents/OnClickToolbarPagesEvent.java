package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

/**
 * Sent when the pages button of the reader toolbar has been clicked.
 */
public class OnClickToolbarPagesEvent {

    /**
     * Holds the clicked View, and through it the Activity; handle the event and let it go.
     */
    public final View mClickedView;
    public final long mEditionId;

    public OnClickToolbarPagesEvent(View clickedView, long editionId) {
        mClickedView = clickedView;
        mEditionId = editionId;
    }

}
