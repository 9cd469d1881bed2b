package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Sent when the request for an edition's download url failed.
 */
public class EditionRequestFailedEvent {

    /**
     * Not checked here, so it is null if the sender passes null.
     */
    public final String mMessage;

    public EditionRequestFailedEvent(String message) {
        mMessage = message;
    }

}
