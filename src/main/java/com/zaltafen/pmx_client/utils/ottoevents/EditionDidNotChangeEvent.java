package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.edition.Edition;

/**
 * Sent when the server reported no change of an edition that is already stored.
 */
public class EditionDidNotChangeEvent {

    /**
     * The reference is final; the Edition itself is shared with all subscribers.
     */
    public final Edition mEdition;

    public EditionDidNotChangeEvent(Edition edition) {
        mEdition = edition;
    }

}
