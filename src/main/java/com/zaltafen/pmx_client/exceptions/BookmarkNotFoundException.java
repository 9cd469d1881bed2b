package com.zaltafen.pmx_client.exceptions;

/**
 * Checked exception raised when no bookmark matches the given id.
 */
public class BookmarkNotFoundException extends Exception {

	public BookmarkNotFoundException() {
		super("Bookmark not found");
	}

	/**
	 * The id goes into the message. The no-argument form has none.
	 */
	public BookmarkNotFoundException(long bookmarkId) {
		super("No bookmark found with id: " + bookmarkId);
	}

}
