package com.zaltafen.pmx_client.listener;

/**
 * Receives the result of creating or updating the device's account.
 */
public interface AccountCreationListener {

    public void onAccountCreatedOrUpdated();

    /**
     * Called instead of onAccountCreatedOrUpdated when creating or updating fails.
     */
    public void onAccountCreationFailed();
}
