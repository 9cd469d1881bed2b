package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

/**
 * Sent when the imagegallery button of the reader toolbar has been clicked.
 */
public class OnClickToolbarImageGalleryEvent {

    /**
     * Holds the clicked View and its Activity; do not keep the event beyond the click.
     */
    public final View mClickedView;
    public final long mEditionId;

    public OnClickToolbarImageGalleryEvent(View clickedView, long editionId) {
        mClickedView = clickedView;
        mEditionId = editionId;
    }

}
