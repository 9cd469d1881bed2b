package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Sent when the network connection state of the device has changed.
 */
public class NetworkChangedEvent {

}
