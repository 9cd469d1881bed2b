/*
 * Checked exception naming the id of a missing category.
 */
package com.zaltafen.pmx_client.exceptions;

public class CategoryNotFoundException extends Exception {

	public CategoryNotFoundException(long categoryId) {
		super("No category found with id: " + categoryId);
	}

}
