package com.zaltafen.pmx_client.exceptions;

/**
 * Checked exception raised when a file name or suffix cannot be taken from a url.
 */
public class FileNameExtractionException extends Exception {

	/**
	 * Takes only a message, and no cause is attached, so details must go into the text.
	 */
	public FileNameExtractionException(String message) {
		super(message);
	}

}
