package com.zaltafen.pmx_client.exceptions;

/**
 * Checked exception raised when a bitmap could not be loaded into its view.
 */
public class LoadBitmapException extends Exception {

	/**
	 * Takes only a message, and the underlying cause is not attached.
	 */
	public LoadBitmapException(String message) {
		super(message);
	}

}
