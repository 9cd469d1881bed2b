package com.zaltafen.pmx_client.exceptions.json;

/**
 * Checked exception raised when a parsed response lacks the named link.
 */
public class LinkNotInJsonException extends DataNotInJsonException {

	public LinkNotInJsonException(String linkName) {
		// "next" gives "Link next is not in json". Catching DataNotInJsonException also catches
		// this.
		super("Link " + linkName);
	}

}
