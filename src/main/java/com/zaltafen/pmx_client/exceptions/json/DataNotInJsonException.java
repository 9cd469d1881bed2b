package com.zaltafen.pmx_client.exceptions.json;

/**
 * Checked exception raised when a parsed response lacks the named data, such as its _embedded part.
 */
public class DataNotInJsonException extends Exception {

	public DataNotInJsonException(String dataName) {
		// The name goes before a fixed suffix: "_embedded" gives "_embedded is not in json".
		super(dataName + " is not in json");
	}

}
