package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Sent, if clicked on an image, but no hotzone has been clicked.
 */
public class HotzoneClickMissedEvent {

}
