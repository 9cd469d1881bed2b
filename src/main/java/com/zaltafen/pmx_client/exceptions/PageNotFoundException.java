package com.zaltafen.pmx_client.exceptions;

/**
 * Checked exception raised when no page matches the given id or position.
 */
public class PageNotFoundException extends Exception {

	public PageNotFoundException() {
		super("Page not found");
	}

	/**
	 * The int is a position in the edition, not a page id. Lookups by id use the String form.
	 */
	public PageNotFoundException(int positionInEdition) {
		super("No page found at position: " + positionInEdition);
	}

	public PageNotFoundException(String message) {
		super(message);
	}

}
