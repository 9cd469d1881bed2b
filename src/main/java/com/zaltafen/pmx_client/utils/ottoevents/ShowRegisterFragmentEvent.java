package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Sent when the login dialog should switch to the registration form.
 */
public class ShowRegisterFragmentEvent {

}
