package com.zaltafen.pmx_client.exceptions;

/**
 * Checked exception raised when no hotzone view belongs to the given widget id.
 */
public class HotzoneViewNotFoundException extends Exception {

	/**
	 * Keyed by widget id, as hotzones are built from widgets and their controls.
	 */
	public HotzoneViewNotFoundException(long widgetId) {
		super("No hotzone view found for widget with id: " + widgetId);
	}

}
