package com.zaltafen.pmx_client.exceptions;

/**
 * Checked exception raised when no edition matches the given id.
 */
public class EditionNotFoundException extends Exception {

	/**
	 * Used where no id is at hand, such as an empty page-to-edition subquery.
	 */
	public EditionNotFoundException() {
		super("Edition not found");
	}

	public EditionNotFoundException(long editionId) {
		super("No edition found with id: " + editionId);
	}

}
