package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Sent when a downloaded edition json could not be stored in the database.
 */
public class EditionPersistingFailedEvent {

}
