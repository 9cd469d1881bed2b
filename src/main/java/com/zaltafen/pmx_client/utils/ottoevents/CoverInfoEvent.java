package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Sent when the info icon of a cover has been clicked, carrying the cover's description.
 */
public class CoverInfoEvent {

    /**
     * Set once; every subscriber sees the same description.
     */
    public final String mDescription;

    public CoverInfoEvent(String description) {
        mDescription = description;
    }

}
