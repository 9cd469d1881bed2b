package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.edition.Edition;

/**
 * Sent when the json of an edition has been parsed.
 */
public class EditionParsedEvent {

    /**
     * The reference is final; the parsed Edition is shared with all subscribers.
     */
    public final Edition mEdition;

    public EditionParsedEvent(Edition edition) {
        mEdition = edition;
    }

}
