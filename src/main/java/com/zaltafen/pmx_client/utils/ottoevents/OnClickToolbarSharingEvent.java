package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

/**
 * Sent when the sharing button of the reader toolbar has been clicked.
 */
public class OnClickToolbarSharingEvent {

    public final View mClickedView;
    public final long mEditionId;

    public OnClickToolbarSharingEvent(View clickedView, long editionId) {
        // The view alone does not say which edition the toolbar belongs to, so the id is passed as
        // well.
        mClickedView = clickedView;
        mEditionId = editionId;
    }

}
