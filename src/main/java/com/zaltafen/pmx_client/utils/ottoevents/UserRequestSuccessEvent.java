package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Sent when a login or registration request succeeded and the user has been stored.
 */
public class UserRequestSuccessEvent {

}
