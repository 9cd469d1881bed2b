package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Sent when the delete mode must be enabled.
 */
public class EnableDeleteModeEvent {

}
