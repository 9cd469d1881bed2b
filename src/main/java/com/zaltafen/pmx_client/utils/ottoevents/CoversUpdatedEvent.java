package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Sent when the covers of a kiosk have been updated and the UI must change.
 */
public class CoversUpdatedEvent {

}
