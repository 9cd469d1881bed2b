package com.zaltafen.pmx_client.exceptions;

/**
 * Checked exception raised inside a download loop once the download has been cancelled.
 */
public class CancellationException extends Exception {

	/**
	 * Not java.util.concurrent.CancellationException: this one is checked and must be declared.
	 */
	public CancellationException() {
		super("Download was cancelled");
	}

}
