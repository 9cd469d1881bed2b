/*
 * Checked exception raised when advertising data is missing, optionally naming the cover id.
 */
package com.zaltafen.pmx_client.exceptions;

public class AdvertisingIsNullException extends Exception {

	public AdvertisingIsNullException() {
		super("Advertising of profile is null of");
	}

	public AdvertisingIsNullException(long coverId) {
		super("Advertising is null of cover with id: " + coverId);
	}

}
