package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Sent when the delete mode must be disabled.
 */
public class DisableDeleteModeEvent {

}
