package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Sent when the reader asks for the facebook share dialog.
 */
public class FacebookShareEvent {

}
