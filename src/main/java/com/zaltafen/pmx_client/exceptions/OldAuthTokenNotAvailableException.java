package com.zaltafen.pmx_client.exceptions;

/**
 * Checked exception raised when no auth token of an earlier app version is stored.
 */
public class OldAuthTokenNotAvailableException extends Exception {

	/**
	 * Checked, so every caller must handle a missing token explicitly.
	 */
	public OldAuthTokenNotAvailableException() {
		super("Old auth token is not available");
	}

}
