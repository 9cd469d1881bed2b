package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Sent when every file of an edition has been downloaded.
 */
public class EditionDownloadFinishedEvent {

    /**
     * Only the id is sent, so subscribers look the edition up themselves.
     */
    public final long mEditionId;

    public EditionDownloadFinishedEvent(long editionId) {
        mEditionId = editionId;
    }

}
