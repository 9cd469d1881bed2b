package com.zaltafen.pmx_client.exceptions;

/**
 * Checked exception raised when no cover matches the given edition id.
 */
public class CoverNotFoundException extends Exception {

	/**
	 * Keyed by edition id, as covers are looked up by it. 0 is passed for an empty table.
	 */
	public CoverNotFoundException(long editionId) {
		super("No cover found with edition id: " + editionId);
	}

}
